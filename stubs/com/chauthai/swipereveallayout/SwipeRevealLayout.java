// Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout): no registry serves it. A FrameLayout with two
// children: the first is the secondary view, kept at the right edge; the second is the main view, drawn on top.
// Opening slides the main view left by the secondary view's width; a horizontal drag does the same unless the drag
// is locked.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
	private boolean opened;
	private boolean lockDrag;
	private float downX;
	private float startOffset;
	private boolean dragging;
	private boolean isAnimating;
	private final int touchSlop;

	ViewBinderHelper binderHelper;
	String boundId;

	public SwipeRevealLayout(Context context) {
		this(context, null);
	}

	public SwipeRevealLayout(Context context, AttributeSet attrs) {
		// attrs goes only to FrameLayout, so the library's own attributes such as dragEdge and
		// mode are ignored; this stub always reveals from the right edge, where the library
		// follows dragEdge.
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private View secondaryView() {
		return getChildAt(0);
	}

	private View mainView() {
		return getChildAt(1);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View secondary = secondaryView();
		View main = mainView();
		if (secondary == null || main == null) {
			return;
		}
		int end = right - left - getPaddingRight();
		secondary.layout(end - secondary.getMeasuredWidth(), secondary.getTop(), end, secondary.getBottom());
		// open(false) before the first layout had no width to slide by
		if (!dragging && !isAnimating) {
			main.setTranslationX(opened ? -revealWidth() : 0);
			secondary.setVisibility(opened ? VISIBLE : INVISIBLE);
		}
	}

	private int revealWidth() {
		return secondaryView() == null ? 0 : secondaryView().getMeasuredWidth();
	}

	private void moveMainView(float offset, boolean animation) {
		View main = mainView();
		if (main == null) {
			return;
		}
		main.animate().cancel();
		secondaryView().setVisibility(VISIBLE);
		if (animation) {
			isAnimating = true;
			main.animate().translationX(offset).withEndAction(() -> {
				isAnimating = false;
				secondaryView().setVisibility(opened ? VISIBLE : INVISIBLE);
			});
		} else {
			isAnimating = false;
			main.setTranslationX(offset);
			secondaryView().setVisibility(opened ? VISIBLE : INVISIBLE);
		}
	}

	public void open(boolean animation) {
		setOpened(true, animation);
	}

	public void close(boolean animation) {
		setOpened(false, animation);
	}

	private void setOpened(boolean opened, boolean animation) {
		boolean changed = this.opened != opened;
		this.opened = opened;
		moveMainView(opened ? -revealWidth() : 0, animation);
		if (changed && binderHelper != null) {
			binderHelper.onStateChanged(this, opened);
		}
	}

	public boolean isOpened() {
		return opened;
	}

	public void setLockDrag(boolean lock) {
		lockDrag = lock;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (lockDrag || mainView() == null) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				startOffset = mainView().getTranslationX();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getX() - downX) > touchSlop) {
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (lockDrag || mainView() == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				startOffset = mainView().getTranslationX();
				return true;
			case MotionEvent.ACTION_MOVE:
				float offset = Math.max(-revealWidth(), Math.min(0, startOffset + event.getX() - downX));
				dragging = true;
				mainView().setTranslationX(offset);
				secondaryView().setVisibility(VISIBLE);
				return true;
			// Release speed plays no part in this stub; the library also opens or closes on a fast
			// enough fling, whatever the distance.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				// past half of the secondary view it opens, otherwise it falls back closed
				setOpened(-mainView().getTranslationX() > revealWidth() / 2f, true);
				return true;
		}
		return super.onTouchEvent(event);
	}
}
