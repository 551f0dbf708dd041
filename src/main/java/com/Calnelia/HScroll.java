package com.Calnelia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

//This class extends HorizontalScrollView
//So that we can implement the functions inside this class
//For the controlling the scrolling
@SuppressLint("NewApi")
public class HScroll extends HorizontalScrollView {
	 //This is the parent horizontal scroll view object for this view
	public HorizontalScrollView parentScrollView;
	
	
	//This is the vertical ScrollView that contains the parent scroll view
	public ScrollView parentVScroll;
	
	
	public interface HScrollViewListener {
		
		//This is the listener that listen to the change in scrolling start and ending position
		void onScrollChanged(HScroll scrollView, int x, int y, int oldx, int oldy);
	}

	private HScrollViewListener hscrollViewListener = null;
	
	//Allow this scroll by default
	private boolean allowScroll = true;

	//This will be used to save the scroll delta
	//So we can implement to resume the original position
	private int lastScrollDelta = 0;
	
	int mLeft = 0, currentX;
	
	//This is the constructor of this object
	public HScroll(Context context) {
		super(context);
		// Only this constructor builds the detector and clears the fading edge. The XML
		// constructors leave mGestureDetector null until onInterceptTouchEvent creates it.
		mGestureDetector = new GestureDetector(context, new XScrollDetector());
		this.setFadingEdgeLength(0);
	}

	public HScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//Set a listener for reacting to the change in scrolling
	public void setScrollViewListener(HScrollViewListener hscrollViewListener) {
		this.hscrollViewListener = hscrollViewListener;
	}
	
	//Allow or disallow the parent horizontal scroll view to intercept touches
	private void setParentScrollAble(boolean enable) {
		
		//Call the parent scroll object to disallow the scrolling
		parentScrollView.requestDisallowInterceptTouchEvent(!enable);
	}
	
	private void setVParentScrollAble(boolean enable) {
		
		parentVScroll.requestDisallowInterceptTouchEvent(!enable);
	}
	
	//Restore the original scroll position
	public void resume() {
		// Scrolling by the negative delta undoes the last scrollTo. Resetting it to 0 makes a
		// second resume do nothing.
		overScrollBy(-lastScrollDelta, 0, getScrollX(), 0, getScrollRange(), 0, 0, 0, true);
		lastScrollDelta = 0;
	}
	
	//allow scroll in this view
	public void setScrollEnable(boolean enable) {
		this.allowScroll = enable;
	}
	
	//Set the child scrollView to scroll to the location of the view
	public void scrollTo(View view) {
		int currentScrollX = getScrollX();
		
		// The offset is measured from view.getLeft() minus mLeft and the current scroll. For
		// example, left 300, mLeft 0 and scrollX 100 give 200.
		lastScrollDelta = view.getLeft() - mLeft - currentScrollX;
		
		overScrollBy(lastScrollDelta, 0, getScrollX(), 0, getScrollRange(), 0, 0, 0, true);
	}
	
	public int getScrollRange() {
		int scrollRange = 0;
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// The range is the child's width minus this view's width, never below 0; a 1200 px
			// child in a 400 px view gives 800.
			scrollRange = Math.max(
					0, child.getWidth() - (getWidth()));
		}
		return scrollRange;
	}
	

	
	//If there are listener, notify the listener for a change in scrolling position
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (hscrollViewListener != null) {
			hscrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return super.computeVerticalScrollOffset();
	}
	
	//Controlling the touch event here
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		//Do not allow the scroll just return false here
		if (!allowScroll) {
			// While disabled, the event is neither scrolled nor consumed.
			return false;
		}

		if (parentScrollView != null) {
			//Get the touch action of the user
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {

				int x = (int) ev.getX();
				// currentX is seeded on ACTION_DOWN in onInterceptTouchEvent and updated on each
				// move, so comparing it gives the drag direction. At an edge the parent takes over
				// and false is returned; an unchanged x leaves both parents as they were.
				if (currentX < x) {
					//Drag to right
					//Check if it is at the start of the scroll position
					if (!canScrollHorizontally(-1)) {
						//Let the parent scroll view take over
						setParentScrollAble(true);
						return false;
					} else {
						//Not at the end of the scroll position
						//Forbid the parent scrolling
						setParentScrollAble(false);
						if (parentVScroll != null) {
							setVParentScrollAble(false);
						}

					}
				} else if (currentX > x) {
					//Scrolling to the left
					if (!canScrollHorizontally(1)) {
						setParentScrollAble(true);
						return false;
					} else {
						setParentScrollAble(false);
						if (parentVScroll != null) {
							setVParentScrollAble(false);
						}
					}
				}
				currentX = x;

				//Not scroll moving
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {

				//Set scrolling able in the vertical direction
				if (parentVScroll != null) {
					// When the finger lifts, the vertical parent may scroll again.
					setVParentScrollAble(true);
				}
				
			}
		}
		
		//Call the default way to handle the touch
		return super.onTouchEvent(ev);
	}

	//Decide whether to intercept touch events from the children
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(mGestureDetector == null) {
			mGestureDetector = new GestureDetector(getContext(), new XScrollDetector());
		}
		if(this.parentScrollView == null) {
			// With no parent set, this view intercepts only when super agrees and the detector
			// sees a mostly horizontal scroll.
			return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
		}
		//Disallow the parent scroll
		if (this.canScrollHorizontally(1) || this.canScrollHorizontally(-1)) {
			
			//Down
			if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				// This is reached only while this view can scroll in some direction, so the parent
				// is blocked from the first touch.
				currentX = (int)ev.getX();
				
				//disallow all parent scrolling
				setParentScrollAble(false);
				
				return super.onInterceptTouchEvent(ev);
			} else if(ev.getAction() == MotionEvent.ACTION_UP) {
				//Set parent scrolling to able
				setParentScrollAble(true);
			}
		}
		
		return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
	}
	
	@Override
	public int computeHorizontalScrollRange() {
		return super.computeHorizontalScrollRange();
	}
	
	private GestureDetector mGestureDetector;


	class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// A scroll counts as horizontal only when |dx| exceeds |dy| by more than 10 px. For
			// example, dx 25 with dy 12 passes, while dx 20 with dy 12 does not.
			if(Math.abs(distanceY) + 10 < Math.abs(distanceX)) {
				return true;
			}
			return false;
		}
	}
}
