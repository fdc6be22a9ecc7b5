/*
 * Screen offering a chat link and a re-check of the user's "mycellar" collections. On view
 * creation it sets a fixed work key, builds a presenter with it, clears the toolbar menu and
 * registers for events; onDestroy removes the registration and detaches the presenter. A re-check
 * goes through the presenter, and the answer returns through checkForCellarDone. That callback
 * either opens the collections view or shows a snackbar. On each resume the host is told of
 * NO_CELLAR if it implements HomeInterface.
 */
package home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;
import base.BaseFragment;

import collections.collections.CollectionsActivity;

import com.ringit.wineringsdk.R;

import io.intercom.android.sdk.Intercom;

import org.greenrobot.eventbus.EventBus;

import reusable.DisplayFragmentDialog;

import tools.WineRingApp;

public class NoCellarFragment extends BaseFragment implements NoCellarMvpView {
	private HomeInterface homeInterface;

	private NoCellarPresenter noCellarPresenter;

	public static NoCellarFragment newInstance() {
		NoCellarFragment fragment = new NoCellarFragment();

		Bundle bundle = new Bundle();

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void getDataFromIntent() {
		super.getDataFromIntent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_no_cellar, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The key must be set before the presenter is built, because the presenter takes it in its
		// constructor.
		this.repeatingWorkKey = "nocellar";

		noCellarPresenter = new NoCellarPresenter(repeatingWorkKey, this);

		setHasOptionsMenu(true);

		// Clears whichever toolbar menu is found so this screen shows no menu items;
		// onPrepareOptionsMenu repeats this so the menu stays empty when the host rebuilds it.
		createMenu();

		registerEventBus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		removeEventBus();

		// The presenter is null if the view was never created, so detaching is guarded.
		if (noCellarPresenter != null) {
			noCellarPresenter.detachView();
		}
	}

	@Override
	public void bindViews() {
		super.bindViews();

		getView().findViewById(R.id.find_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChat();
			}
		});

		getView().findViewById(R.id.check_again).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAgain();
			}
		});
	}

	@Override
	public void setupLayout() {
		super.setupLayout();
	}

	public void openChat() {
		Intercom.client().displayMessenger();

		// Posts a plain Boolean false to the default EventBus after opening the messenger; any
		// subscriber for Boolean events receives it.
		EventBus.getDefault().post(false);
	}

	public void checkAgain() {
		noCellarPresenter.checkForCellar();
	}

	@Override
	public void onResume() {
		super.onResume();

		// homeInterface is set in onAttach only when the host implements it and cleared in
		// onDetach, so the null check covers both cases.
		if (homeInterface != null) {
			homeInterface.homeStateChanged(HomeState.NO_CELLAR);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof HomeInterface) {
			homeInterface = (HomeInterface) context;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		createMenu();
	}

	public void createMenu() {
		// Looks for a toolbar in this order: the fragment's own, then a BaseActivity host's, then
		// a DisplayFragmentDialog parent's. It returns without doing anything when none of these
		// applies.
		Toolbar toolbar = null;

		if (this.toolbar != null)
			toolbar = this.toolbar;
		else if (
				getActivity() != null &&
						getActivity() instanceof BaseActivity
				)
			toolbar = ((BaseActivity) getActivity()).toolbar;
		else if (
				getParentFragment() != null &&
						getParentFragment() instanceof DisplayFragmentDialog
				)
			toolbar = ((DisplayFragmentDialog) getParentFragment()).toolbar;
		else
			return;

		Menu menu = toolbar.getMenu();

		if (menu != null) {
			menu.clear();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		homeInterface = null;
	}

	@Override
	public void checkForCellarDone(boolean cellarFound) {
		// A found cellar switches a HomeActivity host to VIEW_COLLECTIONS in place; any other host
		// gets a new CollectionsActivity started instead.
		if (cellarFound) {
			if (getActivity() != null && getActivity() instanceof HomeActivity) {
				((HomeActivity) getActivity()).switchToHomeState(HomeState.VIEW_COLLECTIONS);
			} else {
				startActivity(new Intent(getActivity(), CollectionsActivity.class));
			}
		} else {
			showSnackBar(WineRingApp.getAppContext().getString(R.string.no_cellar_found));
		}

		// Runs in every case, closing the progress indicator the presenter opened in
		// checkForCellar.
		hideProgressIndicator();
	}
}
