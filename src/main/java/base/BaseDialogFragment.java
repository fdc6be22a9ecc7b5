/*
 * Supplies a dialog-styled fragment base that finds shared views by id, sets up the loading
 * indicator and toolbar, and shows snackbars and keyboard changes. After the view exists,
 * onViewCreated runs getDataFromIntent, bindViews and setupLayout in that order, so subclasses
 * have their data before the layout is configured. The repeating-work members share the snackbar,
 * timer and dots fields. startRepeatingWork shows the snackbar and starts a dot animation that
 * repeatWork re-arms every 300 ms. stopRepeatingWork, or hiding the fragment, dismisses the
 * snackbar and cancels the timer.
 */
package base;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.ringit.wineringsdk.R;

import tools.WRTools;

/**
 * Base dialog fragment. 
 */
public class BaseDialogFragment extends DialogFragment {
    
    // Views.
    public View loadingView;
    public SimpleDraweeView loadingViewSDV;
    public ProgressBar loadingProgress;
    public Toolbar toolbar;
    public TextView title;
    public View toolbarDivider;
    private CountDownTimer repeatingMessageTimer;
    private Snackbar repeatingMessageSnackbar;
    /**
     * Suffix that cycles through one to four dots; it is not reset when the work stops, so a
     * restart continues from the last count.
     */
    private String repeatingMessageDots = ".";
    /**
     * Key passed to WRTools and to the repeating-work snackbar; it stays empty until a subclass
     * sets it, and every start and stop call uses its current value.
     */
    public String repeatingWorkKey = "";
    
    public BaseDialogFragment() {
        // The Dialog style is applied in the constructor so it is already set when the dialog is
        // created.
        setStyle(STYLE_NORMAL, R.style.Dialog);
    }

    /**
     * Needs getView() to be non-null, so it can only run once the view exists; an id absent from
     * the layout leaves its field null, and the other methods check for that before use.
     */
    public void bindViews() {
        loadingView = getView().findViewById(R.id.loadingView);
        loadingViewSDV = getView().findViewById(R.id.loadingViewSDV);
        loadingProgress = getView().findViewById(R.id.progress);
        toolbar = getView().findViewById(R.id.toolbar);
        title = getView().findViewById(R.id.toolbar_title);
        toolbarDivider = getView().findViewById(R.id.toolbar_divider);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
    
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Data is read before binding so that setupLayout overrides can already use it.
        getDataFromIntent();
        bindViews();
        setupLayout();
    }
    
    /**
     * Override this method and get any data you need from the Intent.
     */
    public void getDataFromIntent() {
        
    }
    
     // Call this method when you need to setup the layout.
    public void setupLayout() {
        // The loading view is configured before the toolbar; a subclass that overrides this should
        // call super to keep both.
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

    // Setup loading view.
    public void setupLoadingView() {
        // Only loadingView is checked, so a layout that contains loadingView must also contain the
        // progress and loadingViewSDV views.
        if (loadingView != null) {
            // Check if user wants to use the Animated Loader.
            boolean useAnimatedLoader = WRTools.getSharedPreferences().getBoolean("useAnimatedLoader", false);
            // The preference defaults to false, so the plain ProgressBar is used unless the flag
            // was stored as true; otherwise the loading drawable plays as an auto-playing
            // animation in the drawee view.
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
        // the parent's view instead of this one.
        if (isAdded()) {
            if (getParentFragment() != null && getParentFragment().isAdded()) {
                WRTools.showSnackBar(getParentFragment().getView(), message, isErrorMessage);
            } else {
                WRTools.showSnackBar(getView(), message, isErrorMessage);
            }
        }
    }
    
    public void toggleToolbarDivider(final boolean hasScroll) {
        if (toolbarDivider != null) {
            toolbarDivider.setVisibility(hasScroll ? View.VISIBLE : View.GONE);
        }
    }
    
    // Show keyboard.
    public void showKeyboard() {
        if (getContext() != null) {
            InputMethodManager inputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED toggles the soft keyboard, so calling this while the keyboard is already
            // shown can hide it.
            inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
    
    // Close keyboard.
    public void closeKeyboard() {
        if (getContext() != null) {
            InputMethodManager inputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding needs a window token, so nothing happens before the view exists.
            if (getView() != null) {
                inputMgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }
    
    public void repeatWork() {
        // Schedules one 300 ms step; the chain ends once the snackbar is cleared or the fragment
        // is detached, because the next call then skips scheduling.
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
                    // another step actually starts.
                    repeatWork();
                }
            };
            repeatingMessageTimer.start();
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

    /**
     * Returns the immediate parent if there is one, else the child itself; it goes up one level
     * only.
     */
    public Fragment getTopFragment(Fragment child) {
        if (child.getParentFragment() != null) {
            return child.getParentFragment();
        } else {
            return child;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible recreates the snackbar and animation when none exists; if
        // showRepeatingWorkSnackBar returns null, repeatWork schedules nothing. Hiding dismisses
        // the snackbar and cancels the timer without calling WRTools.stopRepeatingWork.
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
    
}
