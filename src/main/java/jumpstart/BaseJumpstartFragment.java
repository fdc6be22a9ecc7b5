/*
 * Lets the user fling the container upward to skip it. While swiping is on, the touch listener
 * drags the container with the finger, then either throws it off the top and calls skip() or
 * animates it back to rest through cancelOrUp(). A shared VelocityTracker records the gesture, so
 * a short quick fling can also count. Subclasses set swipeUpEnabled and override skip(), and they
 * reach the parent fragment through JumpstartItemListener, which is fetched on attach.
 */
package jumpstart;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import base.BaseFragment;

import com.ringit.wineringsdk.R;

public class BaseJumpstartFragment extends BaseFragment {

    protected JumpstartItemListener jumpstartItemListener;
    /**
     * Defaults to false, and then the touch listener returns false for every event, so nothing is
     * dragged.
     */
    protected boolean swipeUpEnabled;
    public View container;
    /**
     * Offset from the finger's raw Y to the container's Y at ACTION_DOWN, kept so that dragging
     * doesn't make the container jump under the finger.
     */
    private float differenceY;
    private float originalY;
    private float originalX;
    private VelocityTracker mVelocityTracker = null;

    public void bindViews() {
        super.bindViews();
        // Needs the fragment's view to exist, and setupLayout relies on container being set here
        // first.
        container = getView().findViewById(R.id.container);
    }

    public void setupLayout() {
        super.setupLayout();
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (swipeUpEnabled) {
                    float currentY = motionEvent.getRawY();
                    float currentX = motionEvent.getRawX();
                    float absoluteDifferenceY = Math.abs(originalY - currentY);
                    float absoluteDifferenceX = Math.abs(originalX - currentX);
                    switch (motionEvent.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            if (mVelocityTracker == null) {
                                // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                                mVelocityTracker = VelocityTracker.obtain();
                            }
                            // Add a user's movement to the tracker.
                            if (mVelocityTracker != null) {
                                mVelocityTracker.addMovement(motionEvent);
                            }
                            // Example: with the container at Y 0 and a touch at raw Y 800, the
                            // offset is -800, so a move to raw Y 600 places the container at -200.
                            differenceY = container.getY() - currentY;
                            originalY = currentY;
                            originalX = currentX;
                        }
                        return true;

                        case MotionEvent.ACTION_MOVE: {
                            if (mVelocityTracker != null) {
                                // Add a user's movement to the tracker.
                                mVelocityTracker.addMovement(motionEvent);
                                // Velocity is in pixels per second and only ACTION_MOVE computes
                                // it, so ACTION_UP reads the value from the last move.
                                mVelocityTracker.computeCurrentVelocity(1000);
                            }
                            // The container follows only an upward, mainly vertical drag. Any
                            // other move sends it back and drops the tracker, so later moves in
                            // the same gesture skip velocity tracking.
                            if (currentY < originalY && absoluteDifferenceY > absoluteDifferenceX) {
                                container.animate()
                                        .y(currentY + differenceY)
                                        .setDuration(0)
                                        .start();
                            } else {
                                cancelOrUp();
                            }
                        }
                        return true;

                        case MotionEvent.ACTION_UP: {
                            // A swipe counts when the finger rose more than half the container
                            // height, or rose over 150 px with an upward (negative) velocity
                            // faster than 100 px/s. For example, with a 1000 px container a 300 px
                            // rise at -400 px/s counts, but a 300 px rise at -50 px/s doesn't.
                            if (originalY > currentY &&
                                    (absoluteDifferenceY > container.getHeight() / 2 || (mVelocityTracker != null &&
                                            mVelocityTracker.getYVelocity() < -100 &&
                                            absoluteDifferenceY > 150))) {
                                container.animate()
                                        .y(-container.getHeight() - 50)
                                        .setDuration(100)
                                        .setInterpolator(new DecelerateInterpolator())
                                        .start();
                                container.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        container.animate()
                                                .y(0)
                                                .setDuration(100)
                                                .setInterpolator(new DecelerateInterpolator())
                                                .start();
                                    }
                                }, 1000);
                                skip();
                            } else {
                                cancelOrUp();
                            }
                        }
                        return true;

                        case MotionEvent.ACTION_CANCEL: {
                            cancelOrUp();
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Animates the container back to Y 0 over 500 ms and releases the tracker; setting it to null
     * lets the next ACTION_DOWN obtain a fresh one.
     */
    public void cancelOrUp() {
        container.animate()
                .y(0)
                .setDuration(500)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        if (mVelocityTracker != null) {
            // Return a VelocityTracker object back to be re-used by others.
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This is null when the fragment has no parent fragment, and the cast throws
        // ClassCastException if the parent doesn't implement JumpstartItemListener.
        jumpstartItemListener = (JumpstartItemListener) getParentFragment();
    }

    /**
     * Called once a swipe is accepted, right after the off-screen animation starts; it is empty
     * here, so only overriding subclasses act on it.
     */
    public void skip() {

    }

    /**
     * Callbacks the parent fragment offers; JumpstartBlankFragment calls showFilterDialog from its
     * empty-state button.
     */
    public interface JumpstartItemListener {
        void undoLastAction();
        void moveToNext(boolean guess, boolean swiped);
        void moveToPrevious();
        void showFilterDialog();
        boolean isDefaultSort();
    }
}
