/*
 * Shows one of two child fragments, a journal screen and a preferences screen, stacked in one
 * container, with a header row that highlights the active one. The starting tab comes from the
 * "preferences" argument, which getDataFromIntent reads and onViewCreated applies through
 * switchState. Each tab switch resets both headers, bolds and highlights the chosen one, hides the
 * other child, then adds the chosen child under its tag on first use or shows the existing one.
 * Child fragments are reused this way, so each keeps its state across switches.
 */
package home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import base.BaseFragment;

import com.ringit.wineringsdk.R;

import journal.JournalFragment;
import journal.JournalType;

import preferences.PreferencesFragment;

import tools.Fonts;
import tools.WRTools;
import tools.WineRingApp;

import views.WRTextView;

public class HomeFragment extends BaseFragment {
	protected WRTextView journalOptionTV;
	protected WRTextView preferenceOptionTV;

	public boolean showPreferences;

	/**
	 * Stores the starting tab as the "preferences" argument so it is restored along with the
	 * fragment's arguments.
	 */
	public static HomeFragment newInstance(boolean preferences) {
		HomeFragment fragment = new HomeFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean("preferences", preferences);

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void getDataFromIntent() {
		super.getDataFromIntent();

		// Relies on arguments set by newInstance; a fragment built another way has no arguments
		// bundle here and getArguments() returns null.
		showPreferences = getArguments().getBoolean("preferences");
	}

	@Override
	public void bindViews() {
		super.bindViews();

		// journalClicked, preferencesClicked and resetViews dereference these fields, so they must
		// be bound before any of those run.
		journalOptionTV = (WRTextView) getView().findViewById(R.id.journalOptionTV);
		preferenceOptionTV = (WRTextView) getView().findViewById(R.id.preferenceOptionTV);

		getView().findViewById(R.id.journalOption).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				journalClicked();
			}
		});

		getView().findViewById(R.id.preferenceOption).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preferencesClicked();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Applies the starting tab only once the view exists, because the tab methods touch header
		// views and the fragment container.
		switchState(showPreferences);
	}

	/**
	 * The flag is set here and again inside the click methods, so it ends up matching whichever
	 * tab was shown last.
	 */
	public void switchState(boolean preferences) {
		showPreferences = preferences;

		if (preferences) {
			preferencesClicked();
		}
		else {
			journalClicked();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	public void journalClicked() {
		showPreferences = false;

		WRTools.hideKeyboard(getActivity());

		resetViews();

		// Runs after resetViews, so exactly one header is bold and highlighted at a time.
		journalOptionTV.setTypeface(Fonts.getInstance().wrFontBold);
		((RelativeLayout) journalOptionTV.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackground));

		// Hides the other tab first, so the chosen child is the only visible fragment in the
		// shared container.
		hideAll("Journal");

		// The tag lookup decides between creating and reusing: the first call adds a new RATING
		// journal fragment, later calls only show the existing one. commitAllowingStateLoss lets
		// this run even after the host has saved its state, at the risk of the change being lost
		// on restore.
		if(getChildFragmentManager().findFragmentByTag("Journal")  == null) {
			JournalFragment journalFragment = JournalFragment.newInstance(JournalType.RATING);

			getChildFragmentManager().beginTransaction().add(R.id.fragment_container, journalFragment, "Journal").commitAllowingStateLoss();
		}
		else {
			getChildFragmentManager().beginTransaction().show(getChildFragmentManager().findFragmentByTag("Journal")).commitAllowingStateLoss();
		}
	}

	public void preferencesClicked() {
		showPreferences = true;

		WRTools.hideKeyboard(getActivity());

		resetViews();

		preferenceOptionTV.setTypeface(Fonts.getInstance().wrFontBold);
		((RelativeLayout) preferenceOptionTV.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackground));

		hideAll("Preferences");

		if(getChildFragmentManager().findFragmentByTag("Preferences") == null) {
			PreferencesFragment preferencesFragment = PreferencesFragment.newInstance();

			getChildFragmentManager().beginTransaction().add(R.id.fragment_container, preferencesFragment, "Preferences").commitAllowingStateLoss();
		}
		else {
			getChildFragmentManager().beginTransaction().show(getChildFragmentManager().findFragmentByTag("Preferences")).commitAllowingStateLoss();
		}
	}

	/**
	 * Hides each known tab whose tag differs, case-insensitively, from the given one, and skips
	 * tags not yet added. For example, hideAll("Journal") hides only "Preferences", and only if it
	 * exists. Each hide is committed as its own transaction.
	 */
	public void hideAll(String tag) {
		if(!tag.equalsIgnoreCase("Journal"))
			if(getChildFragmentManager().findFragmentByTag("Journal") != null)
				getChildFragmentManager().beginTransaction().hide(getChildFragmentManager().findFragmentByTag("Journal")).commitAllowingStateLoss();

		if(!tag.equalsIgnoreCase("Preferences"))
			if(getChildFragmentManager().findFragmentByTag("Preferences") != null)
				getChildFragmentManager().beginTransaction().hide(getChildFragmentManager().findFragmentByTag("Preferences")).commitAllowingStateLoss();
	}

	/**
	 * Puts both headers back to the regular font and the contrast background. The parent casts
	 * require each header text view to sit directly inside a RelativeLayout.
	 */
	public void resetViews() {
		journalOptionTV.setTypeface(Fonts.getInstance().wrFontReg);
		((RelativeLayout) journalOptionTV.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.backgroundContrast));

		preferenceOptionTV.setTypeface(Fonts.getInstance().wrFontReg);
		((RelativeLayout) preferenceOptionTV.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.backgroundContrast));
	}
}
