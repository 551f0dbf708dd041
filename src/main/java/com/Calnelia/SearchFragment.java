/*
 * Shows a search box over two grids: an empty query shows a keyword grid, and any other text shows
 * a grid of matching items. Typing runs a prefix search (type 1) and submitting runs a keyword
 * search (type 2). Each load runs on a new thread and posts its text to handler with a request
 * number, so only the newest reply is drawn. Results are '|'-separated records of comma fields
 * drawn by Adapter, which takes covers from the cache file or from ImgLoader. ImgLoader is paused
 * while the grid scrolls and limited to the visible rows. Tapping a row in either grid opens
 * ItemActivity with that row's id and name.
 */
package com.Calnelia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

@SuppressLint("NewApi")
public class SearchFragment extends Fragment {
	View parentView;
	Context context;
	GridView gridView;
	GridView keywordView;
	int screenWidth;
	int screenHeight;
	float density;
	int viewheight;
	/**
	 * Current query text; empty while the keyword grid is shown. loadUrl reads it on the worker
	 * thread when the request runs.
	 */
	String key = "";
	/**
	 * First and past-last visible positions, passed to imgLoader.setLimit from onScroll.
	 */
	int startPosition = 0;
	int stopPosition = 11;
	SearchView searchView;
	int downloading;
	float touchx;
	float touchy;
	/**
	 * True while the result grid is in use; onCreateView uses it to reload results instead of
	 * keywords when the view is rebuilt.
	 */
	boolean searched = false;
	/**
	 * When true, both keyword and search URLs point at the temp variants.
	 */
	boolean temp = false;
	int currentpage;
	int currentcat;
	ImgLoader imgLoader = new ImgLoader();
	/**
	 * what 0 carries keyword text; what 1 and 2 carry result text and keep the request type for
	 * loadView. arg1 is the request's number: only the reply to the latest request is shown.
	 */
	int request = 0;
	Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		// request is raised on the UI thread and compared here on the UI thread: typing "a"
    		// then "ab" yields numbers 1 and 2, so a late reply 1 is dropped.
    		if(msg.arg1 != request) return;
    		if(msg.what == 0) loadViewKeywords((String)msg.obj);
    		if(msg.what == 1 || msg.what == 2) loadView(msg.what, (String)msg.obj);
    	}
    };
    /**
     * Path parts for the keyword page and cover image URLs; onCreateView replaces them when
     * wx.isMangaApp holds.
     */
    String urli = "/i/";
    String urlm = "";
	String url0 = "/0/";
	String urle = "s.jpg";
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	parentView = inflater.inflate(R.layout.fragment_search, container, false);
		context = parentView.getContext();
		
		searchView = (SearchView)parentView.findViewById(R.id.search_view);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
		// The grids must be found before initViews and initSearch use them, and the URL parts set
		// before the first load thread starts.
		gridView = (GridView) parentView.findViewById(R.id.search_result);
    	keywordView = (GridView) parentView.findViewById(R.id.keyword_result);
    	if(wx.isMangaApp(context)){
    		urli = "/m/";
    	    url0 = "/1/";
    	    urle = ".jpe";
    		urlm = "m";
    	}
    	initActionBar();
    	initViews();
        initSearch();
        if(searched) loadThread(1);
    	else loadKeyThread();
        return parentView;
    }
    
    private void initActionBar(){
    	// Expects the activity's action bar to already carry a custom view holding actionbar_title
    	// and actionbar_bt.
    	final android.support.v7.app.ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
    	if(actionBar == null) return;
		actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        View customView = actionBar.getCustomView();
        ((TextView)customView.findViewById(R.id.actionbar_title)).setText(R.string.tab2);
        ((Button)customView.findViewById(R.id.actionbar_bt)).setVisibility(View.INVISIBLE);
    }
    
	public void initSearch() {
		searchView = (SearchView) parentView.findViewById(R.id.search_view);
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		// Change and submit share the same branching, differing only in load type; returning false
		// leaves SearchView's default handling in place.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				if(!query.isEmpty()){
					key = query;
					searched = true;
					gridView.setVisibility(View.VISIBLE);
					keywordView.setVisibility(View.GONE);
					loadThread(2);
				}
				else {
        			key = "";
        			searched = false;
    				gridView.setVisibility(View.GONE);
    				keywordView.setVisibility(View.VISIBLE);
    				loadKeyThread();
				}
				return false;
			}
			public boolean onQueryTextChange(String query) {
        		if(!query.isEmpty()){
        			key = query;
        			searched = true;
            		gridView.setVisibility(View.VISIBLE);
            		keywordView.setVisibility(View.GONE);
            		loadThread(1);
            	}
        		else {
        			key = "";
        			searched = false;
    				gridView.setVisibility(View.GONE);
    				keywordView.setVisibility(View.VISIBLE);
    				loadKeyThread();
        		}
        		return false;
			}
		});
	}
	
	// Restyles the SearchView internals through reflection
	private void initSearchView() {
        try {  
        	SearchView search = searchView;
        	Class argClass = search.getClass();
        	// mSearchHintIcon
            Field ownField = argClass.getDeclaredField("mSearchHintIcon");
            ownField.setAccessible(true);
            View mView = (View) ownField.get(search);
            mView.setVisibility(View.GONE);
            
        	// mSearchPlate
            ownField = argClass.getDeclaredField("mSearchPlate");
            ownField.setAccessible(true);
            mView = (View) ownField.get(search);
            mView.setBackground(getResources().getDrawable(R.drawable.roundwhite));
            
            // mQueryTextView
            ownField = argClass.getDeclaredField("mQueryTextView");
            ownField.setAccessible(true);
            Object mQueryTextView = ownField.get(search);
            // Climbs three superclasses from the query text view's class to reach the class that
            // declares mCursorDrawableRes.
            Class mTextViewClass = mQueryTextView.getClass().getSuperclass().getSuperclass().getSuperclass();
            
            // mCursorDrawableRes
            ownField = mTextViewClass.getDeclaredField("mCursorDrawableRes");
            ownField.setAccessible(true);
        } catch (Exception e) {  
            e.printStackTrace();  
        } 
	}
	
	private void initViews(){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT);
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setVerticalSpacing(1);
		gridView.setCacheColorHint(0);
		gridView.setCacheColorHint(0xFFFFFFFF);
		params.setMargins(5, 5, 5, 5);
		gridView.setLayoutParams(params);
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			Intent intent=new Intent(parentView.getContext(), ItemActivity.class);
    			TextView tv = (TextView) view.findViewById(R.id.itemid);
    			// Rows whose layout lacks the itemid or name view, such as footer views, are
    			// ignored.
    			if(tv == null) return;
    			tv = ((TextView)view.findViewById(R.id.name));
    			if(tv == null) return;
    			String itemid = ((TextView)view.findViewById(R.id.itemid)).getText().toString();
    			String itemname = ((TextView)view.findViewById(R.id.name)).getText().toString();
    			if(itemid==null || itemname==null) return;
    			// A row with an empty id or name does not open anything.
    			if(!itemid.isEmpty() && !itemname.isEmpty()){
	    			intent.putExtra("itemid", itemid);
	            	intent.putExtra("itemname", itemname);
	            	intent.putExtra("fromactivity","search");
	            	startActivity(intent);
    			}
            }
    	});
    	gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
        	@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
        		// Image loading is locked during touch scrolling and flinging and unlocked at
        		// rest, so covers load only when the grid stops.
        		switch (scrollState) {  
                case OnScrollListener.SCROLL_STATE_FLING:  
                	imgLoader.lock();
                    break;  
                case OnScrollListener.SCROLL_STATE_IDLE:
                	imgLoader.unlock(); 
                	break;  
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                	imgLoader.lock();
                    break;  
            } 
			}
        	
        	@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        		// With first visible 6 and 9 visible, the limit becomes 6 to 15.
        		startPosition = firstVisibleItem;
        		stopPosition = firstVisibleItem + visibleItemCount;  
                imgLoader.setLimit(startPosition, stopPosition);  
			}
        });
    	
    	keywordView = (GridView) parentView.findViewById(R.id.keyword_result);
    	LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT);
    	keywordView.setNumColumns(3);
    	keywordView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    	keywordView.setVerticalSpacing(1);
    	keywordView.setCacheColorHint(0);
    	keywordView.setCacheColorHint(0xFFFFFFFF);
		params1.setMargins(5, 5, 5, 5);
		keywordView.setLayoutParams(params);
		keywordView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		Intent intent=new Intent(parentView.getContext(), ItemActivity.class);
        		String keywordid = (String) ((TextView)view.findViewById(R.id.keywordid)).getText();
        		String keywordname = (String)((TextView)view.findViewById(R.id.keywordname)).getText();
        		if(!keywordid.isEmpty() && !keywordname.isEmpty()){
                	intent.putExtra("itemid",keywordid);
                	intent.putExtra("itemname", keywordname);
                	intent.putExtra("fromactivity","search");
                	startActivity(intent);
        		}
        	}
        });
	}
	
	public void loadKeyThread(){
		// The number is taken on the UI thread before the thread starts, so each load gets a
		// distinct number.
		final int number = ++request;
		Runnable rb = new Runnable(){
			public void run() {
				try {
					Thread.sleep(10);
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = number;
					msg.obj = loadKeyUrl();
					handler.sendMessage(msg);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		};
		new Thread(rb).start();
	}
	
	public void loadThread(final int type){
		final int number = ++request;
		Runnable rb = new Runnable(){
			public void run() {
				try {
					Thread.sleep(10);
					Message msg = new Message();
					msg.what = type;
					msg.arg1 = number;
					msg.obj = loadUrl(type);
					handler.sendMessage(msg);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		};
		new Thread(rb).start();
	}
	
	/**
	 * If wx.checkFileHour(file, 2) holds, the page is fetched and saved to the cache file;
	 * otherwise wx.gethtml(url, file) supplies it.
	 */
	private String loadKeyUrl() {
    	String url = wx.baseUrl + urli + "keyword.html";
		if(temp) url = wx.baseUrl + "/temp/keyword.html";
		String file = context.getCacheDir()+"/keyword.html";
		String ret = "";
		if(wx.checkFileHour(file, 2)){
			ret = wx.geturl(url).trim();
			// Keeps the text between the first and second '>': "x>a,b>c" becomes "a,b". A '>' at
			// index 0 leaves ret unchanged.
			if(ret.indexOf(">")>0) ret = ret.split(">")[1];
			if(!ret.isEmpty()) wx.saveHtml(file, ret);
		}
		else ret = wx.gethtml(url,file);
		return ret;
    }
	
	private String loadUrl(int type) {//1:onQueryTextChange,2:onQueryTextSubmit
    	String query = key;
    	if(type==2) wx.hideKeyboard(context);
		try {
			// Percent-encodes the key's gb2312 bytes; if that charset is unsupported, the raw key
			// is sent.
			query = URLEncoder.encode(key,"gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(); 
		}
		String url;
		// Type 1 queries with start=, any other type with key=@; both ask for at most 90 records.
		if(type==1) url = wx.baseUrl + "/data/"+urlm+"js.aspx?count=90&start=" + query;
		else url = wx.baseUrl + "/data/"+urlm+"js.aspx?count=90&key=@" + query;
		if(temp) url +="&temp=1";
		String ret = wx.geturl(url).trim();
		// Drops one trailing '|' separator and trims again before the text is split into records.
		if(ret.endsWith("|")) ret = ret.substring(0, ret.length() - 1).trim();
    	return ret;
    }
	
	private void loadViewKeywords(String result){
        gridView.setVisibility(View.GONE);
        keywordView.setVisibility(View.VISIBLE);
        String[] ssarray = result.split(",");//IdChapter
        // Clearing the adapter first makes the grid drop the old keyword rows before the new
        // adapter is set.
        keywordView.setAdapter(null);
        KeywordAdapter adapter = new KeywordAdapter(parentView.getContext(),keywordView,ssarray);
        keywordView.setAdapter(adapter); 
	}
	
	private void loadView(int type, String result){
		// An empty submit shows a toast 80 dp below the top (160 px at density 2) and reopens the
		// search field; an empty prefix search just hides the keyword grid.
		if (result == "" || result.isEmpty()){
			if(type==2){
				Toast ts = Toast.makeText(parentView.getContext(), R.string.search_notfound, Toast.LENGTH_LONG);  
				ts.setGravity(Gravity.TOP|Gravity.CENTER, 0, (int) (80*density));
				ts.show();
				searchView.setIconified(false);
			}
			else keywordView.setVisibility(View.GONE);
        	return;
        }
        gridView.setVisibility(View.VISIBLE);
		// The bar is escaped because split takes a regular expression.
		String[] ss = result.split("\\|");
		Adapter adapter = new Adapter(parentView.getContext(),gridView,ss);
		gridView.setAdapter(adapter);
		searched = true;
	}
	
    /**
     * Shared by both adapters; KeywordAdapter fills only name and itemid.
     */
    public static class ViewHolder {
        public TextView name;
        public TextView ch;
    	public TextView lastupdate;
        public TextView itemid;
        public ImageView img;
    }
    
    public class Adapter extends BaseAdapter {
        private Context mContext;
        private GridView gridview;
        private boolean mBusy = false;  
        private String[] itemArray;
        private int mCount;
        
        public Adapter(Context c,GridView g,String[] itemList){
            mContext = c;
            itemArray = itemList;
            gridview = g;
            mCount = itemList.length;
        }
        
        public void setFlagBusy(boolean busy) {
            this.mBusy = busy;
        }
        
        public int getCount() {
            return mCount;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	// Recycled FooterView instances carry no holder, so they are replaced by a freshly
        	// inflated row.
        	if (convertView == null || (convertView != null && convertView.getClass() == FooterView.class)) {
    			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item, null);
    			ViewHolder holder = new ViewHolder();
    			holder.name = (TextView)convertView.findViewById(R.id.name);
    			holder.ch = (TextView)convertView.findViewById(R.id.ch);
    			holder.lastupdate = (TextView)convertView.findViewById(R.id.lastupdate);
    			holder.img = (ImageView)convertView.findViewById(R.id.img);
    			holder.itemid = (TextView)convertView.findViewById(R.id.itemid);
    			convertView.setTag(holder);
    		}
        	ViewHolder holder = (ViewHolder) convertView.getTag();

			// Fields used: 0 id, 4 name, 5 last update, 6 and 7 joined into ch. A record with
			// fewer than 8 fields leaves the row's views unchanged.
			String[] ss = itemArray[position % itemArray.length].split(",");
			String idItem = ss[0];
			if(ss.length>=8){
				holder.itemid.setText(ss[0]);
				holder.name.setText(ss[4]);
				holder.ch.setText(ss[6]+ss[7]);
				holder.lastupdate.setText(ss[5]);
				// The remote URL follows the app variant, while the cache file is always
				// cacheDir/pics/<id>.jpe.
				String u = wx.baseUrl+"/pics"+url0+idItem+urle;
				String file = parentView.getContext().getCacheDir()+"/pics/"+idItem+".jpe";
				// Tagging with the URL lets the callback find the view only if it still shows this
				// cover; once recycled for another row, the lookup finds nothing and the image is
				// dropped.
				holder.img.setTag(u);
				Drawable d = wx.loadImageFile(file);
				if (d!=null){
			    	holder.img.setImageDrawable(d);
			    }
			    else {
			    	imgLoader.loadDrawable(u, file, position, new ImgLoader.ImageCallback() {
			    		public void imageLoaded(Drawable imageDrawable, String url, String path) {
			    			ImageView imageView = (ImageView)gridview.findViewWithTag(url);  
			    			if (imageView != null) {
			    				imageView.setImageDrawable(imageDrawable);
						    }
			    		}
			    	});
			    }
			}
    		return convertView;
        }
    }

    public class KeywordAdapter extends BaseAdapter {
        private Context mContext;
        private GridView gridview;
        private boolean mBusy = false;  
        private String[] itemArray;
        private int mCount;
    	
        public KeywordAdapter(Context c,GridView g,String[] itemList){
            mContext = c;
            itemArray = itemList;
            gridview = g;
            mCount = itemList.length;
        }
        
        public void setFlagBusy(boolean busy) {
            this.mBusy = busy;
        }
        
        public int getCount() {
            return mCount;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	if (convertView == null) {
        		convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_keyword, null);
				ViewHolder holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.keywordname);
				holder.itemid = (TextView)convertView.findViewById(R.id.keywordid);
				convertView.setTag(holder);
			}
			
    		ViewHolder holder = (ViewHolder) convertView.getTag();
			// A record like "123_4 Some Name" gives itemid 123, chapter 4, and name "Some Name",
			// the text after the first token, trimmed.
			String[] ss = itemArray[position % itemArray.length].split(" ");
			if(ss.length>=2){
				String idChapter = ss[0];
				String itemid = idChapter.split("_")[0];
				String chapter = idChapter.split("_")[1];
				String keywordname = itemArray[position % itemArray.length].substring(idChapter.length()).trim();
				// Names containing "&#" are converted through wx.u2c before display.
				if(keywordname.indexOf("&#")>=0) keywordname = wx.u2c(keywordname);
				if(keywordname.length()>16) keywordname=keywordname.substring(0,16);
				// Names are cut to 16 characters, so the size runs from 20 dp (empty) down to 12
				// dp (16 characters); the 10 dp floor is never reached.
				int j = 20-keywordname.length()/2;
				if(j<10) j=10;
				holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, j);
				String[] cs ={"#ffcc00","#0066ff","#ff6600","#ff3366","#339900","#3366ee","#999900","#009999","#009933","#aaaaaa"};
				// Colour depends only on name length: a 13-character name takes index 3,
				// "#ff3366".
				int x = keywordname.length()%cs.length;
				holder.name.setTextColor(Color.parseColor(cs[x]));
				holder.itemid.setText(itemid);
				holder.name.setText(keywordname);
			}
    		return convertView;
        }
    }
}
