/*
 * Shows a two-page login and registration screen. Action bar tabs and a horizontal scroller with
 * one screen-wide page per tab are kept in step, each selecting the other. Text watchers check the
 * registration fields as the user types and leave any error text in regtv, which the register
 * button later treats as the gate. Network requests run on new threads through getAspx, and their
 * replies come back to the UI thread through handler, keyed by the same numeric mode. A successful
 * login or registration saves the raw reply as a setting and closes the activity.
 */
package com.Calnelia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class LoginRegActivity extends ActionBarActivity implements
		android.support.v7.app.ActionBar.TabListener {

	/**
	 * Index of the visible page, written by tab selection, moveTab and scroll tracking, and read
	 * by initTabs to choose the first tab.
	 */
	int currentpage=0;
	int tabcount=2;
	String autoreturn="1";
	GestureDetector gestureDetector=null;
	int screenWidth ;
	int screenHeight ;
	HScroll hs;
	float density;
	float touchx;
	float touchy;
	/**
	 * Set to the screen width in initScroll and used as the divisor in the scroll math, so it must
	 * be set before any scroll callback runs.
	 */
	int scrollWidth = 0;
	/**
	 * Appended to every request URL built in getAspx.
	 */
	String mangaSuffix="";
	EditText loginuseret,loginpasswordet;
	TextView logintv;
	Button loginbt;
	EditText reguseret,regpasswordet,regrepasswordet;
	ImageView reguserimg,regpasswordimg,regrepasswordimg;
	Button regbt;
	TextView regtv;
	/**
	 * Created on the UI thread, so replies posted from worker and timer threads are handled there:
	 * what 0 is login, 3 is the ID check, 1 is registration (matching the getAspx modes), and 5 is
	 * a page index for scrollPage.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == 0)
				loginResult((String) message.obj);
			if (message.what == 3)
				checkUserID((String) message.obj);
			if (message.what == 1)
				regResult((String) message.obj);
			if (message.what == 5)
				scrollPage((Integer) message.obj);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginreg);
		// screenWidth and scrollWidth both come from widthPixels, so they hold the same value, and
		// the scroll code mixes them.
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
		hs=(HScroll)findViewById(R.id.loginreg_scroll);
		// Overwrites the default and is null when the intent carries no such extra.
		autoreturn=getIntent().getStringExtra("AutoReturn");
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			Drawable bardraw = getResources().getDrawable(R.drawable.bluebar);
			actionBar.setBackgroundDrawable(bardraw);
			actionBar.setTitle(R.string.back);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setIcon(null);
			actionBar.setLogo(null);
		}
		if (wx.isMangaApp(this)) {
			mangaSuffix = "&m=1";
		}
		// initScroll runs before initTabs so that scrollWidth is set when a tab selection calls
		// onTabSelected.
		initScroll();
		initTabs();
		initView();
	}
	private void initView(){
		loginuseret=(EditText)findViewById(R.id.loginuseret);
		loginpasswordet=(EditText)findViewById(R.id.loginpasswordet);
		logintv=(TextView)findViewById(R.id.logintv);
		loginbt=(Button)findViewById(R.id.loginbt);
		loginpasswordet.setImeOptions(EditorInfo.IME_ACTION_DONE);
		loginuseret.setImeOptions(EditorInfo.IME_ACTION_GO);
		
		reguseret=(EditText)findViewById(R.id.reguseret);
		regpasswordet=(EditText)findViewById(R.id.regpasswordet);
		regrepasswordet=(EditText)findViewById(R.id.regrepasswordet);
		reguserimg=(ImageView)findViewById(R.id.reguserimg);
		regpasswordimg=(ImageView)findViewById(R.id.regpasswordimg);
		regrepasswordimg=(ImageView)findViewById(R.id.regrepasswordimg);
		regbt=(Button)findViewById(R.id.regbt);
		regtv=(TextView)findViewById(R.id.regtv);
		
		reguseret.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				// An ID must be 6 to 12 characters with none of the forbidden characters before
				// the server is asked about it; each valid edit starts its own request thread, and
				// checkUserID shows whichever reply arrives.
				final String text=reguseret.getText().toString();
				reguserimg.setImageResource(R.drawable.spacer);
				if (text.isEmpty()|| text.length()<6||text.length()>12){
					reguserimg.setImageResource(R.drawable.no);
					regtv.setText(R.string.errorid);
					return;
				}
				
				String[] forbidden={" ","/","|",",","\\","+",";"};
				for (int i=0;i<forbidden.length;i++){
					if (text.contains(forbidden[i])){
						reguserimg.setImageResource(R.drawable.no);
						regtv.setText(R.string.errorid);
						return;
					}
				}
				new Thread(){
					public void run(){
						Message m=new Message();
						m.what=3;
						m.obj=getAspx(3,text,"");
						handler.sendMessage(m);
					}
				}.start();
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		regpasswordet.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// A password of 6 to 12 characters clears regtv. A mismatch with the repeat field
				// is flagged only when that field is not empty, so "abcdef" against an empty
				// repeat shows no error.
				String rtext=regpasswordet.getText().toString();
				String tempt=regrepasswordet.getText().toString();
				
				regpasswordimg.setImageResource(R.drawable.spacer);
				regrepasswordimg.setImageResource(R.drawable.spacer);
				
				if (rtext.isEmpty()|| rtext.length()<6||rtext.length()>12){
					regpasswordimg.setImageResource(R.drawable.no);
					regtv.setText(R.string.errorpassword);
					return;
				}
				regpasswordimg.setImageResource(R.drawable.yes);
				regtv.setText("");
				if (rtext.equals(tempt)){
						regrepasswordimg.setImageResource(R.drawable.yes);
						return;
				}else
					if (!tempt.isEmpty())
						regtv.setText(R.string.errorrepassword);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		regrepasswordet.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// The repeat field is marked wrong whenever it is empty or differs from the
				// password, and it is marked right only when both match and are non-empty.
				String rtext=regpasswordet.getText().toString();
				String tempt=regrepasswordet.getText().toString();
				
				regrepasswordimg.setImageResource(R.drawable.spacer);
				if (tempt.isEmpty()|| !tempt.equals(rtext)){
					regrepasswordimg.setImageResource(R.drawable.no);
					regtv.setText(R.string.errorrepassword);
					return;
				}
				if (!rtext.isEmpty()){
					regtv.setText("");
					regrepasswordimg.setImageResource(R.drawable.yes);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		loginbt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				logintv.setText("");
				final String username=loginuseret.getText().toString();
				final String password=loginpasswordet.getText().toString();
				// An empty field stops here; otherwise the button stays disabled until a failed
				// loginResult enables it again.
				if (username.isEmpty() || password.isEmpty()){
					logintv.setText(R.string.erroridorpassword);
					return ;
				}
				loginbt.setEnabled(false);
				
				new Thread(){
					public void run(){
						Message m =new Message();
						m.what=0;
						m.obj=getAspx(0,username,password);
						handler.sendMessage(m);
					}
				}.start();
				
			}
		});
		regbt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Any message left in regtv by the field watchers blocks registration, so the
				// button relies on those watchers having cleared it.
				if (!regtv.getText().toString().isEmpty()) return ;
				regtv.setText("");
				final String username =reguseret.getText().toString();
				final String password=regpasswordet.getText().toString();
				final String password2=regrepasswordet.getText().toString();
				if (username.isEmpty()){
					regtv.setText(R.string.errorid);
					return ;
				}
				if (password.isEmpty()){
					regtv.setText(R.string.errorpassword);
					return ;
				}
				if (!password.equals(password2)){
					regtv.setText(R.string.errorrepassword);
					return ;
				}
				// Stays disabled until regResult reports a failure.
				regbt.setEnabled(false);
				new Thread(){
					public void run(){
						Message m=new Message();
						m.what=1;
						m.obj=getAspx(1,username,password);
						handler.sendMessage(m);
					}
				}.start();
			}
		});
	}
	/**
	 * UTF-8 is a charset every Java platform must support, so the wrapped exception is not
	 * expected in practice.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	// Mode 0:登录 3:检查帐号 1:注册
	private String getAspx(int Mode,String username ,String password){
		String url2="";
		String result="";
		if (Mode==0) {
			url2 = wx.baseUrl+ "/user/applogin.aspx?id=" + encodeParam(username) + mangaSuffix + "&r="+ Math.random();
			result = wx.geturl(url2, "Big5", "pw=" + encodeParam(password));
			Log.i("comic","login:"+result);
		}
		if (Mode==3){
			url2 = wx.baseUrl+ "/user/appcheckid.aspx?id=" + encodeParam(username) + mangaSuffix + "&r="+ Math.random();
			result = wx.geturl(url2);
			Log.i("comic","checkid:"+result);
		}
		if (Mode==1){
			url2 = wx.baseUrl+ "/user/appreg.aspx?site=4&id=" + encodeParam(username) + mangaSuffix + "&r="+ Math.random();
			result = wx.geturl(url2, "Big5", "pw=" + encodeParam(password));
			Log.i("comic","reg:"+result);
		}
		return result;
	}
	/**
	 * Any reply containing "|1" counts as a free ID; every other reply, including an empty one,
	 * shows the ID as taken.
	 */
	private void checkUserID(String data){
		if(data.contains("|1")) {
			reguserimg.setImageResource(R.drawable.yes);
			regtv.setText("");			
		}else{
			reguserimg.setImageResource(R.drawable.no);
			regtv.setText(R.string.idexist);
		}
	}
	/**
	 * A reply containing "|1|" is success: the whole reply is saved as "User", "LoadBookmark" is
	 * set to "1", and the activity closes. Any other reply is shown in red as it is.
	 */
	private void loginResult(String data){
		if(data.contains("|1|")) {
			logintv.setText(R.string.loginsuccess);
			logintv.setTextColor(Color.rgb(0, 160, 0));
			wx.saveSetting(this, "User", data);
			wx.saveSetting(this, "LoadBookmark", "1");
			finish();
		}else{
			logintv.setTextColor(Color.RED);
			logintv.setText(data);
			loginbt.setEnabled(true);
		}
	}
	/**
	 * Same test as loginResult, but it saves only "User" before closing.
	 */
	private void regResult(String data){
		if(data.contains("|1|")) {
			Log.i("comic","reg:::"+data);
			regtv.setText(R.string.regsuccess);			
			regtv.setTextColor(Color.rgb(0, 160, 0));
			wx.saveSetting(this, "User", data);
			finish();
			
		}else{
			regtv.setTextColor(Color.RED);
			regtv.setText(data);
			regbt.setEnabled(true);
		}
	}
	/**
	 * Out-of-range indexes are ignored; selecting the tab calls onTabSelected, which scrolls to
	 * the page.
	 */
	public void moveTab(int intpage){
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		if (intpage < 0||intpage>=actionBar.getTabCount()) {
			return;
		}
		ActionBar.Tab tab = actionBar.getTabAt(intpage);
		currentpage=intpage;
		tab.select();
	}

	/**
	 * With -1, a timer thread reads the page now on screen after 500 ms and posts it back as what
	 * 5, which calls this method again with that index. Example: scrollX 2160 with a width of 1080
	 * gives page 2, which scrolls to 2160 and selects tab 2.
	 */
	private void scrollPage(int page){
		if (page==-1) new Timer().schedule(new TimerTask(){
			@Override
			public void run() {
				Message msg=new Message();
				msg.what=5;
				msg.obj=hs.getScrollX()/scrollWidth;
				handler.sendMessage(msg);
			}			
		}, 500);
		else{
			hs.scrollTo(screenWidth*page, 0);
			moveTab(page);
		}
	}
	private void initScroll() {
		// Each page is sized to one screen width, so page n starts at scroll offset n times
		// scrollWidth.
		scrollWidth = getResources().getDisplayMetrics().widthPixels;
		gestureDetector=new GestureDetector(this,new HsGestureDetector());
		LinearLayout ll = (LinearLayout) hs.getChildAt(0);
		for (int i = 0; i < ll.getChildCount(); i++) {
			LinearLayout ll2 = (LinearLayout) ll.getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll2
					.getLayoutParams();
			lp.width = scrollWidth;

			ll2.setLayoutParams(lp);
		}
		hs.setScrollViewListener(new HScroll.HScrollViewListener() {

			@Override
			public void onScrollChanged(HScroll scrollView, int x, int y,
					int oldx, int oldy) {
				// The tab is updated only when x lies within 5 px past a page start. With a width
				// of 1080, x=1082 gives (1087)/1080 = page 1, while x=1078 changes nothing.
				if (x % scrollWidth < 5) {
					currentpage=(x+5)/screenWidth;
					moveTab(currentpage);
				}
			}
		});
		hs.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A recognised fling is handled entirely by onFling, so the snap logic below does
				// not run for it.
				if (gestureDetector.onTouchEvent(event)) {// 如果是属于识别为手势动作了，就直接返回true
					return true;
				}
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					touchx=event.getX();
					touchy=event.getY();
				}
				// On release the scroller snaps to a page edge. Dragging left moves to the next
				// page once more than a third of it is showing: at scrollX 1500 with a width of
				// 1080 the offset is 420 > 360, so it scrolls by 660 to 2160. Dragging right goes
				// back to the current page start unless under a third remains before the next
				// edge.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX()<touchx) {
						if(hs.getScrollX()%scrollWidth>scrollWidth/3) hs.smoothScrollBy(scrollWidth-hs.getScrollX()%scrollWidth, 0);
						else hs.smoothScrollBy(-hs.getScrollX()%scrollWidth, 0);
					}
					else {
						Log.i("comic","move left"+hs.getScrollX());
						if(scrollWidth-hs.getScrollX()%scrollWidth>scrollWidth/3) hs.smoothScrollBy(-hs.getScrollX()%scrollWidth, 0);
						else hs.smoothScrollBy(scrollWidth-hs.getScrollX()%scrollWidth, 0);
					}
					// The release is consumed so the scroller's own handling does not undo the
					// snap.
					return true;
				}
				return false;
			}
		});
	}
	class HsGestureDetector extends GestureDetector.SimpleOnGestureListener{
		 @Override
		 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {		 
			 // touchx comes from the ACTION_DOWN recorded in the touch listener. A fling to the
			 // right of it returns to the current page start; any other fling goes to the next
			 // page start.
			 if(touchx<e2.getX()) {
				 hs.smoothScrollBy(-hs.getScrollX()%screenWidth, 0);
			 }
			 else{
				 hs.smoothScrollBy(scrollWidth-hs.getScrollX()%screenWidth, 0);
			 }
		  return true;
		 }
	}
	 @Override
		public void onStart() {
			super.onStart();
		}
		@Override
		public void onStop() {
			super.onStop();
		}
	/**
	 * Adds the login and register tabs in page order, so tab positions match page indexes, and
	 * selects the one at currentpage.
	 */
	private void initTabs(){
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < tabcount; i++) {
			ActionBar.Tab tab = actionBar.newTab();
			if (i==0) tab.setText(R.string.login);
			if (i==1) tab.setText(R.string.reg);
			tab.setTabListener(this);
			actionBar.addTab(tab);
			if (i==currentpage) tab.select();
		}
		
	}
	/**
	 * Keeps currentpage and the scroller in step with the chosen tab, and hides the keyboard that
	 * was open for the other page's fields.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		currentpage=tab.getPosition();
		hs.smoothScrollTo(scrollWidth*currentpage, 0);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(hs.getWindowToken(), 0);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes the screen without saving anything.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
