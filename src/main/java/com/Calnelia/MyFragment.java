/*
 * Shows four swipeable list pages (reading history, bookmarks, downloads and a queue) inside a
 * horizontal HScroll, with a row of tab labels and an action-bar button that follow the visible
 * page. onCreateView sizes the pages, builds the tabs and fills every list. onResume refills them
 * and starts a one-second timer whose ticks redraw the download and queue pages. Server requests
 * for bookmarks run on plain threads, and their results come back through the handler as message
 * codes, so list and action-bar changes happen on the handler's thread. currentpage, smoothscroll,
 * newch, synced and timer are shared by the touch, scroll, tab and handler code.
 */
package com.Calnelia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MyFragment extends Fragment  {
    /**
     * Horizontal scroller whose first child holds one page per tab; page i starts at x = i *
     * width, so the scroll x divided by the width gives the page index.
     */
    HScroll hs;

	private ImageView bttop;
	/**
	 * Position of the last ACTION_DOWN, recorded by the scroller and by every list's touch
	 * listener; the fling and release snapping compare the finger's end point against touchx.
	 */
	float touchx,touchy;
	View parentView;
	Context context;
	/**
	 * Server update string parsed as '|'-separated entries of the form id=chapter or
	 * id=chapter,extra; it stays empty until reloadBookmark stores a non-empty result.
	 */
	String history, newch="";
	/**
	 * Every entry must contain a space, because its second space-separated word is used as both
	 * the tab label and the clear dialog's title.
	 */
	String[] menus = {};
	/**
	 * False marks a snap or jump whose landing the scroll listener must turn into a page change;
	 * the listener sets it back to true once it has done so.
	 */
	boolean smoothscroll = true;
	/**
	 * synced is set after a successful sync press and makes setBt hide the button; firstload lets
	 * initBookmark start only one server fetch on its own.
	 */
	boolean refresh = false,synced=false,firstload=true;
	/**
	 * At most one timer is alive: startTimer only creates one when this is null, and onPause and
	 * every item click cancel it and set it to null.
	 */
	Timer timer;
	ServiceConnection serviceconn;
	/**
	 * screenWidth and scrollWidth both come from widthPixels, so they are equal and both serve as
	 * the page width.
	 */
	int screenWidth,screenHeight,scrollWidth;float density;
    ImgLoader imgLoader = new ImgLoader();
	/**
	 * Page index: 0 history, 1 bookmarks, 2 downloads, 3 queue, matching the branches of
	 * refreshView and clearClick.
	 */
	int currentpage = 0;
	GestureDetector gestureDetector = null;
	int fan = 0;

	/**
	 * Threads and timer tasks post here. Code 1 saves a fetched bookmark list, 2 is the timer
	 * tick, 4 applies update data, 5 jumps to a page and 6 relabels the action-bar button.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (m.what==1){
				MyFragment.this.saveBookmark((String) m.obj);
			}
			if (m.what==2){
				if(currentpage==2||currentpage==3)//download,queue view refresh for progress info
					MyFragment.this.refreshView();
			}
			if (m.what==4) MyFragment.this.reloadBookmark((String) m.obj);
			if (m.what==5) MyFragment.this.scrollPage((Integer) m.obj);
			if (m.what==6) MyFragment.this.setBt(currentpage);
		}
	};
	/**
	 * Cover URLs are built from baseUrl + "/pics" + url0 + id + urle, and urlm is appended to
	 * server queries; the manga-app branches replace all four values.
	 */
	String urli="/i/",url0="/0/",urle="s.jpg",urlm="";
	String chprefix="第",chsufix="話";
	String pageprefix="第",pagesufix="頁";
	String chfan = "番外篇", latestvol="集",lastvol="集";
	/**
	 * An empty pattern means dates are shown exactly as stored; getView reformats them only when
	 * this is non-empty.
	 */
	String dateformat = "";
	List<Map<String, ?>> list;
	@Override
		public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		}

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	// attachToRoot is false because the fragment manager adds the returned view to the
	    	// container itself.
	    	parentView = inflater.inflate(R.layout.fragment_my, container, false);
	    	context = parentView.getContext();
	    	menus = getResources().getStringArray(R.array.mymenu);
	    	screenWidth = getResources().getDisplayMetrics().widthPixels;
	    	screenHeight = getResources().getDisplayMetrics().heightPixels;
	    	density = getResources().getDisplayMetrics().density;
	        hs = (HScroll) parentView.findViewById(R.id.my_scroll);

	    	// The same overrides run again in onResume, so these values are set on both entry
	    	// paths.
	    	if(wx.isMangaApp(context)){//adjust for manga app
	    		urli="/m/";
	    		url0="/1/";
	    		urle=".jpe";
	    		urlm="&m=1";
	    		chprefix = "Ch.";
	    		chsufix = "";
	    		pageprefix="Page ";
	    		pagesufix = "";
	    		chfan = "Related";
	    		latestvol = "";
	    		lastvol = "";
	    		dateformat = "MMM dd,yyyy";
	    	}
	    	// initScroll must run before the tabs and the lists are used, because it sets
	    	// scrollWidth and gestureDetector, which tab clicks and touch handling read.
	    	initActionBar();
	    	initScroll();
	    	initTabs();
	    	initView();

			return parentView;
	    }
	    @Override
	    public void onResume(){
	    	super.onResume();
	    	//adjust for manga app
	    	if(wx.isMangaApp(context)){
	    		urli="/m/";
	    		url0="/1/";
	    		urle=".jpe";
	    		urlm="&m=1";
	    		chprefix = "Ch.";
	    		chsufix = "";
	    		pageprefix="Page ";
	    		pagesufix = "";
	    		chfan = "Related";
	    		latestvol = "";
	    		lastvol = "";
	    		dateformat = "MMM dd,yyyy";
	    	}

	    	// Re-reads all four lists, restarts the timer cancelled in onPause, and scrolls back
	    	// to whichever tab view is currently selected.
	    	initHistory();
	    	initDownload();
	    	initQueue();
	    	initBookmark();
			startTimer();
			scrollToSelectTab();
	    }
	    @Override
	    public void onPause(){
	    	super.onPause();
	    	// the refresh ticks stop while the tab is away; onResume starts a new timer
	    	if (timer != null) {
	    		timer.cancel();
	    		timer = null;
	    	}
	    }
		    /**
		     * Expects the host to be an AppCompatActivity whose custom action-bar view contains
		     * actionbar_title and actionbar_bt; without an action bar nothing is configured.
		     */
		    private void initActionBar() {
				ActionBar abar = ((AppCompatActivity)getActivity()).getSupportActionBar();
	      		if(abar==null) return;
				abar.setDisplayShowCustomEnabled(true);
				abar.setDisplayShowHomeEnabled(false);
				abar.setDisplayShowTitleEnabled(false);
				abar.setDisplayHomeAsUpEnabled(false);
				abar.setHomeButtonEnabled(false);
				View cbar = abar.getCustomView();
        	    TextView title = (TextView) cbar.findViewById(R.id.actionbar_title);
        	    title.setText(R.string.tab3);

	        	final Button bt = (Button) cbar.findViewById(R.id.actionbar_bt);
				bt.setVisibility(View.VISIBLE);
				bt.setText(R.string.clear);
				bt.setTag("clear");
				// Posting code 6 lets setBt choose the button's label for the current page once
				// the handler runs.
				handler.sendEmptyMessage(6);
				bt.setTextColor(Color.WHITE);
		        bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On the bookmark page the button syncs, or opens the login screen when
						// wx.checkLogin is false; on every other page it asks for confirmation
						// before clearClick.
						v.setEnabled(true);
						v.setVisibility(View.VISIBLE);
						if(currentpage==1){
				      		if(wx.checkLogin(context)){
					      		updateBookmark();
					      		synced=true;
								v.setVisibility(View.INVISIBLE);
								v.setEnabled(false);
				      		}else{
								Intent intent = new Intent(context, LoginRegActivity.class);
								startActivity(intent);
				      		}
						}else{
							// Second word of the current page's menu entry; for example an entry
							// "x Downloads" gives the title "Downloads".
							final String m=menus[currentpage].split(" ")[1];
							new AlertDialog.Builder(v.getContext()).setTitle(m)
							.setMessage(R.string.confirmdel).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									clearClick();
								}
								}
							)
							.setNegativeButton(R.string.cancel, null)
							.show();
						}
					}
				});
		    }
		    /**
		     * Rebuilds only the list of the visible page; any index other than 1, 2 or 3 falls
		     * through to the history list.
		     */
		    public void refreshView(){
				if(currentpage==3) initQueue();
				else if(currentpage==2) initDownload();
				else if(currentpage==1) initBookmark();
				else initHistory();
		    }
		    /**
		     * There is no branch for page 1, since the button on the bookmark page syncs instead
		     * of opening this dialog.
		     */
		    public void clearClick(){
				if(currentpage==0){
					db.clearHistory(context);
				}
				else if(currentpage==2){
					db.clearDownload(context);
				}
				else if(currentpage==3){
					db.clearQueue(context);
				}
				refreshView();
		    }
		    /**
		     * Removes the bookmark through db and, when the user id is non-empty, sends the
		     * deletion to the server on a background thread, ignoring the reply. It then starts a
		     * fresh update fetch and redraws the current page.
		     */
		    public void delBookmark(String id){
				db.delBookmark(context, id);
				String userid = wx.getUserID(context);
				final String url = wx.baseUrl+ "/user/appbookmark.aspx?id=" + userid + urlm
					+ "&dels=" + id;
				if(!userid.isEmpty()){
					new Thread(){
			    		public void run(){
			    			wx.geturl(url);
			    		}
			    	}.start();
				}
				updateBookmark();
				refreshView();
		    }

		    /**
		     * The parameter shadows the field. The button is reset to 14dp, enabled and visible
		     * first, so each branch only changes what differs: on page 1 a logged-in user sees
		     * "synced" hidden or "sync", otherwise a 10dp login label; other pages show "clear".
		     */
		    public void setBt(int currentpage){
				ActionBar abar = ((AppCompatActivity)getActivity()).getSupportActionBar();
	      		if(abar==null) return;
				View cbar = abar.getCustomView();
	        	Button bt = (Button) cbar.findViewById(R.id.actionbar_bt);
	        	if(bt==null) return;
	        	bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
	    		bt.setEnabled(true);
	    		bt.setVisibility(View.VISIBLE);
		    	if(currentpage==1){
					if(wx.checkLogin(context)) {
						if(synced){
							bt.setText(R.string.synced);
							bt.setVisibility(View.INVISIBLE);
						}
						else bt.setText(R.string.sync);
					}else{
						bt.setText(R.string.loginsync);
						bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
					}
		    	}else{
					bt.setText(R.string.clear);
		    	}
		    }

		    /**
		     * Clears smoothscroll and relabels the button; tab selection follows the field
		     * currentpage, not the argument, so callers set the field first.
		     */
		    public void moveTab(int i){
		    	smoothscroll = false;
				LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.my_tabs);
				handler.sendEmptyMessage(6);
				for(int a=0;ll!=null && a<ll.getChildCount();a++) {
					final TextView tv1 = (TextView) ll.getChildAt(a);
					if(currentpage== a)
						tv1.setSelected(true);
					else
						tv1.setSelected(false);
				}
		    }

		    /**
		     * Takes currentpage from the selected tab view; if no tab is selected, the old value
		     * is kept.
		     */
		    public void scrollToSelectTab(){
				LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.my_tabs);
				for(int a=0;a<ll.getChildCount();a++) {
					final TextView tv1 = (TextView) ll.getChildAt(a);
					if(tv1.isSelected()) currentpage=a;
				}
				int delayTime = 100;
				// The scroll runs 100 ms later on the main thread, not immediately.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						//scroll to selected tab
						hs.scrollTo(screenWidth * currentpage, 0);
					}
				}, delayTime);
		    }

		    /**
		     * With p == -1 it waits 500 ms on a Timer thread, then posts code 5 carrying scrollX /
		     * scrollWidth, which re-enters with a real index; for example scrollX 1500 with width
		     * 1080 gives page 1, since integer division truncates.
		     */
		    private void scrollPage(final int p){
				if(p==-1){
					int delayTime = 500;
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							//scroll to page
							Message m = new Message();
					    	m.what=5;
					    	m.obj = hs.getScrollX()/scrollWidth;
					    	handler.sendMessage(m);
						}
					}, delayTime);
				}
				else {
					hs.scrollTo(screenWidth*p, 0);
					moveTab(p);
				}
		    }
		    /**
		     * Forces every page child to exactly the screen width, so page boundaries fall on
		     * multiples of scrollWidth.
		     */
		    private void initScroll(){
		        scrollWidth = getResources().getDisplayMetrics().widthPixels;
		    	gestureDetector = new GestureDetector(context, new HsGestureDetector());
		    	final LinearLayout ll = (LinearLayout) hs.getChildAt(0);
		    	for(int i=0;i<ll.getChildCount();i++){
		        	LinearLayout small = (LinearLayout) ll.getChildAt(i);
		            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) small.getLayoutParams();
		            params.width = scrollWidth;
		            small.setLayoutParams(params);
		    	}
		        hs.setScrollViewListener(new HScroll.HScrollViewListener() {
					@Override
					public void onScrollChanged(HScroll scrollView,
							int x, int y, int oldx, int oldy) {
						// A scroll within 5 px past a page boundary counts as landing: with width
						// 1080, x = 2163 gives 3 < 5 and page 2163/1080 = 2. It only fires while
						// smoothscroll is false, which stops tab clicks and ordinary scrolling
						// from rewriting currentpage.
						if (x % scrollWidth<5 && !smoothscroll) {
				    		currentpage = x/screenWidth;
				    		moveTab(currentpage);
							smoothscroll = true;
						}
					}
				});

		        hs.setOnTouchListener(new View.OnTouchListener(){
		        	@Override
		        	public boolean onTouch(View v, MotionEvent event){
		        		// The down point is stored before the gesture detector sees the event,
		        		// because onFling reads touchx instead of e1.
		        		if(event.getAction()==MotionEvent.ACTION_DOWN){
		        			touchx = event.getX();
		        			touchy = event.getY();
		        		}
		        		// A fling is handled entirely by HsGestureDetector, so the release
		        		// snapping below is skipped for it.
		        		if(gestureDetector.onTouchEvent(event)) return true;
						if(event.getAction()==MotionEvent.ACTION_UP){
							// The finger ended left of its down point: move on to the next page
							// once more than a quarter of it is showing. With width 1080 and
							// scrollX 1400 the offset 320 exceeds 270, so it scrolls by 760 to
							// 2160; an offset of 200 scrolls back by 200 to 1080.
							if(event.getX()<touchx){
								if(hs.getScrollX() % scrollWidth > scrollWidth/4){
									smoothscroll = false;
									hs.smoothScrollBy(scrollWidth-hs.getScrollX() % scrollWidth,0);
								}
								else{
									// Unary minus binds before %, so this is -(scrollX % width)
									// for a non-negative scrollX, which is the distance back to
									// the current page's start.
									hs.smoothScrollBy(-hs.getScrollX() % scrollWidth,0);
								}
							}
							else{
								// The finger ended to the right: snap back to the page start
								// unless less than a quarter of the page is left to scroll; with
								// width 1080 and scrollX 1400 the remaining 760 exceeds 270, so it
								// scrolls back by 320 to 1080.
								if(scrollWidth-hs.getScrollX() % scrollWidth > scrollWidth/4){
									smoothscroll = false;
									hs.smoothScrollBy(-hs.getScrollX() % scrollWidth, 0);
								}
								else{
									hs.smoothScrollBy(scrollWidth-hs.getScrollX() % scrollWidth,0);
								}
							}
							// Consuming the release stops the scroller's own fling handling from
							// overriding the snap.
							return true;
						}
						return false;
		        	}
		        });
		    }

		    /**
		     * A fling ignores velocity: ending right of touchx snaps back to the start of the page
		     * at the left edge, otherwise it snaps to the next page. Returning true makes the
		     * touch listener stop before its release snapping.
		     */
		    class HsGestureDetector extends GestureDetector.SimpleOnGestureListener {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					float x1 = touchx;
					float x2 = e2.getX();
					Log.i("comic", "x1:" + x1 + " x2:" + x2);
					if (x1 < x2) {
						smoothscroll = false;
						hs.smoothScrollBy(-hs.getScrollX() % screenWidth, 0);
					} else {
						smoothscroll = false;
						hs.smoothScrollBy(scrollWidth - hs.getScrollX() % screenWidth, 0);
					}
					return true;
				}
		    }

	/**
	 * Receives the getComiCh result through code 4; an empty result returns at once and leaves
	 * newch and the list unchanged. It stores the string for getNewCH, then lists bookmarks whose
	 * latest chapter differs from their name's suffix first and already-current ones after, in
	 * bookmark order.
	 */
	private void reloadBookmark(String newch){
		if(newch.isEmpty()) return;

		db.clearBmdel(context);

		if(synced){
			Toast toast = Toast.makeText(context, getResources().getString(R.string.synced), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.RIGHT|Gravity.TOP , 0, (int)(5*density));
			toast.show();
		}
		this.newch=newch;
		ListView lv = (ListView) parentView.findViewById(R.id.my_bookmark);
		List<Map<String, ?>> olist = db.getBookmark(context);
		List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
		if(!this.newch.isEmpty()){
			// split takes a regular expression, so the pipe must be escaped or it would split
			// between every character.
			String[] temp = this.newch.split("\\|");
			String temp2 = "";
			for(int i=0;i<temp.length;i++){
				if(temp[i].indexOf("=")<0) continue;
				String id = temp[i].split("=")[0];
				String ch = temp[i].split("=")[1];
				// Drops the ",extra" part; a comma at index 0 is not treated as a separator.
				if(ch.indexOf(",")>0) ch = ch.split(",")[0];
				for(int j=0;j<olist.size();j++){
					Map<String, ?> map = olist.get(j);
					String bmid = map.get("itemid").toString();
					if(bmid.equals(id)){
						String bmch = map.get("itemname").toString();
						// The chapter recorded in a bookmark name is the text after its last '-':
						// "Title-34" gives "34", while a name without a '-' after index 0 gives
						// "".
						bmch = (bmch.indexOf("-")>0? bmch.substring(bmch.lastIndexOf("-")+1) : "");
						if(bmch.equals(ch)){//already update
							temp2+="|"+id;
						}else{
							list.add(map);//new ch
						}
					}
				}
			}
			// The closing '|' makes every id fenced on both sides, so the search for "|4|" cannot
			// match inside "|40|".
			temp2+="|";
			for(int i=0;i<olist.size();i++){
				Map<String, ?> map = olist.get(i);
				String id = map.get("itemid").toString();
				if(temp2.indexOf("|"+id+"|")>=0) list.add(map);
			}
		}
		// getCount returns mCount rather than list.size(), so both fields are replaced before
		// notifyDataSetChanged.
		if(lv.getAdapter()!=null) {
			LoaderAdapter adapter = (LoaderAdapter) lv.getAdapter();
			adapter.list = list;
			adapter.mCount = list.size();
			adapter.notifyDataSetChanged();
		}else{
			lv.setAdapter(new LoaderAdapter(context,lv,list,R.layout.layout_bookmark));
		}
	}
	/**
	 * Runs only on updateBookmark's background thread; the query carries the user id, urlm and the
	 * two strings from db, and the reply is the '|' string parsed by reloadBookmark.
	 */
	private String getComiCh(){
		String userid = wx.getUserID(context);
		return
		 wx.geturl(wx.baseUrl + "/data/comich.aspx?sd=1&userid="+userid + urlm
				 + "&ids="+db.getBookmarks(context)
				 + "&dels=" + db.getBmdels(context));
	}
		/**
		 * Returns the chapter from the first entry that starts with id + "=" whose chapter is
		 * non-empty and not already the name's "-" suffix, adding " (extra)" when the entry had a
		 * comma part. For id 5 and entry "5=12,x": name "Foo-11" gives "12 (x)", and name "Foo-12"
		 * gives "".
		 */
		private String getNewCH(String id,String bmname){
			String newch="";
			String date="";
			if(!this.newch.isEmpty()){
				String[] temp = this.newch.split("\\|");
				for(int i=0;i<temp.length;i++){
                    // Matching the prefix with '=' keeps id 4 from matching an entry for id 40.
                    if (temp[i].startsWith(id + "=")) {
						String ch = temp[i].split("=")[1];
						if(ch.indexOf(",")>0){
							date=ch.split(",")[1];
							ch=ch.split(",")[0];
						}
						if(!ch.isEmpty() && (bmname.indexOf("-")<0 || bmname.indexOf("-")>0 && !bmname.endsWith("-"+ch))){
							newch=ch;
							break;
						}
					}
				}
			}
			if(!newch.isEmpty() && !date.isEmpty()) newch+=" ("+date+")";
			return newch;
		}
		/**
		 * Runs on initView's background thread; the reply is a comma-separated list of id|name
		 * pairs, which saveBookmark receives through code 1.
		 */
		private String getBookmark(){
			String userid = wx.getUserID(context);
			return
			 wx.geturl(wx.baseUrl + "/user/appbookmark.aspx?id="+userid+ MyFragment.this.urlm);
		}
		    /**
		     * The bookmark list is filled at once unless the user id and the LoadBookmark setting
		     * are both non-empty; in that case it waits for a server fetch. saveBookmark empties
		     * that setting after a non-empty reply, so later loads skip the fetch.
		     */
		    private void initView(){
				initHistory();
				initDownload();
				initQueue();
				String userid = wx.getUserID(context);

				if(userid.isEmpty() || wx.getSetting(context, "LoadBookmark").isEmpty()){
					initBookmark();
				}else{
					Log.i("comic", "loading bookmark");
					new Thread(){
			    		public void run(){
					    	Message m = new Message();
					    	m.what=1;
					    	m.obj = getBookmark();
					    	handler.sendMessage(m);
			    		}
			    	}.start();
				}
				if(currentpage>0) moveTab(currentpage);
				startDownloadService();
				startTimer();
		    }

		/**
		 * The first tick comes after 100 ms, then one every second; each posts code 2, which
		 * refreshes the list only while the download or queue page is shown.
		 */
		public void startTimer(){
			if (timer == null) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// update view
						handler.sendEmptyMessage(2);
					}
				}, 100, 1000);
			}
		}

		/**
		 * Only starts DownloadService with startService; the service is not bound.
		 */
		public void startDownloadService(){
	    	ServiceConnection serviceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName arg0) {}
				@Override
				public void onServiceConnected(ComponentName arg0, IBinder arg1) {}
			};
			Intent it= new Intent(context,DownloadService.class);
			getActivity().startService(it);
		}

		/**
		 * Walks the pairs from last to first, skipping entries with no '|' after index 0, and
		 * calls db.addBookmark only when db.checkBookmark is false. An empty reply leaves the
		 * LoadBookmark setting as it was, so the next initView fetches again.
		 */
		private void saveBookmark(String result){
			if(result.isEmpty()){	
			}else{
				String[] temp=result.split(",");
				for(int i=temp.length-1;i>=0;i--)
		    	{
					if(temp[i].indexOf("|")>0){
			    		String id = temp[i].split("\\|")[0];
			    		String name = temp[i].split("\\|")[1];
						if(!db.checkBookmark(context,id))
							db.addBookmark(context,id, name);
					}
		    	}
				
				wx.saveSetting(context, "LoadBookmark", "");
			}
			
	    	initBookmark();
		}
			/**
			 * Runs every second while page 2 is visible, so the existing adapter is kept and only
			 * its list and count are replaced; a new adapter is created only on first use.
			 */
			private void initDownload() {
				final ListView lv = (ListView) parentView.findViewById(R.id.my_download);
		        List<Map<String, ?>> list = db.getDownload(context);
				if(lv.getAdapter()!=null){
					LoaderAdapter adapter = (LoaderAdapter) lv.getAdapter();
					adapter.list=list;
					adapter.mCount=list.size();
					adapter.notifyDataSetChanged();
				}else{
		        lv.setAdapter(new LoaderAdapter(context,lv,list,R.layout.layout_download));
				}
		        lv.setOnTouchListener(new View.OnTouchListener(){
		        	@Override
		        	public boolean onTouch(View v, MotionEvent event){
		        		// Records the down point and returns false, so the list still scrolls and
		        		// handles clicks itself.
		        		if(event.getAction()==MotionEvent.ACTION_DOWN){
		        			touchx = event.getX();
		        			touchy = event.getY();
		        		}
		        	    return false;
		        	}
		        });

		        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		            	TextView id = (TextView)arg1.findViewById(R.id.my_downloadid);
		            	TextView name = (TextView)arg1.findViewById(R.id.my_downloadname);
		            	String itemid = (String) id.getText();
		            	String itemname = (String) name.getText();

						// Stops the refresh ticks before leaving for ItemActivity; onResume starts
						// a new timer on return.
						if (timer != null) {
							timer.cancel();
							timer = null;
						}

		            	Intent intent = new Intent(context,ItemActivity.class);
		            	intent.putExtra("itemid", itemid);
		            	intent.putExtra("itemname", itemname);
		            	intent.putExtra("fromactivity", "download");
		            	startActivity(intent);
		            }
		        });
			}
		    /**
		     * Same pattern as the download page, with queue rows and the ids of the queue layout.
		     */
		    private void initQueue() {
				final ListView lv = (ListView) parentView.findViewById(R.id.my_queue);
		        List<Map<String, ?>> list = db.getQueue(context);
				if(lv.getAdapter()!=null){
		        	LoaderAdapter adapter = (LoaderAdapter) lv.getAdapter();
		        	adapter.list=list;
		        	adapter.mCount=list.size();
		        	adapter.notifyDataSetChanged();
		        }else{
		        lv.setAdapter(new LoaderAdapter(context,lv,list,R.layout.layout_queue));
		        }
			    lv.setOnTouchListener(new View.OnTouchListener(){
			        @Override
			        public boolean onTouch(View v, MotionEvent event){
			    		if(event.getAction()==MotionEvent.ACTION_DOWN){
			    			touchx = event.getX();
			    			touchy = event.getY();
			    		}
			    	    return false;
			        }
			    });

		        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		            	TextView id = (TextView)arg1.findViewById(R.id.my_queueid);
		            	TextView name = (TextView)arg1.findViewById(R.id.my_queuename);
		            	TextView ch = (TextView)arg1.findViewById(R.id.my_queuech);
		            	String itemid = (String) id.getText();
		            	String itemname = (String) name.getText();
		            	String chaptername = (String) ch.getText();

						if (timer != null) {
							timer.cancel();
							timer = null;
						}

						Intent intent = new Intent(context,ItemActivity.class);
		            	intent.putExtra("itemid", itemid);
		            	intent.putExtra("itemname", itemname);
		            	intent.putExtra("fromactivity", "queue");
		            	startActivity(intent);
		            }
		        });
		    }

			/**
			 * Same pattern again for the history page; its rows also carry a chapter and a page.
			 */
			private void initHistory() {
				final ListView lv = (ListView) parentView.findViewById(R.id.my_history);
		        List<Map<String, ?>> list = db.getHistory(context);
				if(lv.getAdapter()!=null){
					LoaderAdapter adapter = (LoaderAdapter) lv.getAdapter();
					adapter.list=list;
					adapter.mCount=list.size();
					adapter.notifyDataSetChanged();
				}else{
					lv.setAdapter(new LoaderAdapter(context,lv,list,R.layout.layout_history));
				}
		        lv.setOnTouchListener(new View.OnTouchListener(){
		        	@Override
		        	public boolean onTouch(View v, MotionEvent event){
		        		if(event.getAction()==MotionEvent.ACTION_DOWN){
		        			touchx = event.getX();
		        			touchy = event.getY();
		        		}
		        	    return false;
		        	}
		        });

		        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		            	TextView id = (TextView) arg1.findViewById(R.id.my_historyid);
		            	TextView name = (TextView) arg1.findViewById(R.id.my_historyname);
		            	TextView ch = (TextView) arg1.findViewById(R.id.my_historych);
		            	TextView page = (TextView) arg1.findViewById(R.id.my_historypage);
		            	String itemid = (String) id.getText();
		            	String itemname = (String) name.getText();
		            	String chapterid = (String) ch.getText();
						String page2 = (String) page.getText();
						// Strips the brackets that getView puts around the chapter text.
						if(chapterid.startsWith("[") && chapterid.endsWith("]")){
							chapterid = chapterid.substring(1,chapterid.length()-1);
						}

						if (timer != null) {
							timer.cancel();
							timer = null;
						}

						Intent intent = new Intent(context,ItemActivity.class);
		            	intent.putExtra("itemid", itemid);
		            	intent.putExtra("itemname", itemname);
		            	intent.putExtra("fromactivity", "history");
		            	startActivity(intent);
		            }
		        });
		    }
		    /**
		     * Fetches update data off the main thread and hands it to reloadBookmark through code
		     * 4.
		     */
		    private void updateBookmark(){
		    	new Thread(){
		    		public void run(){
				    	Message m = new Message();
				    	m.what=4;
				    	m.obj = getComiCh();
				    	handler.sendMessage(m);
		    		}
		    	}.start();	
		    }
		    /**
		     * The first call with no update data starts a single fetch, and firstload keeps later
		     * calls from starting more. With update data the order is new-chapter bookmarks, then
		     * bookmarks absent from the data, then already-current ones; for "12=35|40=8" and
		     * bookmarks 12 "A-34", 40 "B-8" and 7 "C" the result is 12, 7, 40.
		     */
		    private void initBookmark() {
		    	if(newch.isEmpty() && firstload){
		    		firstload=false;
		    		updateBookmark();
		    	}
				ListView lv = (ListView) parentView.findViewById(R.id.my_bookmark);

				List<Map<String, ?>> olist = db.getBookmark(context);
				List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
				Log.i("comic", "olist:" + olist.toString());
				if(!newch.isEmpty()){
					String[] temp = this.newch.split("\\|");
					String temp2 = "";
					for(int i=0;i<temp.length;i++){
						if(temp[i].indexOf("=")<0) continue;
						String id = temp[i].split("=")[0];
						String ch = temp[i].split("=")[1];
						if(ch.indexOf(",")>0) ch = ch.split(",")[0];
						for(int j=0;j<olist.size();j++){
							Map<String, ?> map = olist.get(j);
							String bmid = map.get("itemid").toString();
							if(bmid.equals(id)){
								String bmch = map.get("itemname").toString();
								bmch = (bmch.indexOf("-")>0? bmch.substring(bmch.lastIndexOf("-")+1) : "");
								if(bmch.equals(ch)){//already update
									temp2+="|"+id;
								}else{
									list.add(map);//new ch
								}
							}
						}
					}
					temp2+="|";
					for(int i=0;i<olist.size();i++){
						Map<String, ?> map = olist.get(i);
						String id = map.get("itemid").toString();
						//no new update
						if(("|"+newch).indexOf("|"+id+"=")<0 && temp2.indexOf("|"+id+"|")<0) list.add(map);
					}
					for(int i=0;i<olist.size();i++){
						Map<String, ?> map = olist.get(i);
						String id = map.get("itemid").toString();
						if(temp2.indexOf("|"+id+"|")>=0) list.add(map);//already update
					}
				}
				else{
					// Without update data, each bookmark is ordered by getNewCH: a non-empty
					// result goes to the front, everything else keeps db order.
					for(int i=0;i<olist.size();i++){
						Map<String, ?> map = olist.get(i);
						String id = map.get("itemid").toString();
						String name = map.get("itemname").toString();
						String newch = getNewCH(id,name);
						if(!newch.isEmpty() && newch!=null) list.add(0, map); else list.add(map);
					}
				}
				if(lv.getAdapter()!=null) {
					Log.i("comic", "bookmark reload");
		        	LoaderAdapter adapter = (LoaderAdapter) lv.getAdapter();
		        	adapter.list=list;
		        	adapter.mCount=list.size();
		        	adapter.notifyDataSetChanged();
				}else{
		        lv.setAdapter(new LoaderAdapter(context,lv,list,R.layout.layout_bookmark));
				}
		        lv.setOnTouchListener(new View.OnTouchListener(){
		        	@Override
		        	public boolean onTouch(View v, MotionEvent event){
		        		if(event.getAction()==MotionEvent.ACTION_DOWN){
		        			touchx = event.getX();
		        			touchy = event.getY();
		        		}
		        	    return false;
		        	}
		        });

		        // Passes the texts of the bound row views, so "itemupdate" carries whatever the
		        // date line shows, either the last visit or the new chapter.
		        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}

		            	TextView id = (TextView)arg1.findViewById(R.id.my_bookmarkid);
		            	TextView name = (TextView)arg1.findViewById(R.id.my_bookmarkname);
		            	TextView chapter = (TextView)arg1.findViewById(R.id.my_bookmarkdate);
		            	Intent intent = new Intent(context,ItemActivity.class);
		            	intent.putExtra("itemid", id.getText());
		            	intent.putExtra("itemname", name.getText());
		            	intent.putExtra("itemupdate", chapter.getText());
		            	intent.putExtra("fromactivity", "bookmark");
		            	startActivity(intent);
		            }
		        });
		    }
			/**
			 * Tab width is screenWidth / count minus the 4dp margins on both sides; at 1080 px,
			 * density 3 and four menus that gives 270 - 24 = 246 px. More than five menus switch
			 * to wrap_content.
			 */
			private void initTabs() {
				ActionBar abar = ((AppCompatActivity)getActivity()).getSupportActionBar();
	      		if(abar==null) return;
	      		abar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		        LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.my_tabs); 
		        int tw = screenWidth/menus.length - (int)(8 * density);
		        if(menus.length>5) tw=ViewGroup.LayoutParams.WRAP_CONTENT;
		        for(int i=0;i<menus.length;i++) {
		        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tw,ViewGroup.LayoutParams.WRAP_CONTENT);
		            params.leftMargin = (int)(4 * this.density);
		            params.rightMargin = (int) (4 * this.density);
		
		        	TextView tv = new TextView(context);
		            tv.setPadding(5, 5, 5, 5);
		        	tv.setTextAppearance(context,R.style.TabStyle);
		            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		            tv.setBackgroundResource(R.drawable.tabbg);
		            tv.setTextColor(getResources().getColorStateList(R.color.tabcolor));
		            tv.setText(menus[i].split(" ")[1]);
		            // The tag holds the page index that the click listener reads back.
		            tv.setTag(i);
		            if(currentpage==i) tv.setSelected(true);
		            tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Selects exactly one tab, scrolls smoothly to its page only while
							// smoothscroll is true, then forces smoothscroll to true, so the
							// scroll listener does not treat this move as a landing.
							int selected = (Integer) v.getTag();
							currentpage = selected;
							LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.my_tabs); 
							for(int i=0;i<menus.length;i++){
					        	TextView tv = (TextView) ll.getChildAt(i);
					        	if(currentpage==i) tv.setSelected(true);
					        	else tv.setSelected(false);
							}
							if(smoothscroll) hs.smoothScrollTo(scrollWidth*currentpage, 0);

							handler.sendEmptyMessage(6);
							smoothscroll=true;
				            imgLoader.reset();
						}
					});
		            ll.addView(tv,params);
		    	}
			}
			private void getSort(String sort){}
			/**
			 * One adapter class serves all four lists; RID picks the row layout and how each row
			 * is bound. getItem and getItemId both return the position, and rows come from list
			 * through the index.
			 */
			public class LoaderAdapter extends BaseAdapter {
				private Context mContext;
				private int RID;
		        List<Map<String, ?>> list;
		        private ListView listView;
		        private int mCount;// 元素数量

		        /**
		         * The list must not be null, since its size seeds mCount here.
		         */
		        public LoaderAdapter(Context context, ListView listView,List<Map<String, ?>> list,int rid) {
		            this.mContext = context;
		            this.list = list;
		            this.RID=rid;
		            this.listView=listView;
		            mCount = list.size();
		        }

		        public void setFlagBusy(boolean flagBusy) {
		            this.mBusy = flagBusy;
		        }

				private boolean mBusy = false;

		        @Override
		        public int getCount() {
		        	return mCount;
		        }

		        @Override
		        public Object getItem(int arg0) {
		            return arg0;
		        }

		        @Override
		        public long getItemId(int arg0) {
		            return arg0;
		        }

		        /**
		         * New rows are inflated and given a ViewHolder for their layout, while recycled
		         * rows reuse the holder in their tag. Binding happens only for positions inside
		         * list, and every row ends by showing the default cover before the cached or
		         * downloaded image.
		         */
		        public View getView(final int position, View convertView, ViewGroup parent) {
		            ViewHolder viewHolder;
		            View view = convertView;
		            if (convertView == null) {
		            	if(RID== R.layout.layout_bookmark){
			            	 view = LayoutInflater.from(mContext).inflate(RID,null);
			            	 viewHolder = new ViewHolder();
							 viewHolder.itemid = (TextView) view.findViewById(R.id.my_bookmarkid);
			                 viewHolder.itemname = (TextView) view.findViewById(R.id.my_bookmarkname);
							 viewHolder.date = (TextView) view.findViewById(R.id.my_bookmarkdate);
							 viewHolder.bt = (Button) view.findViewById(R.id.my_bookmarkdel);
							 viewHolder.img = (ImageView) view.findViewById(R.id.img);
			            	 view.setTag(viewHolder);
		            	}
		            	else viewHolder = null;

		            	if(RID== R.layout.layout_history){
			            	 view = LayoutInflater.from(mContext).inflate(RID,null);
			            	 viewHolder = new ViewHolder();
							 viewHolder.itemid = (TextView) view.findViewById(R.id.my_historyid);
							 viewHolder.itemname = (TextView) view.findViewById(R.id.my_historyname);
							 viewHolder.date = (TextView) view.findViewById(R.id.my_historydate);
							 viewHolder.chapterid = (TextView) view.findViewById(R.id.my_historych);
							 viewHolder.img = (ImageView) view.findViewById(R.id.img);
							 viewHolder.bt = (Button) view.findViewById(R.id.my_historybt);
							 viewHolder.page = (TextView) view.findViewById(R.id.my_historypage);
			            	 view.setTag(viewHolder);
		            	}

		            	if(RID== R.layout.layout_queue){
			            	 view = LayoutInflater.from(mContext).inflate(RID,null);
			            	 viewHolder = new ViewHolder();
							 viewHolder.itemid = (TextView) view.findViewById(R.id.my_queueid);
							 viewHolder.itemname = (TextView) view.findViewById(R.id.my_queuename);
							 viewHolder.date = (TextView) view.findViewById(R.id.my_queuedate);
							 viewHolder.chapterid = (TextView) view.findViewById(R.id.my_queuech);
							 viewHolder.img = (ImageView) view.findViewById(R.id.img);
							 viewHolder.page = (TextView) view.findViewById(R.id.my_queuepage);
							 viewHolder.bt = (Button) view.findViewById(R.id.my_queuedel);
			            	 view.setTag(viewHolder);
		            	}

		            	if(RID== R.layout.layout_download){
			            	 view = LayoutInflater.from(mContext).inflate(RID,null);
			            	 viewHolder = new ViewHolder();
							 viewHolder.itemid = (TextView) view.findViewById(R.id.my_downloadid);
							 viewHolder.itemname = (TextView) view.findViewById(R.id.my_downloadname);
							 viewHolder.date = (TextView) view.findViewById(R.id.my_downloaddate);
							 viewHolder.chapterid = (TextView) view.findViewById(R.id.my_downloadch);
							 viewHolder.img = (ImageView) view.findViewById(R.id.img);
							 viewHolder.page = (TextView) view.findViewById(R.id.my_downloadpage);
			            	 view.setTag(viewHolder);
		            	}
		            }else{
		                 viewHolder = (ViewHolder) convertView.getTag();
		            }
		            if(position<list.size()){
			            final String id = list.get(position).get("itemid").toString();
			            String date = list.get(position).get("date").toString();
						String url = wx.baseUrl+"/pics"+MyFragment.this.url0+id+MyFragment.this.urle;
						// Covers are cached under the app cache directory by item id; if a file at
						// that path under external storage exists, that file is used instead.
						String path = context.getCacheDir() + "/pics/" + id + ".jpe";

						// Stored dates are yyyy-MM-dd; if parsing fails, the stored text is shown
						// unchanged.
						if(!dateformat.isEmpty()) {
							SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd");
							SimpleDateFormat shownFormat = new SimpleDateFormat(dateformat);
							try {date = shownFormat.format(storedFormat.parse(date));}catch(Exception e){}
						}
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							File file = new File(Environment.getExternalStorageDirectory(), path);
							if (file.exists()) path=file.getAbsolutePath();
						}

						if(RID== R.layout.layout_bookmark){
							Drawable image = null;
							File f = new File(path);
							if(f.exists()){
								image=Drawable.createFromPath(path);
								viewHolder.img.setImageDrawable(image);
							}
							String name = list.get(position).get("itemname").toString();
							String newch = getNewCH(id,name);
							viewHolder.itemid.setText(id);
							viewHolder.itemname.setText(name);
							if(newch.isEmpty()) {
								viewHolder.date.setText(getResources().getText(R.string.lastvisit) + date);
								viewHolder.date.setTextColor(Color.GRAY);
							}
							else {
								viewHolder.date.setText(getResources().getText(R.string.updateto) + newch);
								viewHolder.date.setTextColor(Color.RED);
							}
							// Tagging the image with its URL lets the loader callback find this
							// row later, or miss it once the row has been recycled for another
							// item.
							viewHolder.img.setTag(url);
							viewHolder.bt.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									delBookmark(id);
								}
							});
						}
			    	    if(RID== R.layout.layout_history){
			    	    	Drawable image = null;
							File f = new File(path);
							if(f.exists()){
								image=Drawable.createFromPath(path);
								viewHolder.img.setImageDrawable(image);
							}
			    	    	viewHolder.itemid.setText(id);
			    	    	final String name = list.get(position).get("itemname").toString();
			    	    	final String ch = list.get(position).get("ch").toString();
			    	    	final String page = list.get(position).containsKey("page")? list.get(position).get("page").toString()  : "";
			    	    	viewHolder.page.setText("");
			    	    	viewHolder.itemname.setText(name);
			    	    	if(!ch.isEmpty()) {
								// ch must be a decimal integer here; 8000 or more shows the chfan
								// label in brackets instead of the number.
								if (!ch.isEmpty() && Integer.parseInt(ch)>=8000) {
									viewHolder.chapterid.setText("[" + chfan + "]");
								} else
									viewHolder.chapterid.setText("[" + ch + "]");
								viewHolder.bt.setVisibility(View.VISIBLE);
								// With the manga-app values and page "5", the button reads the
								// resume text followed by " Page 5".
								if(!page.isEmpty()) viewHolder.bt.setText(context.getResources().getText(R.string.resume)+" "+pageprefix+page+pagesufix);
								else viewHolder.bt.setText(R.string.resume);
							}
			    	    	else {
			    	    		viewHolder.chapterid.setText("");
								viewHolder.bt.setVisibility(View.INVISIBLE);
			    	    	}
							viewHolder.img.setTag(url);
							viewHolder.date.setText(date);

							viewHolder.bt.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context,ContentActivity.class);
									intent.putExtra("itemid", id);
									intent.putExtra("itemname", name);
									intent.putExtra("chapterid", ch);
									intent.putExtra("chaptername", "");
									intent.putExtra("page", page);
									intent.putExtra("fromactivity", "history");
									startActivity(intent);
								}
							});
						}
			    	    if(RID== R.layout.layout_download){
							Drawable image = null;
							File f = new File(path);
							if(f.exists()){
								image=Drawable.createFromPath(path);
								viewHolder.img.setImageDrawable(image);
							}
							viewHolder.itemid.setText(id);
							String name = list.get(position).get("itemname").toString();
			    	    	String p = list.get(position).get("page").toString();
			    	    	if(!p.isEmpty()){
								// A page text containing '/' after its first character gets the
								// highlight color; any other text is light gray.
								if(p.indexOf("/")>0) viewHolder.page.setTextColor(getResources().getColor(R.color.color_chselect));
								else
									viewHolder.page.setTextColor(Color.LTGRAY);
								viewHolder.page.setText(p);
							}
							else viewHolder.page.setText("");
							viewHolder.itemname.setText(name);
							viewHolder.img.setTag(url);
							viewHolder.date.setText(date);
			    	    }
			    	    if(RID== R.layout.layout_queue){
							Drawable image = null;
							File f = new File(path);
							if(f.exists()){
								image=Drawable.createFromPath(path);
								viewHolder.img.setImageDrawable(image);
							}
							viewHolder.itemid.setText(id);
							final String name = list.get(position).get("itemname").toString();
			    	    	final String ch = list.get(position).get("ch").toString();
			    	    	final String p = list.get(position).containsKey("page")? list.get(position).get("page").toString() : "";
			    	    	if(!p.isEmpty()){
			    	    		if(p.indexOf("/")>0) viewHolder.page.setTextColor(getResources().getColor(R.color.color_chselect));
			    	    		else viewHolder.page.setTextColor(Color.LTGRAY);
			    	    		viewHolder.page.setText(p);
			    	    	}
			    	    	else viewHolder.page.setText("");
							viewHolder.itemname.setText(name);
			    	    	if(!ch.isEmpty()) {viewHolder.chapterid.setText("[" + ch + "]");}
							viewHolder.img.setTag(url);
							viewHolder.date.setText(date);
							viewHolder.bt.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The row is not redrawn here; the next timer tick redraws the
									// queue page within a second while it is visible.
									db.removeQueue(context,id,ch);
								}
							});
						}
			    	    //视图显示图片
						viewHolder.img.setImageResource(R.drawable.cover);
						// A non-null drawable from wx.loadImageFile is shown at once; otherwise
						// ImgLoader fetches the URL into the path and calls back later.
						Drawable bd =wx.loadImageFile(path);
						if(bd!=null){
							viewHolder.img.setImageDrawable(bd);
						}else{
						imgLoader.loadDrawable(url, path, position, new ImgLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable bd, String imageurl, String imagepath) {
								// Looks the image up by URL tag instead of keeping a reference, so
								// an image that arrives late only lands on a row still showing
								// that item.
								ImageView cover = (ImageView) listView.findViewWithTag(imageurl);
								if (cover != null && bd!=null) cover.setImageDrawable(bd);
							}
						});}
		            }
		                    
		            return view;
		        }
		
		}

		/**
		 * Holds the views of one row so that recycled rows skip findViewById; fields the chosen
		 * layout does not fill stay null, for example download rows never set bt.
		 */
		public static class ViewHolder {
			public Button bt;
			public TextView chapterid;
			public TextView chaptername;
			public TextView date;
			public ImageView img;
			public TextView itemid;
			public TextView itemname;
			public TextView page;
			public TextView status;
		}

}
