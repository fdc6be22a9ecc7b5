/*
 * One flag gates swiping. Both touch entry points check it before passing the event on, so while
 * it is false the pager neither takes a drag from its children nor scrolls on its own touches.
 */
package views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off; setCurrentItem still moves it when swiping is off.
 */
public class WRViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public WRViewPager(Context context) {
        super(context);
    }

    public WRViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves the touch stream with the child pages, so their own taps and
        // scrolls keep working.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
