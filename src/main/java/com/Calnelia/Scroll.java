/*
 * On each move, compares the last touch Y with the new one to decide whether this view or
 * parentScrollView handles a vertical drag. A press blocks the parent from intercepting when this
 * view can scroll. A move past the top or bottom lets the parent intercept again, and a lift
 * always releases it. With parentScrollView null, touches go straight to ScrollView.
 * setScrollEnable(false) makes both touch methods return false.
 */
package com.Calnelia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

//The vertical twin of HScroll: a ScrollView that can be switched off, reports its scroll
//changes, and hands the touch to its parent scroller at its top and bottom edges
public class Scroll extends ScrollView {
	//This is the parent scroll view that takes over at the edges
	public ScrollView parentScrollView;

	//When set, vertical drags over the children are taken by this view
	public boolean Intercept = false;

	public interface ScrollViewListener {
		void onScrollChanged(Scroll scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener = null;
	private boolean allowScroll = true;
	/**
	 * This is the Y of the previous touch, set on ACTION_DOWN in onInterceptTouchEvent and on each
	 * handled move. It tells the drag's direction.
	 */
	int currentY;
	/**
	 * It is created lazily on the first event intercepted while Intercept is set.
	 */
	private GestureDetector mGestureDetector;

	public Scroll(Context context) {
		super(context);
		// Only this constructor removes the fading edge; views inflated from XML keep the default.
		this.setFadingEdgeLength(0);
	}

	public Scroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Scroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	public void setScrollEnable(boolean enable) {
		this.allowScroll = enable;
	}

	private void setParentScrollAble(boolean enable) {
		// requestDisallowInterceptTouchEvent takes the opposite sense, so enabling the parent
		// means letting it intercept.
		parentScrollView.requestDisallowInterceptTouchEvent(!enable);
	}

	//The child is measured with no height limit, as ScrollView did before SDK 23, so that the
	//lists inside it lay out all of their rows
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
				getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
		// The height spec is UNSPECIFIED whatever heightUsed and the parent's spec say.
		child.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		//While disabled, the event is neither scrolled nor consumed
		if (!allowScroll) {
			return false;
		}
		if (parentScrollView != null) {
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				int y = (int) ev.getY();
				//At the top or bottom edge the parent takes over, as HScroll does at its sides
				if ((currentY < y && !canScrollVertically(-1)) || (currentY > y && !canScrollVertically(1))) {
					setParentScrollAble(true);
					// Returning false hands the move back unscrolled, and currentY is not updated
					// on this path. For example, with currentY 300 and y 320 at the top, the
					// finger moves down and this view cannot scroll up, so the parent scrolls.
					return false;
				} else if (currentY != y) {
					// An unchanged Y leaves the parent's state as it was.
					setParentScrollAble(false);
				}
				currentY = y;
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				// On lift the parent may intercept again, so the next gesture starts fresh.
				setParentScrollAble(true);
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!allowScroll) {
			return false;
		}
		if (parentScrollView != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			currentY = (int) ev.getY();
			// Content that fits without scrolling leaves the parent free to take the drag from the
			// start.
			if (canScrollVertically(1) || canScrollVertically(-1)) {
				setParentScrollAble(false);
			}
		}
		if (Intercept) {
			if (mGestureDetector == null) {
				mGestureDetector = new GestureDetector(getContext(), new YScrollDetector());
			}
			// The detector sees every event so that its onScroll can fire. A true from it steals
			// the gesture from the children once a drag is more vertical than horizontal.
			return mGestureDetector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			//A scroll counts as vertical when |dy| exceeds |dx|
			return Math.abs(distanceY) > Math.abs(distanceX);
		}
	}
}
