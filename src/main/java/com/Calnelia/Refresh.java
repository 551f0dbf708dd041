/*
 * Implements pull-to-refresh for the content below a header row that starts hidden 60 dp above the
 * layout. onInterceptTouchEvent takes a gesture once the finger moves down and the child at index
 * 1 is at its top. onTouchEvent then drags the header's top margin. On release, fling either shows
 * the loading state and calls the listener, or springs the header back. The Scroller animates the
 * margin in computeScroll, and finishRefresh (directly or via handler message 1) hides the header
 * again.
 */
package com.Calnelia;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

public class Refresh extends LinearLayout {
	private RefreshListener refreshListener;
	private Scroller scroller;
	private Context context;
	private int lastY;
	private View headerView;
	private ImageView img;
	private TextView tvdown;
	/**
	 * 0 selects the refresh strings for the header label; any other value selects the load-more
	 * strings.
	 */
	public int TextType=0;
	private ProgressBar pb;
	private float density;
	/**
	 * Header height and resting margin in dp, scaled by density: at density 2 the header is 120 px
	 * tall with margin -120 px, so it sits just above the visible area.
	 */
	private int top = -60;
	RotateAnimation anim;
	
	/**
	 * Created with the constructing thread's looper, so code off the UI thread can send what 1 to
	 * end a refresh.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1)
	            finishRefresh();
			if (msg.what == 2)
				dorefresh();
		}
	};

	/**
	 * Both constructors build the header and the scroller in init().
	 */
	public Refresh(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public Refresh(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		init();
	}

	private void init() {
		density = getResources().getDisplayMetrics().density;
		scroller = new Scroller(context);
		headerView = LayoutInflater.from(context).inflate(R.layout.layout_header, null);
		img = (ImageView)headerView.findViewById(R.id.refresh_img);
		pb = (ProgressBar)headerView.findViewById(R.id.refresh_pb);
		tvdown = (TextView)headerView.findViewById(R.id.refresh_text);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(-top * density));
		params.topMargin = (int)(top* density);
		addView(headerView, params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Raw screen Y is used because the view's own coordinates shift as the header margin
		// changes during the drag.
		int y = (int) event.getRawY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
            fling();
			break;
		case MotionEvent.ACTION_MOVE:
			int m = y - lastY;
		    	move(m);
		    	lastY = y;
			break;
		}
		// Consuming every event keeps MOVE and UP coming here after DOWN.
		return true;
	}

	private void fling() {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		// A positive margin means the header was pulled past fully visible.
		if (params.topMargin > 0) {// 拉出足够长度
			int top = params.topMargin;
			img.clearAnimation();
			anim= null;
			img.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
			tvdown.setText(R.string.loading);
			
			// Animates the margin from its current value to 0 over the Scroller's default
			// duration, leaving the header fully visible while loading.
			scroller.startScroll(0, top, 0, 0 - top);
			invalidate();
			// 回调
			if (refreshListener!=null) {
				refreshListener.onRefresh(Refresh.this);
			}
		} else {// 拉出距离不够，回弹
			int bottomMargin = params.topMargin;
			// At density 2 with margin -40: startScroll(0, -40, 0, -80, 500) brings the margin
			// back to -120 in 500 ms.
			scroller.startScroll(0, bottomMargin, 0, (int) (top * density) - bottomMargin, 500);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Each frame applies the current Y as margin and invalidates, which calls computeScroll
		// again until the animation ends.
		if (scroller.computeScrollOffset()) {
			int i = scroller.getCurrY();
			LayoutParams params = (LayoutParams) headerView.getLayoutParams();
			// Clamps so the margin never goes above the hidden position, e.g. -120 px at density
			// 2.
			int k = Math.max(i, (int) (top * density));
			params.topMargin = k;
			headerView.setLayoutParams(params);
			headerView.invalidate();
			invalidate();
		}
	}

	private void dorefresh() {
		if (refreshListener!=null) {
    		// 回调
			refreshListener.onRefresh(Refresh.this); 
		}
	}
	
	private void move(int moveY) {
		LayoutParams p = (LayoutParams) headerView.getLayoutParams();
		// Half the finger distance moves the header, so a 30 px drag moves it 15 px; the sum is
		// truncated to int.
		p.topMargin += moveY * 0.5f;
		headerView.setLayoutParams(p);
		headerView.invalidate();
		invalidate();
		tvdown.setVisibility(View.VISIBLE);
        img.setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
         if (p.topMargin > 0) {
            if(TextType==0)
            tvdown.setText(R.string.refresh_release);
            else
            tvdown.setText(R.string.refresh_loadmore);
        	
        	// A null anim marks the arrow as not yet flipped, so the 180° rotation starts once per
        	// crossing into the release zone.
        	if (anim == null) {
				// 通过RotateAnimation来实现箭头的动画效果
				anim = new RotateAnimation(0, 180,img.getWidth()/2,img.getHeight()/2);
				anim.setFillAfter(true); //动画结束时，停在当前position
				anim.setDuration(200);
				img.startAnimation(anim);
			}
		} else {
		// <----- 从下拉刷新变为箭头向下
			if (anim != null) {
				anim = null;
				img.clearAnimation();
			}
			if(TextType==0)
    			tvdown.setText(R.string.refresh_down);
    			else
    			tvdown.setText(R.string.refresh_load);
    		
    		img.setImageResource(R.drawable.down);
		}
	}
	
	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	
	public void finishRefresh() {
		int bottomMargin = ((LayoutParams) headerView.getLayoutParams()).topMargin;
		img.setVisibility(View.GONE);
		pb.setVisibility(View.GONE);
		
		// Slides the header from its current margin back to the hidden position over 300 ms.
		scroller.startScroll(0, bottomMargin, 0, (int) (top * density)- bottomMargin, 300);
		invalidate();
        
	}

	public static interface RefreshListener {
		// 刷新数据
		public void onRefresh(Refresh view);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {// 拦截子view的事件
		int action = event.getAction();
		int y = (int) event.getRawY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int m = y - lastY;
			lastY = y;
			// Only a downward step of more than 6 px while the content is at its top is taken;
			// returning true sends the rest of the gesture to onTouchEvent.
			if (m > 6 && canScroll()) {
				return true;
			}
			break;
		}
		return false;
	}

	private boolean canScroll() {
		// Index 0 is the header, so with no content child this returns false.
		if(this.getChildCount()>1){
		View childView = getChildAt(1);  //index 为1,不用获取headerview
		if (childView instanceof ListView) {
			int pad = ((ListView) childView).getListPaddingTop();
			// getChildAt(0) is the first row view on screen, not necessarily adapter position 0.
			View first = ((ListView) childView).getChildAt(0);
			int top = first == null ? pad : first.getTop();
			// The top counts as reached when the first item is position 0 and its top is within 3
			// px of the list padding. A list with no rows laid out is at its top.
			if ((Math.abs(top - pad)) < 3 && ((ListView) childView).getFirstVisiblePosition() == 0){
				return true;
			}else {
				return false;
			}
		} else if (childView instanceof ScrollView) {
			if (((ScrollView) childView).getScrollY() == 0){
				return true;
			}else {
				return false;
			}
		}
		}
		return false;
	}

	public void setRefreshEnabled(boolean enabled) {
	}
}
