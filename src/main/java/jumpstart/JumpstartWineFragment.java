/*
 * Shows one wine's detail page inside the jumpstart pager and adds a swipe-up gesture that skips
 * the wine. A touch listener on the scroll view records the start point and velocity. Once the
 * content cannot scroll further down, it drags the card container upward; on release it either
 * flings the card off screen and calls skip, or snaps it back through cancelOrUp. Rating and
 * skipping both report to the listener with moveToNext; the listener is the host activity or the
 * parent pager fragment, found in onAttach. The skip snackbar's undo reverts through both the page
 * presenter and the listener.
 */
package jumpstart;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import base.BaseMvpView;

import com.google.android.material.snackbar.Snackbar;
import com.ringit.wineringsdk.R;

import models.JumpstartType;
import models.Tag;
import models.WILI;

import tools.Fonts;
import tools.WRTools;
import tools.WineRingApp;

import wine.consumer.winedetail.WineDetailFragment;

public class JumpstartWineFragment extends WineDetailFragment implements BaseMvpView {

    private JumpstartWinePresenter jumpstartWinePresenter;

    private JumpstartType jumpstartType;

    /**
     * Set in onAttach and used by the filter click, setupLayout, rateSuccess, skip and the undo
     * action; stays null when neither the context nor the parent implements the interface.
     */
    protected BaseJumpstartFragment.JumpstartItemListener jumpstartItemListener;

    /**
     * Gates the whole touch listener; setFields turns it off for wines already skipped.
     */
    protected boolean swipeUpEnabled;

    public View container;

    /**
     * differenceY is the offset between the card's top and the finger at DOWN, so the card follows
     * the finger without jumping. originalY and originalX are the reference point for direction
     * and distance.
     */
    private float differenceY, originalY, originalX;
    /**
     * Lives from DOWN until cancelOrUp recycles and nulls it.
     */
    private VelocityTracker mVelocityTracker;

    protected RelativeLayout skippedRL;

    public ImageView filter;

    @Override
    public void bindViews() {
        super.bindViews();

        container = getView().findViewById(R.id.container);
        skippedRL = getView().findViewById(R.id.skipped);
        filter = getView().findViewById(R.id.filter);

        getView().findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpstartItemListener.showFilterDialog();
            }
        });
    }

    public static JumpstartWineFragment newInstance(JumpstartType jumpstartType, long wine_id, long vintage_id) {
        JumpstartWineFragment jumpstartWineFragment = new JumpstartWineFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("wine_id", wine_id);
        bundle.putLong("vintage_id", vintage_id);
        bundle.putSerializable("jumpstartType", jumpstartType);

        jumpstartWineFragment.setArguments(bundle);

        return jumpstartWineFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wine_detail, container, false);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity takes precedence over the parent fragment when both implement the
        // listener.
        if (context instanceof BaseJumpstartFragment.JumpstartItemListener)
            jumpstartItemListener = (BaseJumpstartFragment.JumpstartItemListener) context;

        else if (getParentFragment() != null && getParentFragment() instanceof BaseJumpstartFragment.JumpstartItemListener)
            jumpstartItemListener = (BaseJumpstartFragment.JumpstartItemListener) getParentFragment();

    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();

        jumpstartType = (JumpstartType) getArguments().getSerializable("jumpstartType");
    }

    @Override
    public void wineUpdated() {
        super.wineUpdated();

    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        // Adds a top margin to the band when the button bar style is on
        if (WRTools.getSharedPreferences().getBoolean("buttonBarStyle", false)) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topBand.getLayoutParams();
            // Gives the top band a 10 dp top margin, converted to pixels.
            params.setMargins(0, WRTools.convertDpToPixel(10), 0, 0);
        }

        swipeUpEnabled = true;

        getView().findViewById(R.id.scrollview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (swipeUpEnabled && container != null) {
                    // Raw screen coordinates do not shift as the card under the finger moves.
                    float y = motionEvent.getRawY();
                    float x = motionEvent.getRawX();

                    // Distances from the reference point. For DOWN they use the previous gesture's
                    // values and are not used.
                    final float diffY = Math.abs(originalY - y);
                    final float diffX = Math.abs(originalX - x);

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (mVelocityTracker == null) {
                                // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                                mVelocityTracker = VelocityTracker.obtain();
                            }
                            // Add a user's movement to the tracker.
                            if (mVelocityTracker != null) {
                                mVelocityTracker.addMovement(motionEvent);
                            }

                            // Example: card at y 0 and finger at 800 give differenceY -800; when
                            // the finger reaches 600 the card is moved to -200.
                            differenceY = container.getY() - y;

                            originalY = y;
                            originalX = x;

                            // DOWN is left to the scroll view, which then keeps receiving the
                            // later MOVE and UP events, and this listener sees them first.
                            return false;

                        case MotionEvent.ACTION_MOVE:
                            if (mVelocityTracker != null) {
                                mVelocityTracker.addMovement(motionEvent);
                                // With units of 1000 the velocity is in pixels per second; upward
                                // motion gives a negative Y velocity.
                                mVelocityTracker.computeCurrentVelocity(1000); // Get the velocity in pixels per second
                            }

                            // Follow the finger only on a mostly vertical upward drag once the
                            // content cannot scroll further down; anything else snaps the card
                            // back, releases the tracker and lets the scroll view scroll.
                            if (y < originalY && diffY > diffX && !view.canScrollVertically(1)) {
                                container.animate().y(y + differenceY).setDuration(0).start();
                            } else {
                                // The reset moves the reference to the current point and sets
                                // differenceY to -y, which matches the card back at 0. A later
                                // upward drag then starts from here.
                                cancelOrUp();
                                originalY = y;
                                originalX = x;
                                differenceY = -y;
                                return false;
                            }
                            return true;

                        case MotionEvent.ACTION_UP: {
                            // If we have swiped up past half the view's height, or we are at a higher velocity and scrolled farther than 150px, we should skip the wine
                            if (originalY > y && (diffY > container.getHeight() / 2 || (mVelocityTracker != null && mVelocityTracker.getYVelocity() < -100 && diffY > 150))) {
                                // Flings the card 50 px above the screen in 100 ms, then a second
                                // later animates it back to 0 for whatever page is shown there.
                                container.animate().y(-container.getHeight() - 50).setDuration(100).setInterpolator(new DecelerateInterpolator()).start();

                                container.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (container != null) {
                                            container.animate().y(0).setDuration(100).setInterpolator(new DecelerateInterpolator()).start();
                                        }
                                    }
                                }, 1000);

                                skip(); // You DID swipe up, we should skip
                                return true;
                            }

                        }

                        // fall through
                        case MotionEvent.ACTION_CANCEL: {
                            // Reached by CANCEL and by any UP below the skip threshold, both of
                            // which snap the card back.
                            cancelOrUp();

                            return false;
                        }
                    }

                }
                // A disabled swipe and any other action are left to the scroll view.
                return false;
            }
        });

        // Default to showing the filter icon
        filter.setVisibility(View.VISIBLE);
        // The coloured icon marks the default sort and the filled one marks a changed sort.
        // jumpstartItemListener must already be set here.
        filter.setImageResource(jumpstartItemListener.isDefaultSort() ? R.drawable.ic_filter_colored : R.drawable.ic_filter_filled);

    }

    /**
     * Also called from MOVE. After such a reset the tracker stays null until the next DOWN, so on
     * that gesture's release only the half-height rule can trigger a skip.
     */
    public void cancelOrUp() {
        // Reset the wine, we should not be skipping this wine
        if (container != null) {
            container.animate().y(0).setDuration(500).setInterpolator(new DecelerateInterpolator()).start();
        }

        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }

        mVelocityTracker = null;
    }

    @Override
    public void WILIComplete(WILI wili) {

    }

    @Override
    public void setFields() {
        super.setFields();

        // If the wine has a skipped tag, don't allow swiping up
        if (getWine().getSkippedTag() != null) {
            swipeUpEnabled = false;
            skippedRL.setVisibility(View.VISIBLE);
        } else {
            swipeUpEnabled = true;
            skippedRL.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        jumpstartWinePresenter = new JumpstartWinePresenter(this);
    }

    @Override
    public void rateSuccess(boolean showSnack) {
        super.rateSuccess(showSnack);

        // Passes rated=true, so the controller removes the wine only when its sort does not
        // include ratings.
        jumpstartItemListener.moveToNext(true, true);
    }

    public void skip() {
        // The skip tag is built from the wine id, its most recent vintage's id and year, and the
        // cached wine's collection id, then sent through the page presenter.
        JumpstartWineFragment.this.jumpstartWinePresenter.createNewSkip(Tag.newSkippedTag(getWine().getId(),
                getWine().getMostRecentVintage().getId(),
                getWine().getMostRecentVintage().getYear(),
                JumpstartWineFragment.this.cachedWine.getCollection().getId()));

        showJumpstartSnack(getString(R.string.wine_skipped), true);
        // Passes rated=false, so removal depends on whether the sort includes the wishlist.
        jumpstartItemListener.moveToNext(true, false);
    }

    public void showJumpstartSnack(String message, boolean allowUndo) {
        // No snackbar when the page's view is already gone.
        if (getView() != null) {
            Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);

            snackbar.setActionTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.action));

            ViewGroup group = (ViewGroup) snackbar.getView();
            group.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackground));

            View view = snackbar.getView();
            TextView textView = view.findViewById(R.id.snackbar_text);
            textView.setTypeface(Fonts.getInstance().wrFontReg, Typeface.NORMAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_medium));
            textView.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackgroundText));

            TextView snackbarAction = view.findViewById(R.id.snackbar_action);
            snackbarAction.setTypeface(Fonts.getInstance().wrFontBold, Typeface.NORMAL);
            snackbarAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_medium));

            if (allowUndo) {
                snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo runs the page presenter's undo first, then the listener's, which
                        // re-inserts the removed wine at its old position.
                        jumpstartWinePresenter.undoLastAction();
                        jumpstartItemListener.undoLastAction();
                    }
                });
            }
            snackbar.show();
        }
    }
}
