/*
 * Shows one scrolling page per menu entry side by side inside an HScroll: each page holds a
 * pull-down header above a three-column GridView of items, and a tab row mirrors the selected
 * page. Swipes, flings and tab taps snap the scroll position to page boundaries and keep
 * currentpage and the tab selection in step. Worker threads fetch or extend each page's
 * pipe-separated list text and post it to handler, which hands it to loadView to fill that page's
 * LoaderAdapter. Dragging the header down past a threshold forces a refetch, and dragging at the
 * bottom clicks the page's footer to append the next numbered page. currentpage, pagetexts and
 * pageindexs are shared by the tabs, touch code, fetch threads and adapters.
 */
package com.Calnelia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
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
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ListFragment extends Fragment
{
	Context context;
	View parentView;

	/**
	 * Holds one vertical container per menu entry, added in menu order, so child i is page i and
	 * sits at horizontal offset screenWidth * i.
	 */
	LinearLayout	layout;
	/**
	 * Non-null once the arrow has been turned during a pull, so moveHeader starts the rotation
	 * only once per pull and clears it when the header goes back above the release line.
	 */
	Animation		refreshAnim;
	HScroll			hs;

	/**
	 * Index of the page in view, read by nearly every method, including the fetch threads and tag
	 * lookups such as "header_" + currentpage.
	 */
	int		currentpage;
	/**
	 * Each entry is split on a space: the first token names the list in URLs and cache files, the
	 * second is the tab label, so every entry needs at least two tokens.
	 */
	String	menus[];
	/**
	 * pageindexs holds the last fetched page number per menu. startPosition and stopPosition bound
	 * the grid positions for which getView loads covers.
	 */
	int		pageindexs[], scrollWidth, startPosition = 0, stopPosition = 12;
	/**
	 * 0 keeps the menu's own list for the last tab. A negative value picks an alphabetical list
	 * and a positive value a "cat-" list in loadPage and appendPage.
	 */
	int		currentcat;

	/**
	 * -1 means no gesture start has been recorded yet.
	 */
	float	touchx = -1, touchy = -1, density;

	GestureDetector	gestureDetector = null;
	ImgLoader		imgLoader = new ImgLoader();

	/**
	 * Subfolders made by initDirs; "list" holds the cached list text and "pics" the cover files.
	 */
	String	dirs[] = { "list", "pics", "info", "comic", "comics", "faces" };
	int		screenWidth, screenHeight, footerHeight = 0;
	int		showingcat = 0;
	/**
	 * The last tab, whose list changes with currentcat.
	 */
	int		catViewIndex = 0;

	/**
	 * smoothscroll is false while a page snap is in flight, letting onScrollChanged pick the tab
	 * once it lands. footerloading keeps moveFooter from clicking the footer again, and
	 * scrollingtop blocks item clicks during a pull.
	 */
	boolean		smoothscroll = true, temp = false, footerloading = false, scrollingtop = false, scrollingbottom = false;
	/**
	 * itemcancel is reset to false on each grid touch, and item clicks go ahead only while it is
	 * false.
	 */
	boolean		scrolling = false, itemcancel = false;
	/**
	 * Current list text per page; an empty string means nothing is loaded, which makes loadPage
	 * fetch.
	 */
	String[]	pagetexts;
	String		ver;

	// message codes: 1 load, 3 append, 4 reload, 10 move header, 11 scroll header back, 50 scroll to page
	Handler		handler = new Handler() {
		// The handler uses the looper of the thread that builds the fragment, so the worker
		// threads reach the views only through these messages.
		public void handleMessage( Message msg )
		{
			// Codes 1, 3 and 4 all carry list text, and arg1 the page it was fetched for. Only 4
			// also eases the header back.
			if ( msg.what <= 4 )
			{
				loadView( (String)msg.obj, msg.arg1 );
				if ( msg.what == 4 )
					Scrolling();
			}
			// 11 is the repeating step of Scrolling, which eases the header back toward its hidden
			// margin.
			if ( msg.what == 11 )
			{
				Scrolling();
			}
			if ( msg.what == 10 )
			{
				// obj carries a vertical drag distance in pixels.
				moveHeader( (Integer)msg.obj );
			}
			if ( msg.what == 50 )
			{
				// Sent by HsScrollPage(-1) with the page under the scroll offset at that moment.
				HsScrollPage( (Integer)msg.obj );
			}
		}
	};

	public void onCreate( Bundle savedInstanceState )
	{
		Log.i( "comic", "main" );
		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// The view lookups below all search this inflated tree, so it must be set before any init
		// method runs.
		parentView = inflater.inflate( R.layout.fragment_list, container, false );
		context = parentView.getContext();
		hs = (HScroll)parentView.findViewById( R.id.list_scroll );
		layout = (LinearLayout)parentView.findViewById( R.id.list_layout );

		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
		menus = getResources().getStringArray( R.array.mainmenu );
		// One slot per menu; every page starts at list page 1 with no text.
		pageindexs = new int[menus.length];
		pagetexts = new String[menus.length];
		catViewIndex = menus.length - 1;

		for ( int i = 0 ; i < menus.length ; i++ )
		{
			pagetexts[i] = "";
			pageindexs[i] = 1;
		}
		// The db call runs only while the ClearHistory setting is empty; saving "1" afterwards
		// limits it to the first run.
		String clearhistory = wx.getSetting( context, "ClearHistory" );
		if ( clearhistory.isEmpty() )
		{
			db.clearHistory( context );
			wx.saveSetting( context, "ClearHistory", "1" );
		}
		// Switches the URL pieces, cover suffix, title length and date format that loadPage,
		// appendPage and getView use; onResume repeats the switch.
		if ( wx.isMangaApp( context ) )
		{
			urli = "/m/";
			url0 = "/1/";
			urle = ".jpe";
			titlelen = 20;
			dateformat = "MMM dd,yyyy";
		}

		Log.i( "comic", "mainpage:" + currentpage );
		( (MainFragmentActivity)getActivity() ).checkVersion( false );

		// initViews must run before initData, which looks up each grid by tag, and before
		// initScroll, whose snapping assumes the pages exist.
		initActionBar();
		initDirs();
		initTabs();
		initViews();
		initScroll();
		initData();

		return parentView;
	}

	/**
	 * reinitViews(false) refetches only pages with no text, then the scroller is moved to the
	 * selected tab.
	 */
	public void onResume()
	{
		if ( wx.isMangaApp( context ) )
		{
			urli = "/m/";
			url0 = "/1/";
			urle = ".jpe";
			dateformat = "MMM dd,yyyy";
			titlelen = 20;
		}
		reinitViews( false );
		scrollToSelectTab();
		super.onResume();
	}

	/**
	 * Hides the title and the custom bar's button and puts the app name in the custom view, which
	 * must already be set on the bar.
	 */
	private void initActionBar()
	{
		ActionBar actionBar = ( (AppCompatActivity)getActivity() ).getSupportActionBar();
		if ( actionBar == null )
			return;
		actionBar.setDisplayShowCustomEnabled( true );
		actionBar.setDisplayShowHomeEnabled( false );
		actionBar.setDisplayShowTitleEnabled( false );
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setHomeButtonEnabled( true );

		View custom = actionBar.getCustomView();
		TextView title = (TextView)custom.findViewById( R.id.actionbar_title );
		title.setText( getResources().getString( R.string.app_name ) + " \u3000" );
		Button bt = (Button)custom.findViewById( R.id.actionbar_bt );
		bt.setVisibility( View.INVISIBLE );
	}

	private void initScroll()
	{
		// Pages are exactly one screen wide, so page n starts at scroll offset n * scrollWidth.
		scrollWidth = getResources().getDisplayMetrics().widthPixels;

		gestureDetector = new GestureDetector( context, new HsGestureDetector() );
		hs.setScrollViewListener( new HScroll.HScrollViewListener() {

			public void onScrollChanged( HScroll who, int l, int t, int oldl, int oldt )
			{
				// Fires when a snap lands within 5 px of a page start. For example, a width of
				// 1080 and l = 2160 select page 2.
				if ( l % scrollWidth < 5 && smoothscroll == false )
				{
					currentpage = l / screenWidth;
					moveTab( currentpage );
					smoothscroll = true;
				}
			}
		} );
		hs.setOnTouchListener( new View.OnTouchListener() {
			public boolean onTouch( View v, MotionEvent event )
			{
				// The first event of a gesture records where the finger started, which decides the
				// snap direction on release.
				if ( touchx < 0 && touchy < 0 )
				{
					touchx = event.getX();
					touchy = event.getY();
				}

				// Flings are handled and snapped by HsGestureDetector.
				if ( gestureDetector.onTouchEvent( event ) )
					return true;

				if ( event.getAction() == MotionEvent.ACTION_UP )
				{
					// The finger moved left, toward the next page. Width 1000 and scrollX 2300
					// leave 300 > 200, so the scroller moves by 700 to page 3. At 2150 it moves by
					// -150 back to page 2.
					if ( event.getX() < touchx )
					{
						// freeslide
						if ( hs.getScrollX() % scrollWidth > scrollWidth / 5 )
						{
							smoothscroll = false;
							hs.smoothScrollBy( scrollWidth - hs.getScrollX() % scrollWidth, 0 );
						}
						else
						{
							// Unary minus applies before %, and Java keeps the dividend's sign, so
							// this is -(scrollX % width).
							hs.smoothScrollBy( -hs.getScrollX() % scrollWidth, 0 );
						}
					}
					else
					{
						// The finger moved right. Width 1000 and scrollX 2600 leave 400 > 200 to
						// the next boundary, so it goes back by 600 to 2000. At 2900 the gap is
						// 100, so it moves on to 3000.
						if ( scrollWidth - hs.getScrollX() % scrollWidth > scrollWidth / 5 )
						{
							smoothscroll = false;
							hs.smoothScrollBy( -hs.getScrollX() % scrollWidth, 0 );
						}
						else
						{
							hs.smoothScrollBy( scrollWidth - hs.getScrollX() % scrollWidth, 0 );
						}
					}

					touchx = -1;
					touchy = -1;

					return true;
				}
				// Other events return false so the scroller keeps handling the drag itself.
				return false;
			}
		} );
	}

	/**
	 * Selects tab p and makes it currentpage. If p matches no tab, only the selection is cleared.
	 * It ends with a reinitViews(false) fetch.
	 */
	public void moveTab( int p )
	{
		smoothscroll = false;
		LinearLayout list = (LinearLayout)parentView.findViewById( R.id.list_tabs );
		for ( int i = 0 ; list != null && i < list.getChildCount() ; i++ )
		{
			TextView tab = (TextView)list.getChildAt( i );
			if ( p == i )
			{
				tab.setSelected( true );
				currentpage = i;
			}
			else
			{
				tab.setSelected( false );
			}
		}
		reinitViews( false );
	}

	/**
	 * The last selected tab wins; if none is selected, currentpage is kept.
	 */
	public void scrollToSelectTab()
	{
		Log.i( "comic", "scrollToSelectTab" );
		LinearLayout list = (LinearLayout)parentView.findViewById( R.id.list_tabs );
		for ( int i = 0 ; i < list.getChildCount() ; i++ )
		{
			TextView tab = (TextView)list.getChildAt( i );
			if ( tab.isSelected() )
			{
				currentpage = i;
			}
		}
		hs.smoothScrollTo( screenWidth * currentpage, 0 );
	}

	/**
	 * -1 waits 300 ms for a running scroll, then posts code 50 with the page under the offset. A
	 * timer thread can't move views, so the jump goes through the handler.
	 */
	private void HsScrollPage( int num )
	{
		if ( hs == null )
			return;
		if ( num == -1 )
		{
			new Timer().schedule( new TimerTask() {

				public void run()
				{
					Message msg = new Message();
					msg.what = 50;
					msg.obj = hs.getScrollX() / scrollWidth;
					handler.sendMessage( msg );
				}
			}, 300 );
		}
		else
		{
			hs.scrollTo( screenWidth * num, 0 );
		}
	}

	/**
	 * Makes each subfolder with a .nomedia file in the cache dir, and also under the external
	 * storage root with the cache path appended when storage is mounted. Creation failures are
	 * only printed.
	 */
	private void initDirs()
	{
		File cacheDir = getActivity().getCacheDir();
		if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
		{
			File sdcard = Environment.getExternalStorageDirectory();
			for ( int i = 0 ; i < dirs.length ; i++ )
			{
				File temp = new File( sdcard, cacheDir.getAbsolutePath() + "/" + dirs[i] + "/" );
				if ( !temp.exists() )
					temp.mkdirs();
				File nomedia = new File( temp, "/.nomedia" );
				if ( !nomedia.exists() )
				{
					try
					{
						nomedia.createNewFile();
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
		}

		for ( int i = 0 ; i < dirs.length ; i++ )
		{
			File temp = new File( cacheDir, "/" + dirs[i] + "/" );
			if ( !temp.exists() )
				temp.mkdirs();
			File nomedia = new File( temp, "/.nomedia" );
			if ( !nomedia.exists() )
			{
				try
				{
					nomedia.createNewFile();
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * reload jumps to the category tab. Otherwise the scroller is only animated back to the
	 * current page.
	 */
	public void afterCat( boolean reload )
	{
		if ( reload )
		{
			currentpage = catViewIndex;
		}
		hs.smoothScrollTo( screenWidth * currentpage, 0 );
	}

	/**
	 * Toggles the left drawer of the activity's drawer_layout.
	 */
	public void showHideCat()
	{
		MainFragmentActivity parentActivity = (MainFragmentActivity)getActivity();
		DrawerLayout p = (DrawerLayout)parentActivity.findViewById( R.id.drawer_layout );
		if ( p.isDrawerOpen( Gravity.LEFT ) )
		{
			p.closeDrawers();
		}
		else
		{
			p.openDrawer( Gravity.LEFT );
		}
	}

	private void initTabs()
	{
		ActionBar actionBar = ( (AppCompatActivity)getActivity() ).getSupportActionBar();
		if ( actionBar == null )
			return;
		actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );

		LinearLayout list = (LinearLayout)parentView.findViewById( R.id.list_tabs );
		// For example, width 1080, 5 menus and density 3 give 216 - 18 = 198 px per tab. With more
		// than 5 tabs, wrap content keeps each label at its natural width.
		int tabwidth = screenWidth / menus.length - (int)( 6 * density );
		if ( menus.length > 5 )
			tabwidth = LinearLayout.LayoutParams.WRAP_CONTENT;
		for ( int i = 0 ; i < menus.length ; i++ )
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( tabwidth, LinearLayout.LayoutParams.WRAP_CONTENT );
			params.leftMargin = (int)( 2 * this.density );
			params.rightMargin = (int)( 2 * this.density );
			final TextView tv = new TextView( context );
			tv.setPadding( 2, 2, 2, 2 );
			tv.setTextAppearance( context, R.style.TabStyle );
			if ( wx.isMangaApp( context ) )
				tv.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 13 );
			tv.setGravity( Gravity.CENTER );
			tv.setBackgroundResource( R.drawable.tabbg );
			tv.setTextColor( getResources().getColorStateList( R.color.tabcolor ) );
			// The second token of the menu entry is the label.
			tv.setText( menus[i].split( " " )[1] );
			// The Integer tag is read back on click and matched by showCat's
			// findViewWithTag(catViewIndex).
			tv.setTag( i );

			if ( currentpage == i )
				tv.setSelected( true );

			tv.setOnClickListener( new View.OnClickListener() {
				public void onClick( View arg0 )
				{
					int index = (Integer)arg0.getTag();
					currentpage = index;
					Log.i( "comic", "tab click" + currentpage );
					LinearLayout list = (LinearLayout)parentView.findViewById( R.id.list_tabs );
					for ( int i = 0 ; i < menus.length ; i++ )
					{
						TextView temp = (TextView)list.getChildAt( i );
						if ( currentpage == i )
							temp.setSelected( true );
						else
							temp.setSelected( false );
					}

					// The new page's header is put back to its hidden margin so an unfinished pull
					// does not show.
					View headview = layout.findViewWithTag( "header_" + currentpage );
					if ( headview != null )
					{
						LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)headview.getLayoutParams();
						params1.topMargin = (int)( refreshTop * density );
						headview.setLayoutParams( params1 );
					}
					GridView gv = (GridView)layout.findViewWithTag( "gridview_" + currentpage );
					// An empty grid gets a fetch; reinitViews below also runs, returning no text
					// when the page is already cached.
					if ( gv.getChildCount() == 0 )
					{
						loadThread( false );
					}
					hs.smoothScrollTo( scrollWidth * currentpage, 0 );
					smoothscroll = true;
					imgLoader.reset();

					reinitViews( false );
				}
			} );
			list.addView( tv, params );
		}
	}

	/**
	 * Fetches off the main thread and posts code 4, so loadView fills the page and Scrolling eases
	 * its header back. updata true forces a network fetch.
	 */
	private void reinitViews( final boolean updata )
	{
		imgLoader.reset();
		Log.i( "comic", "reinitviews:" + updata );
		getActivity().setTitle( R.string.app_name );

		// The page is taken once, here: a tab change while the fetch runs does not move its list.
		final int page = currentpage;
		new Thread() {

			public void run()
			{
				String data = "";
				Message m = new Message();
				m.what = 4;
				m.arg1 = page;
				data = loadPage( updata, page );
				m.obj = data;
				handler.sendMessage( m );
			}
		}.start();

	}

	/**
	 * Each page is a screen-wide column of a header above its grid. Both are tagged with the page
	 * index so later code can find them.
	 */
	private void initViews()
	{
		currentpage = 0;
		for ( int i = 0 ; i < menus.length ; i++ )
		{
			LinearLayout container = new LinearLayout( context );
			container.setLayoutParams( new LinearLayout.LayoutParams( screenWidth, LinearLayout.LayoutParams.MATCH_PARENT ) );
			container.setTag( i );
			container.setOrientation( LinearLayout.VERTICAL );
			View layout1 = LayoutInflater.from( context ).inflate( R.layout.layout_header, null );
			// The header's height is -refreshTop * density and its top margin is the negative of
			// that, so it starts fully hidden above the grid. With density 2 the height is 200 and
			// the margin -200.
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, -(int)( refreshTop * density ) );
			params1.topMargin = (int)( refreshTop * density );
			layout1.setTag( "header_" + i );

			GridView grid = new GridView( context );
			grid.setTag( "gridview_" + i );
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
			// loadView pads item counts to this column count.
			grid.setNumColumns( 3 );
			grid.setOverScrollMode( View.OVER_SCROLL_NEVER );
			grid.setStretchMode( GridView.STRETCH_COLUMN_WIDTH );
			grid.setVerticalSpacing( 1 );
			grid.setCacheColorHint( 0x00000000 );
			grid.setFadingEdgeLength( 0 );
			grid.setLayoutParams( params2 );
			grid.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick( AdapterView<?> arg0, View arg1, int arg2, long arg3 )
				{
					// A release that ends a pull must not also open an item.
					if ( scrollingtop )
						return;
					if ( itemcancel == false )
					{
						Intent intent = new Intent( context, ItemActivity.class );
						// The extras come from the item's TextViews that getView filled.
						intent.putExtra( "itemid", ( (TextView)arg1.findViewById( R.id.itemid ) ).getText() );
						intent.putExtra( "itemname", ( (TextView)arg1.findViewById( R.id.name ) ).getText() );
						intent.putExtra( "itemupdate", ( (TextView)arg1.findViewById( R.id.lastupdate ) ).getText() );
						ListFragment.this.startActivity( intent );
					}
				}
			} );
			// Idle calls unlock; a touch scroll or fling calls lock. onScroll hands the range from
			// 3 before to 12 after the first visible item to imgLoader.
			final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
				public void onScrollStateChanged( AbsListView view, int scrollState )
				{
					switch ( scrollState )
					{
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						scrolling = false;
						imgLoader.unlock();
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						scrolling = true;
						imgLoader.lock();
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						scrolling = true;
						imgLoader.lock();
						break;
					}
				}

				public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
				{
					startPosition = firstVisibleItem - 3;
					stopPosition = firstVisibleItem + 12;
					imgLoader.setLimit( startPosition, stopPosition );
				}
			};
			// Kept in a final variable so ACTION_UP can put it back after ACTION_MOVE removes it
			// during a pull.
			grid.setOnScrollListener( scrollListener );
			grid.setOnTouchListener( new View.OnTouchListener() {
				public boolean onTouch( View v, MotionEvent event )
				{
					GridView view = (GridView)v;
					itemcancel = false;
					// Stays 0 for an empty grid or when the first visible child is flush with the
					// top, which arms the pull-down.
					int firstPos = 0;
					if ( view.getChildCount() > 0 )
						firstPos = view.getChildAt( 0 ).getTop();
					switch ( event.getAction() )
					{
					case MotionEvent.ACTION_UP:
					{
						// A header pulled below its hidden margin, or a last move that was
						// downward, flies on the page where the touch began.
						lastBY = 0;
						if ( scrollingbottom )
						{
							scrollingbottom = false;
							resetFooter();
						}
						if ( refreshMargin > refreshTop * density || refreshMove > -1 ) // already dragged down
						{
							flyHeader( lastpage );
						}
						scrollingtop = false;
						view.setOnScrollListener( scrollListener );
						break;
					}
					case MotionEvent.ACTION_DOWN:
					{
						// Pull tracking is armed only at the top. Footer tracking is armed only
						// when the last item is visible and ends inside the grid.
						lastpage = currentpage;
						touchx = event.getX();
						touchy = event.getY();
						if ( firstPos == 0 )
						{
							refreshMove = -1;
							scrollingtop = true;
							lastY = (int)event.getRawY();
						}
						if ( view != null && view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1 )
						{
							if ( view.getChildAt( view.getChildCount() - 1 ).getBottom() <= view.getHeight() )
							{
								footerMove = -1;
								scrollingbottom = true;
								lastBY = (int)event.getRawY();
							}
						}
						break;
					}
					case MotionEvent.ACTION_MOVE:
					{
						lastpage = currentpage;
						// refreshMove is the step since the last event. footerMove is measured
						// from the ACTION_DOWN point, since lastBY only changes on down and up.
						refreshMove = (int)event.getRawY() - lastY;
						footerMove = (int)event.getRawY() - lastBY;

						lastY = (int)event.getRawY();
						// While at the top and moving down or still, the header follows the
						// finger. The scroll listener is removed so the grid's scroll state is not
						// tracked during the pull.
						if ( firstPos == 0 && refreshMove > -1 )
						{
							scrollingtop = true;
							view.setOnScrollListener( null );
							moveHeader( refreshMove );

							break;
						}

						// An upward move while the header still shows shrinks it, and returning
						// false leaves the event to the grid.
						if ( refreshMove < 0 && refreshMargin > refreshTop * density )
						{
							moveHeader( (int)( refreshMove * density ) );
							return false;
						}

						if ( scrollingbottom )
						{
							moveFooter( footerMove );
						}
						break;
					}
					}

					return false;
				}
			} );

			container.addView( layout1, params1 );
			container.addView( grid );
			layout.addView( container );
		}
	}

	/**
	 * Fills every page from its cached list file, with the trailing pipe removed. A file with no
	 * pipe leaves the page empty, to be fetched later.
	 */
	private void initData()
	{

		for ( int i = 0 ; i < menus.length ; i++ )
		{
			String menuID = menus[i].split( " " )[0];
			final GridView grid = (GridView)layout.findViewWithTag( "gridview_" + i );
			String fileName = getActivity().getCacheDir() + "/list/" + menuID + ".html";
			File file = new File( fileName );
			String text = wx.getfile( fileName ).trim();
			if ( text.endsWith( "|" ) )
				text = text.substring( 0, text.length() - 1 );
			if ( !text.isEmpty() && text.indexOf( "|" ) >= 0 )
			{
				pagetexts[i] = text;
				String[] lists = text.split( "\\|" );
				grid.setAdapter( new LoaderAdapter( context, grid, lists ) );
			}
		}
	}

	// refresh layout show
	private void moveHeader( int y )
	{
		// A drag cancels any pending ease-back step so the two don't fight.
		handler.removeMessages( 11 );
		Log.i( "comic", "moveHeader:" + y );
		View layout1 = layout.findViewWithTag( "header_" + currentpage );
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout1.getLayoutParams();
		// The header moves 40% of the finger distance; from -200, a move of 100 gives -160.
		y = params.topMargin + (int)( y * 0.4f );
		float top = -10;
		// Once the margin is -10 or higher, further drags leave it unchanged.
		if ( params.topMargin >= top )
		{
			return;
		}

		// The header is never pushed above its hidden position.
		if ( y < (int)( refreshTop * density ) )
		{
			y = (int)( refreshTop * density );
		}
		refreshMargin = y;
		params.topMargin = refreshMargin;
		currentTop = refreshMargin;
		layout1.setLayoutParams( params );
		TextView text = (TextView)layout1.findViewById( R.id.refresh_text );
		ImageView img = (ImageView)layout1.findViewById( R.id.refresh_img );
		ProgressBar bar = (ProgressBar)layout1.findViewById( R.id.refresh_pb );
		bar.setVisibility( View.INVISIBLE );
		img.setVisibility( View.VISIBLE );
		// Past -40 * density (-80 at density 2), the text asks for release and the arrow flips
		// once.
		if ( params.topMargin > (int)( -40 * density ) )
		{
			text.setText( R.string.refresh_release );
			if ( refreshAnim == null )
			{
				refreshAnim = new RotateAnimation( 0, 180, img.getWidth() / 2, img.getHeight() / 2 );
				refreshAnim.setFillAfter( true );
				refreshAnim.setDuration( 200 );
				img.startAnimation( refreshAnim );
			}
		}
		else
		{
			if ( refreshAnim != null )
			{
				refreshAnim = null;
				img.clearAnimation();
			}
			text.setText( R.string.refresh_down );
		}
	}

	/**
	 * Adds a third of the distance from the down point to the footer's bottom margin. Reaching
	 * footerBottom clicks the footer once, guarded by footerloading. The margin is capped at three
	 * times footerBottom, 180 px with the default.
	 */
	private void moveFooter( int y )
	{
		if ( y < 0 )
			y = -y;
		Log.i( "comic", "moveFooter:" + y );
		FooterView footerView = (FooterView)layout.findViewWithTag( "footer_" + currentpage );
		if ( footerView != null )
		{
			LinearLayout lay = (LinearLayout)footerView.getChildAt( 0 );
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)lay.getLayoutParams();
			y = params.bottomMargin + y / 3;
			if ( y >= footerBottom && !footerloading )
			{
				footerView.callOnClick();
			}
			params.bottomMargin = ( y < footerBottom * 3 ) ? y : footerBottom * 3;
			lay.setLayoutParams( params );
		}
	}

	/**
	 * Lets the footer drop back to its resting margin after the finger lifts.
	 */
	private void resetFooter()
	{
		Log.i( "comic", "resetFooter" );
		FooterView footerView = (FooterView)layout.findViewWithTag( "footer_" + currentpage );
		if ( footerView != null )
		{
			LinearLayout lay = (LinearLayout)footerView.getChildAt( 0 );
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)lay.getLayoutParams();
			params.bottomMargin = 0;
			lay.setLayoutParams( params );
		}
	}

	/**
	 * Past the release line, the header shows the loader and reinitViews(true) refetches
	 * currentpage. Otherwise it eases back.
	 */
	private void flyHeader( int lastpage )
	{
		Log.i( "comic", "flyFooter:" + lastpage );
		View layout1 = layout.findViewWithTag( "header_" + lastpage );
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout1.getLayoutParams();
		TextView text = (TextView)layout1.findViewById( R.id.refresh_text );
		ImageView img = (ImageView)layout1.findViewById( R.id.refresh_img );
		ProgressBar bar = (ProgressBar)layout1.findViewById( R.id.refresh_pb );
		if ( params.topMargin > (int)( -40 * density ) )
		{
			refreshMargin = params.topMargin;
			img.clearAnimation();
			if ( refreshAnim != null )
			{
				refreshAnim = null;
			}
			img.setVisibility( View.GONE );
			bar.setVisibility( View.VISIBLE );
			text.setText( R.string.loading );

			reinitViews( true );
		}
		else
		{
			Scrolling();
		}
	}

	/**
	 * Each step removes two thirds of the distance to the hidden margin and reposts code 11 after
	 * 1 ms. With density 2 and margin -50 the steps are -150, -183, -194, -198 and -199, then it
	 * snaps to -200.
	 */
	public void Scrolling()
	{
		View layout1 = layout.findViewWithTag( "header_" + currentpage );
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout1.getLayoutParams();
		int i = params.topMargin;
		int pos = (int)( refreshTop * density );
		Log.i( "comic", "Scrolling i:" + i + " pos:" + pos );
		boolean move = false;
		if ( i > pos + 1 )
		{
			move = true;
			i = i - ( i - (int)( refreshTop * density ) ) * 2 / 3;
		}
		else
		{
			i = pos;
		}
		refreshMargin = i;
		params.topMargin = i;
		currentTop = refreshMargin;
		layout1.setLayoutParams( params );

		if ( move )
		{
			handler.sendEmptyMessageDelayed( 11, 1 );
		}
	}

	/**
	 * Waits 100 ms, then posts code 1 with loadPage's result for the page current at the call. An
	 * interrupt sends nothing.
	 */
	public void loadThread( final boolean updata )
	{
		final int page = currentpage;
		new Thread() {

			public void run()
			{
				try
				{
					Thread.sleep( 100 );
					Message m = new Message();
					m.what = 1;
					m.arg1 = page;
					m.obj = loadPage( updata, page );
					handler.sendMessage( m );
				}
				catch ( InterruptedException e )
				{
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Posts code 3 with the joined list from appendPage for the page current at the call.
	 */
	public void appendThread()
	{
		final int page = currentpage;
		new Thread() {

			public void run()
			{
				try
				{
					Thread.sleep( 100 );
					Message m = new Message();
					m.what = 3;
					m.arg1 = page;
					m.obj = appendPage( page );
					handler.sendMessage( m );
				}
				catch ( InterruptedException e )
				{
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Uses the same list name rules as loadPage. For example, currentcat -1 takes substring(0, 1)
	 * and gives "azc-a", while -27 gives "azc-0-9".
	 */
	private String appendPage( int page )
	{
		String text = "";
		String listpage = menus[page].split( " " )[0];
		if ( page == catViewIndex && currentcat != 0 )
		{
			if ( currentcat < 0 )
			{
				String base = "azc";
				if ( wx.isMangaApp( context ) )
					base = "azm";
				if ( currentcat == -27 )
					listpage = base + "-0-9";
				else
					listpage = base + "-"
						+ "abcdefghijklmnopqrstuvwxyz###0123456789#".substring( -currentcat - 1, -currentcat );
			}
			else
				listpage = "cat-" + currentcat;
		}
		// The counter is raised before the fetch and stays raised. Past 10 the result is empty,
		// and loadView then resets the footer.
		pageindexs[page]++;
		if ( pageindexs[page] > 10 )
			return "";
		// With urli "/i/", list "azc-a" and page 2, the URL is wx.baseUrl followed by
		// "/i/azc-a-2.html".
		String url = wx.baseUrl + urli + listpage + "-" + pageindexs[page] + ".html";
		text = wx.geturl( url ).trim();
		if ( text.indexOf( "<title>404" ) > 0 )
			text = "";

		// Old and new items are joined by one pipe with trailing pipes cut, so no empty item
		// appears. The whole list is stored and returned, and an empty fetch returns the old list
		// unchanged.
		if ( pagetexts[page].trim().endsWith( "|" ) )
			pagetexts[page] = pagetexts[page].trim().substring( 0, pagetexts[page].trim().length() - 1 );
		if ( !pagetexts[page].trim().isEmpty() )
		{
			text = pagetexts[page].trim() + "|" + text.trim();
		}
		if ( text.endsWith( "|" ) )
			text = text.substring( 0, text.length() - 1 );
		pagetexts[page] = text.trim();
		return text;
	}

	/**
	 * Fetches only when updata is set or the page has no text. A fetch with a pipe is saved to the
	 * cache file, resets the page counter to 1 and replaces pagetexts. No fetch, or a failed one,
	 * returns an empty string, which loadView treats as nothing new.
	 */
	private String loadPage( boolean updata, int page )
	{
		String text = "";
		String listpage = menus[page].split( " " )[0];
		if ( page == catViewIndex && currentcat != 0 )
		{
			if ( currentcat < 0 )
			{
				String base = "azc";
				if ( wx.isMangaApp( context ) )
					base = "azm";
				if ( currentcat == -27 )
					listpage = base + "-0-9";
				else
					listpage = base + "-"
						+ "abcdefghijklmnopqrstuvwxyz###0123456789#".substring( -currentcat - 1, -currentcat );
			}
			else
				listpage = "cat-" + currentcat;
		}
		String fileName = context.getCacheDir() + "/list/" + listpage + ".html";
		String url = wx.baseUrl + urli + listpage + "-1.html";
		if ( temp )
			url = wx.baseUrl + "/temp/" + listpage + "-1.html";

		Log.i( "comic", "reload page:" + url + " " + updata );

		boolean reload = false;
		if ( updata )
			reload = true;
		else
		{
			if ( pagetexts[page].isEmpty() )
				reload = true;
		}
		if ( reload )
		{
			text = wx.geturl( url ).trim();

			Log.i( "comic", "text:" + text );
			if ( !text.isEmpty() && text.indexOf( "|" ) >= 0 )
			{
				wx.saveHtml( fileName, text );
				pageindexs[page] = 1;
				pagetexts[page] = text;
			}
			else
			{
				return "";
			}
		}
		return text;
	}

	private void loadView( String m, int page )
	{
		Log.i( "comic", "loadView:" + m );
		// An empty result also ends a footer load: footerloading is cleared and the page's footer
		// gets status 0.
		if ( m == null || m.isEmpty() )
		{
			// nothing came, so a footer that asked for more stops loading
			footerloading = false;
			FooterView footer = (FooterView)layout.findViewWithTag( "footer_" + page );
			if ( footer != null )
				footer.setStatus( 0 );
			return;
		}
		GridView grid = (GridView)layout.findViewWithTag( "gridview_" + page );
		if ( m.endsWith( "|" ) )
			m = m.substring( 0, m.length() - 1 );
		String[] values = m.split( "\\|" );
		// Seven items in three columns leave 1 over, so items 0 and 1 are repeated to make 9. The
		// modulo lets a single item fill both missing slots.
		if ( values.length > 0 && values.length % grid.getNumColumns() > 0 )
		{
			// pad the last row by repeating items from the start
			int num = grid.getNumColumns() - values.length % grid.getNumColumns();
			for ( int i = 0 ; i < num ; i++ )
				m = m + "|" + values[i % values.length];
			values = m.split( "\\|" );
		}
		if ( grid.getAdapter() != null )
		{
			LoaderAdapter adapter = (LoaderAdapter)grid.getAdapter();
			adapter.itemArray = values;
			// One slot beyond the items is kept for the footer.
			adapter.mCount = values.length + 1;
			adapter.notifyDataSetChanged();
			Log.i( "comic", "reload" );
		}
		else
		{
			grid.setAdapter( new LoaderAdapter( context, grid, values ) );
			Log.i( "comic", "reload new" );
		}
		footerloading = false;
	}

	/**
	 * The tapped view's tag becomes currentcat and its text the last tab's label. The category
	 * page is then refetched, selected, scrolled to its top and brought into view, and the drawer
	 * is toggled.
	 */
	public void showCat( TextView tv )
	{
		int index = Integer.parseInt( tv.getTag().toString() );
		TextView tabGenre = (TextView)( (LinearLayout)parentView.findViewById( R.id.list_tabs ) )
			.findViewWithTag( catViewIndex );
		tabGenre.setText( tv.getText() );

		currentcat = index;
		currentpage = catViewIndex;
		reinitViews( true );
		moveTab( catViewIndex );
		GridView gv = (GridView)hs.findViewWithTag( "gridview_" + catViewIndex );
		gv.smoothScrollToPosition( 0 );
		HsScrollPage( catViewIndex );
		showHideCat();
		smoothscroll = true;
	}

	/**
	 * A fling to the right snaps back to the start of the current page. One to the left moves on
	 * to the next page boundary.
	 */
	class HsGestureDetector extends GestureDetector.SimpleOnGestureListener
	{ //继承手势检测类 

		@Override
		public boolean onFling( MotionEvent event1, MotionEvent event2, float velocityX, float velocityY )
		{
			if ( touchx < event2.getX() )
			{
				smoothscroll = false;
				hs.smoothScrollBy( -hs.getScrollX() % screenWidth, 0 );
			}
			else
			{
				smoothscroll = false;
				hs.smoothScrollBy( scrollWidth - hs.getScrollX() % screenWidth, 0 );
			}
			touchx = -1;
			touchy = -1;
			return true;
		}
	}

	/**
	 * Caches an item's subviews on its view tag so recycled views skip the lookups.
	 */
	public static class ViewHolder
	{
		public TextView		name;
		public TextView		ch;
		public TextView		lastupdate;
		public TextView		itemid;
		public ImageView	img;
	}

	/**
	 * lastY is the raw y of the previous move and lastBY the raw y at the down. footerBottom is
	 * the footer pull threshold in pixels.
	 */
	int		lastY, lastBY, footerMove = 0, footerBottom = 60;
	/**
	 * refreshTop is multiplied by density to give the hidden header margin. refreshMargin and
	 * currentTop hold the header's latest margin, and lastpage the page a touch began on.
	 */
	int		refreshMove = 0, refreshTop = -100, currentTop = 0, refreshMargin = 0, lastpage;
	/**
	 * Defaults, replaced by the alternate set in onCreateView and onResume. An empty dateformat
	 * shows dates as stored.
	 */
	String	urli = "/i/", url0 = "/0/", urle = ".jpg", dateformat = "";
	int		titlelen = 12;

	/**
	 * Serves one cell per item plus a trailing footer cell, so mCount is always the item count
	 * plus one. loadView swaps itemArray and mCount in place.
	 */
	public class LoaderAdapter extends BaseAdapter
	{
		private boolean		mBusy = false;
		private Context		mContext;
		private int			mCount;
		private String[]	itemArray;

		private GridView	gridview;

		public LoaderAdapter( Context context, GridView gv, String[] infos )
		{
			mContext = context;
			itemArray = infos;
			gridview = gv;
			mCount = infos.length + 1;
		}

		public void setFlagBusy( boolean flag )
		{
			this.mBusy = flag;
		}

		public int getCount()
		{
			return mCount;
		}

		public Object getItem( int position )
		{
			return position;
		}

		public long getItemId( int position )
		{
			return position;
		}

		public View getView( final int position, View convertView, ViewGroup parent )
		{
			final ViewHolder holder;
			// The last position is always the footer, rebuilt each time and tagged with its
			// grid's page so moveFooter and resetFooter can find it. loadView clears
			// footerloading when data arrives.
			if ( position >= mCount - 1 )
			{
				final FooterView footer = new FooterView( ListFragment.this.context );
				footer.setTag( gridview.getTag().toString().replace( "gridview", "footer" ) );
				footer.setLayoutParams( new AbsListView.LayoutParams( screenWidth, AbsListView.LayoutParams.WRAP_CONTENT ) );
				footer.setOnClickListener( new View.OnClickListener() {
					public void onClick( View view )
					{
						footerloading = true;
						footer.setStatus( 2 );
						appendThread();
					}
				} );
				return footer;
			}

			// A recycled footer can't be used as an item, so the item layout is inflated again.
			if ( convertView == null || convertView.getClass() == FooterView.class )
			{
				convertView = LayoutInflater.from( mContext ).inflate( R.layout.layout_item, null );
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById( R.id.name );
				holder.ch = (TextView)convertView.findViewById( R.id.ch );
				holder.lastupdate = (TextView)convertView.findViewById( R.id.lastupdate );
				holder.img = (ImageView)convertView.findViewById( R.id.img );
				holder.itemid = (TextView)convertView.findViewById( R.id.itemid );

				convertView.setTag( holder );
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			// Centres the cover load window on this position, replacing the range set by onScroll.
			startPosition = position - 9;
			stopPosition = position + 9;
			String text = itemArray[position % itemArray.length];
			// Items are comma-separated with id at 0, name at 4, chapter parts at 6 and 7 and date
			// at 9. With 9 or fewer fields the view is returned as it was.
			String[] itemSplit = text.split( "," );
			String itemid = itemSplit[0];
			if ( itemSplit.length > 9 )
			{
				String itemname = itemSplit[4];
				String lastupdatetext = itemSplit[9];
				if ( !dateformat.isEmpty() )
				{
					// A date that fails to parse is shown as stored.
					SimpleDateFormat storedFormat = new SimpleDateFormat( "yy-MM-dd" );// 小写的mm表示的是分钟 
					SimpleDateFormat shownFormat = new SimpleDateFormat( dateformat );
					try
					{
						Date d1 = storedFormat.parse( lastupdatetext );
						lastupdatetext = shownFormat.format( d1 );
					}
					catch ( Exception e )
					{
					}
				}
				if ( itemname.indexOf( "&#" ) >= 0 )
				{
					itemname = wx.u2c( itemname );
				}
				// Names are cut to titlelen characters, 12 by default and 20 in the alternate set.
				if ( itemname.length() > titlelen )
					itemname = itemname.substring( 0, titlelen );
				holder.itemid.setText( itemSplit[0] );
				holder.name.setText( itemname );
				holder.ch.setText( "1-" + itemSplit[6] + itemSplit[7] );
				holder.lastupdate.setText( lastupdatetext );
				// With defaults, id "123" gives wx.baseUrl followed by "/pics/0/123.jpg", cached
				// as "pics/123m.jpe" in the cache dir.
				String imgurl = wx.baseUrl + "/pics" + url0 + itemid + urle;
				String picFile = getActivity().getCacheDir() + "/pics/" + itemid + "m.jpe";
				// While the header is partly open, covers are left as they are.
				if ( currentTop > (int)( refreshTop * density ) && currentTop < 0 )
				{
					Log.i( "comic", "no load" );
				}
				else if ( position >= startPosition && position <= stopPosition )
				{
					holder.img.setImageResource( R.drawable.cover );
					Drawable cacheImg = wx.loadImageFile( picFile );
					// The URL tag lets the callback find this ImageView. If the view was recycled
					// for another URL, the lookup fails and the image is dropped.
					holder.img.setTag( imgurl );
					if ( cacheImg != null )
						holder.img.setImageDrawable( cacheImg );
					else
					{
						imgLoader.loadDrawable( imgurl, picFile, position, new ImgLoader.ImageCallback() {
							public void imageLoaded( Drawable imageDrawable, String imageUrl, String listpage )
							{
								ImageView imageView = null;
								imageView = (ImageView)gridview.findViewWithTag( imageUrl );
								if ( imageView != null && imageDrawable != null )
								{
									imageView.setImageDrawable( imageDrawable );
								}
							}
						} );
					}
				}
			}
			return convertView;
		}
	}
}
