/*
 * Shows the screen for a user with no cellar found and offers to check again, log out, open chat
 * or register a cellar. onViewCreated sets the repeating-work key, builds the presenter with it,
 * clears the toolbar menu, registers for EventBus and shows the not-found message. The presenter
 * answers through checkForCellarDone, which either moves on to the initial activity or repeats the
 * message. onDestroy unregisters and detaches the presenter.
 */
package classes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;
import base.BaseFragment;

import com.winering.wine.R;

import home.NoCellarMvpView;
import home.NoCellarPresenter;

import intro.FirstActivity;

import io.intercom.android.sdk.Intercom;

import tools.Constants;
import tools.WRTools;
import tools.WineRingFront;

public class NoCellarFragment extends BaseFragment implements NoCellarMvpView {

    private NoCellarPresenter noCellarPresenter;

    public static NoCellarFragment newInstance() {

        NoCellarFragment fragment = new NoCellarFragment();

        Bundle args = new Bundle();
        // The attached bundle carries no values.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Must be set before the presenter is built, since the key is passed to its constructor.
        repeatingWorkKey = "nocellar";
        noCellarPresenter = new NoCellarPresenter(repeatingWorkKey, this);

        setHasOptionsMenu(true);

        createMenu();

        registerEventBus();

        showSnackBar(WineRingFront.getAppContext().getString(R.string.no_collection_found));
    }

    @Override
    public void bindViews() {
        super.bindViews();

        getView().findViewById(R.id.check_cellar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome comes back later through checkForCellarDone.
                noCellarPresenter.checkForCellar();
            }
        });

        getView().findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored data is cleared first; the flags start FirstActivity in a new task and
                // clear the old one, so Back cannot return here.
                WRTools.clearAllData();

                Intent intent = new Intent(getContext(), FirstActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        getView().findViewById(R.id.chat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intercom.client().displayMessenger();
            }
        });

        getView().findViewById(R.id.register_cellar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SKSSignupActivity.class);
                startActivity(intent);
            }
        });
    }

    public void createMenu() {

        //clears the toolbar menu; skipped if the activity or toolbar is not available
        if(getActivity() == null) {return;}
        // The cast requires the host activity to be a BaseActivity.
        Toolbar toolbar = ((BaseActivity)getActivity()).toolbar;
        if(toolbar == null) {return;}

        Menu menu = toolbar.getMenu();
        if(menu != null)
            menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_no_cellar_sks, container, false);

        return view;
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        removeEventBus();

        // Null when the view was never created, since the presenter is built in onViewCreated.
        if(noCellarPresenter != null) {
            noCellarPresenter.detachView();
        }
    }

    @Override
    public void checkForCellarDone(boolean cellarFound) {
        if(cellarFound) { Constants.goToInitialActivity(getActivity()); }
        else { showSnackBar(WineRingFront.getAppContext().getString(R.string.no_collection_found)); }

        // Runs after either branch, so the indicator is hidden whether or not a cellar was found.
        hideProgressIndicator();
    }
}
