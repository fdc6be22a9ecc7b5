/*
 * Keeps one Matrix that both gesture detectors edit and that onDraw applies to the canvas before
 * the drawee draws, so zoom and pan never change the view's layout size. Each gesture edits the
 * matrix, clamps it with limitTranslation, then invalidates. The scale is read back from the
 * matrix, not stored on its own. A new controller resets the matrix to identity.
 */
package views.zoomabledraweeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Drawee view that zooms: pinch to scale (1x to 4x), drag to move the zoomed image, double tap to
 * switch between 1x and 2x. The image never moves past the view's edges.
 */
public class ZoomableDraweeView extends SimpleDraweeView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix transform = new Matrix();
    /**
     * Scratch buffer for Matrix.getValues, reused so a pinch does not allocate on every step.
     */
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Clamps the step so the resulting scale stays between 1x and 4x. At 3.5x a pinch
                // factor of 1.5 becomes 4/3.5 ≈ 1.14 and lands on 4x. At 1.2x a factor of 0.5
                // becomes 1/1.2 ≈ 0.83 and lands on 1x.
                float factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
                transform.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                limitTranslation();
                invalidate();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The scroll distances are the previous position minus the new one, so they are
                // negated to move the image with the finger.
                transform.postTranslate(-distanceX, -distanceY);
                limitTranslation();
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1x, including one from a pinch, goes back to 1x; only an unzoomed
                // view zooms in.
                if (getScale() > MIN_SCALE) {
                    transform.reset();
                } else {
                    // setScale replaces the whole matrix and scales about the tapped point, so
                    // that point stays under the finger. The clamp then pulls the edges back when
                    // the tap was near one of them.
                    transform.setScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                    limitTranslation();
                }
                invalidate();
                return true;
            }
        });
    }

    // A new image starts unzoomed.
    @Override
    public void setController(DraweeController draweeController) {
        transform.reset();
        super.setController(draweeController);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. The gesture detector's call sits before the ||, so a
        // true result from the scale detector never skips it.
        boolean handled = scaleDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        // Falls back to the base handling only when neither detector took the event.
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The save and restore pair keeps the transform from reaching anything drawn on this
        // canvas after this view.
        int saveCount = canvas.save();
        canvas.concat(transform);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private float getScale() {
        transform.getValues(values);
        // Every path scales both axes alike, so the x scale stands for both.
        return values[Matrix.MSCALE_X];
    }

    // Keeps the scaled view rectangle covering the view, so no empty margin opens at an edge.
    private void limitTranslation() {
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        transform.mapRect(bounds);
        float dx = 0;
        float dy = 0;
        // For a view 100 wide at 2x, mapped bounds from 20 to 220 leave a gap on the left, so dx =
        // -20 and the image moves to 0..200. At 1x or more the mapped rectangle is never smaller
        // than the view, so only one side per axis can be out.
        if (bounds.left > 0) dx = -bounds.left;
        else if (bounds.right < getWidth()) dx = getWidth() - bounds.right;
        if (bounds.top > 0) dy = -bounds.top;
        else if (bounds.bottom < getHeight()) dy = getHeight() - bounds.bottom;
        transform.postTranslate(dx, dy);
    }
}
