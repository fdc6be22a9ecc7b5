/*
 * Supplies the common base for full-screen fragments. It finds shared views by id, sets up the
 * loading indicator and toolbar, reports messages through snackbars, and manages EventBus
 * registration and a repeating-work snackbar. Data is read in onCreate, while onViewCreated runs
 * bindViews and then setupLayout. Each resume checks the shouldUpdate preference and may redirect
 * to ShouldUpdateActivity. The repeating-work members share the snackbar, timer and dots fields:
 * startRepeatingWork shows the snackbar and starts a self-rearming 300 ms animation, and
 * stopRepeatingWork or hiding the fragment dismisses it and cancels the timer.
 */
package base;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.WRException;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.ringit.wineringsdk.R;

import intro.ShouldUpdateActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import reusable.DisplayFragmentDialog;

import tools.WRTools;

/**
 * Base fragment.
 */
public class BaseFragment extends Fragment {
    
    // Views.
    public View loadingView;
    public SimpleDraweeView loadingViewSDV;
    public ProgressBar loadingProgress;
    public Toolbar toolbar;
    public TextView title;
    public View toolbarDivider;
    public SwipeRefreshLayout swipeRefreshLayout;
    public View emptyLayout;
    public TextView emptyText;
    public Button emptyButton;
    public RelativeLayout toolbarRL;
    private CountDownTimer repeatingMessageTimer;
    private Snackbar repeatingMessageSnackbar;
    /**
     * Suffix that cycles through one to four dots; it is not reset between runs, so a restart
     * continues from the last count.
     */
    private String repeatingMessageDots = ".";
    /**
     * Key passed to WRTools and to the repeating-work snackbar; it stays empty until a subclass
     * sets it.
     */
    public String repeatingWorkKey = "";
    
    public BaseFragment() {
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so overrides may read arguments but must not touch views.
        getDataFromIntent();
    }
    
    /**
     * Override this method and get any data you need from the Intent.
     */
    public void getDataFromIntent() {
        
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound first because setupLayout relies on the bound fields.
        bindViews();
        setupLayout();
    }

    // Call this method when you need to setup the layout.
    public void setupLayout() {
        setupLoadingView();
        setupToolbar();
    }

    public void setupToolbar() {
        // Requires the host activity to be an AppCompatActivity; the toolbar becomes its action
        // bar with an up button, and the built-in title is hidden so the separate title TextView
        // carries the text.
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    /**
     * Needs getView() to be non-null; each id missing from a subclass layout leaves its field
     * null, and callers check the fields they use before touching them.
     */
    public void bindViews() {
        loadingView = getView().findViewById(R.id.loadingView);
        loadingViewSDV = getView().findViewById(R.id.loadingViewSDV);
        loadingProgress = getView().findViewById(R.id.progress);
        toolbar = getView().findViewById(R.id.toolbar);
        title = getView().findViewById(R.id.toolbar_title);
        toolbarDivider = getView().findViewById(R.id.toolbar_divider);
        emptyLayout = getView().findViewById(R.id.empty_layout);
        emptyText = getView().findViewById(R.id.empty_text);
        emptyButton = getView().findViewById(R.id.empty_button);
        swipeRefreshLayout = getView().findViewById(R.id.swipe_container);
        toolbarRL = getView().findViewById(R.id.toolbarRL);
        // The click is forwarded to emptyButtonClicked, so subclasses react by overriding that
        // method rather than binding the button themselves.
        if (emptyButton != null) {
            emptyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emptyButtonClicked();
                }
            });
        }
    }
    
    // Setup loading view.
    public void setupLoadingView() {
        // Only loadingView is checked, so a layout that contains loadingView must also contain the
        // progress and loadingViewSDV views.
        if (loadingView != null) {
            // Check if user wants to use the Animated Loader.
            boolean useAnimatedLoader = WRTools.getSharedPreferences().getBoolean("useAnimatedLoader", false);
            // The preference defaults to false, so the ProgressBar is used unless the flag was
            // stored as true; otherwise the loading drawable plays as an auto-playing animation.
            if (useAnimatedLoader == false) {
                loadingProgress.setVisibility(View.VISIBLE);
                loadingViewSDV.setVisibility(View.GONE);
            } else {
                ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.loading).build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(request.getSourceUri())
                        .setAutoPlayAnimations(true).build();
                loadingViewSDV.setController(controller);
                loadingProgress.setVisibility(View.GONE);
                loadingViewSDV.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public void hideProgressIndicator() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // Also ends a swipe-to-refresh spinner, so one call clears both indicators after a pull to
        // refresh.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
    
    public void showProgressIndicator() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }
    
    public void showSnackBar(String message) {
        showSnackBar(message, false);
    }
    
    public void showSnackBar(final String message, final boolean isErrorMessage) {
        // Does nothing once detached; when nested inside an added parent, the snackbar anchors to
        // the parent's view.
        if (isAdded()) {
            if (getParentFragment() != null && getParentFragment().isAdded()) {
                WRTools.showSnackBar(getParentFragment().getView(), message, isErrorMessage);
            } else {
                WRTools.showSnackBar(getView(), message, isErrorMessage);
            }
        }
    }

    public void registerEventBus() {
        // EventBus throws when the same subscriber registers twice; the exception is swallowed, so
        // a second call leaves the first registration in place.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {

        }
    }

    public void removeEventBus() {
        // Failures here are ignored, so teardown code can call this unconditionally.
        try {
            EventBus.getDefault().unregister(this);
        } catch (EventBusException e) {

        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Check if we need to show the update app dialog.
        boolean shouldUpdate = WRTools.getSharedPreferences().getBoolean("shouldUpdate", false);
        // The instanceof check keeps ShouldUpdateActivity from relaunching itself; NEW_TASK with
        // CLEAR_TASK clears the existing task, so the user cannot navigate back behind the update
        // screen.
        if (shouldUpdate == true && getActivity() != null && !(getActivity() instanceof ShouldUpdateActivity)) {
            Intent shouldUpdateActivity = new Intent(getActivity(), ShouldUpdateActivity.class);
            shouldUpdateActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(shouldUpdateActivity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Close keyboard.
        WRTools.hideKeyboard(getActivity());
    }

    /** Override this method in child classes for when empty button is clicked. */
    public void emptyButtonClicked() {

    }
    
    public void toggleToolbarDivider(final boolean hasScroll) {
        if (toolbarDivider != null) {
            toolbarDivider.setVisibility(hasScroll ? View.VISIBLE : View.GONE);
        }
        // The divider state is mirrored to a BaseActivity host and to a DisplayFragmentDialog
        // parent, so their dividers follow this fragment's scroll state too.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).toggleToolbarDivider(hasScroll);
        }
        if (getParentFragment() != null && getParentFragment() instanceof DisplayFragmentDialog) {
            ((DisplayFragmentDialog) getParentFragment()).toggleToolbarDivider(hasScroll);
        }
    }

    public void leaveFragment() {
        // With buttonBarStyle set, going back is left to whichever subscriber receives the
        // WRException posted on the default EventBus; otherwise the whole host activity is
        // finished, but only while the fragment is added.
        boolean hasButtonBarStyle = WRTools.getSharedPreferences().getBoolean("buttonBarStyle", false);

        // Check what style was chosen from Preferences.
        if (hasButtonBarStyle == true) {
            WRException leaveFragmentsEvent = new WRException("Go back, one up.");
            EventBus.getDefault().post(leaveFragmentsEvent);
        } else {
            if (isAdded()) {
                getActivity().finish();
            }
        }
    }

    public void stopRepeatingWork() {
        // Teardown happens only when WRTools.stopRepeatingWork returns true for this key;
        // otherwise the snackbar and timer keep running.
        if (WRTools.stopRepeatingWork(repeatingWorkKey) == true) {
            if (repeatingMessageSnackbar != null) {
                repeatingMessageSnackbar.dismiss();
                repeatingMessageSnackbar = null;
            }
            if (repeatingMessageTimer != null) {
                repeatingMessageTimer.cancel();
                repeatingMessageTimer = null;
            }
        }
    }

    public void startRepeatingWork() {
        WRTools.startRepeatingWork(repeatingWorkKey);
        // The key is passed to WRTools on every call, but the snackbar and animation are created
        // only when none exists, so repeated starts do not stack timers.
        if (repeatingMessageSnackbar == null) {
            repeatingMessageSnackbar = WRTools.showRepeatingWorkSnackBar(repeatingWorkKey, getTopFragment(this).getView());
            repeatWork();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible recreates the snackbar and animation when none exists; if
        // showRepeatingWorkSnackBar returns null, repeatWork schedules nothing. Hiding dismisses
        // and cancels without calling WRTools.stopRepeatingWork.
        if (hidden == false && repeatingMessageSnackbar == null) {
            repeatingMessageSnackbar = WRTools.showRepeatingWorkSnackBar(repeatingWorkKey, getTopFragment(this).getView());
            repeatWork();
        } else if (hidden == true) {
            if (repeatingMessageSnackbar != null) {
                repeatingMessageSnackbar.dismiss();
                repeatingMessageSnackbar = null;
            }
            if (repeatingMessageTimer != null) {
                repeatingMessageTimer.cancel();
                repeatingMessageTimer = null;
            }
        }
    }

    public Fragment getTopFragment(Fragment child) {
        // Goes up one level only: it returns the direct parent, or the child itself when there is
        // no parent.
        if (child.getParentFragment() != null) {
            return child.getParentFragment();
        } else {
            return child;
        }
    }

    public void repeatWork() {
        // Schedules one 300 ms step; the chain ends once the snackbar is cleared or the fragment
        // is detached.
        if (repeatingMessageSnackbar != null && isAdded()) {
            repeatingMessageTimer = new CountDownTimer(300, 300) {

                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    if (repeatingMessageSnackbar != null && isAdded()) {
                        // The dots grow from . to .. to ... to ...., then reset to one dot, so the
                        // text repeats every four steps, about 1.2 s.
                        if (repeatingMessageDots.length() < 4) {
                            repeatingMessageDots += ".";
                        } else {
                            repeatingMessageDots = ".";
                        }
                        repeatingMessageSnackbar.setText(getString(R.string.refreshing_data) + repeatingMessageDots);
                    }
                    // Re-arms unconditionally; the check at the top of repeatWork decides whether
                    // another step starts.
                    repeatWork();
                }
            };
            repeatingMessageTimer.start();
        }
    }
    
}
