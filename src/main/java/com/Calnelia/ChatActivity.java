/*
 * Shows a chat thread fetched from a server and lets the user send a message, clear the thread,
 * load older messages when the Refresh view calls onRefresh, and reload by dragging at the end of
 * the list. Each network call runs on a new thread and posts its reply to handler with a code: 1
 * replaces the thread, 2 appends the message just sent, and 8 puts older messages in front. The
 * text field holds the whole thread as records joined by "|", each a comma list of key=value
 * pairs; reloadView splits it into items, and the adapter parses each record and keeps id at the
 * oldest message id shown.
 */
package com.Calnelia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("NewApi")
public class ChatActivity extends AppCompatActivity implements
		Refresh.RefreshListener {

	/**
	 * The whole thread as "|"-joined records; written on the UI thread by handler and reloadView.
	 */
	public String text = "";
	/**
	 * Holds the record for the message just sent, built in sendUrl; handler appends it when the
	 * server confirms, and reloadView clears it.
	 */
	public String newtext = "";
	/**
	 * Smallest positive message id shown so far, or 0 when none; lowered in getView and sent by
	 * onRefresh.
	 */
	public int id = 0;
	/**
	 * userid, username, imei and app are filled only by getUrl and reused by sendUrl, so a send
	 * before the first getUrl finishes uses empty strings.
	 */
	public String userid = "";
	public String username = "";
	public String[] items;
	public String imei = "";
	public String app = "";
	public float touchy;
	public float touchx;
	Refresh refreshView;
	ListView listView;
	float density;

	boolean footerloading = false;
	/**
	 * Set by moveFooter once a drag passes the reload threshold, and read then cleared by
	 * resetFooter on release.
	 */
	boolean footerwillload = false;
	/**
	 * True only while a drag that began with the end of the list fully on screen is under way.
	 */
	boolean scrollingbottom = false;
	/**
	 * footerHeight is the footer's resting height; footerBottom is the unit for the drag threshold
	 * and the height cap, both set to 40 dp in initView.
	 */
	int footerHeight = 0;
	int footerMove = 0;
	int footerBottom = 50;
	/**
	 * Raw screen y where the drag went down; moves are measured from it.
	 */
	int lastBY;
	int lastY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		listView = (ListView) findViewById(R.id.chat_list);
		density = getResources().getDisplayMetrics().density;
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bluebar));
			actionBar.setTitle(R.string.back);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false); // 去掉应用程序图标
			actionBar.setDisplayShowHomeEnabled(true); // 显示应用程序图标
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setIcon(null);
			actionBar.setLogo(null);
		}
		initActionBar();
		initView();
		// The first fetch has id 0, so getUrl sends no id parameter and the reply fills the whole
		// list.
		new Thread() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				message.obj = getUrl(id, false);
				handler.sendMessage(message);
			}
		}.start();
	}

	void scrollToBottom() {
		// items is first set by reloadView, called from initView, and is null from a clear until
		// the server's reply.
		if (items == null)
			return;
		listView.setSelection(items.length - 1);
	}

	@Override
	public void onRefresh(Refresh view) {
		// The id is copied on the UI thread before the thread starts, so the request and the arg1
		// later read in handler agree even if getView lowers id meanwhile.
		final int lastid = id;
		new Thread() {
			public void run() {
				Message message = new Message();
				message.what = 8;
				message.arg1 = lastid;
				message.obj = getUrl(lastid, false);
				handler.sendMessageDelayed(message, 1000l);
			}
		}.start();
	}

	@SuppressWarnings("deprecation")
	void initView() {

		// Example: at density 2 both are 80 px, so the footer text switches to the reload prompt
		// past a 160 px drag, and the footer height stops at 240 px.
		footerHeight = (int) (40 * density);
		footerBottom = (int) (40 * density);

		LinearLayout lbottom = new LinearLayout(ChatActivity.this);
		lbottom.setOrientation(LinearLayout.HORIZONTAL);
		lbottom.setLayoutParams(new ListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The tags let resetFooterText, moveFooter and resetFooter find these views with
		// findViewWithTag.
		lbottom.setTag("footer");
		lbottom.setGravity(Gravity.CENTER);
		TextView tv = new TextView(ChatActivity.this);
		tv.setTag("tv");
		tv.setText("");
		tv.setTextColor(Color.GRAY);
		ProgressBar pb = new ProgressBar(ChatActivity.this, null,
				android.R.attr.progressBarStyleSmall);
		pb.setTag("pb");
		pb.setVisibility(View.INVISIBLE);
		lbottom.addView(pb, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lbottom.addView(tv, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Adding a footer makes ListView wrap the adapter in a HeaderViewListAdapter, which
		// reloadView unwraps.
		listView.addFooterView(lbottom);
        
		// set the bottom refresh
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.i("comic", "list view touch");
					touchx = event.getX();
					touchy = event.getY();
					// getCount includes the footer, so this asks whether the footer row is
					// visible; a drag arms only when text is non-empty and that row sits fully
					// within the list's height.
					if (text.isEmpty()== false&&listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
						View bottomView = listView.getChildAt(listView.getChildCount()-1);
						if (bottomView!=null&&bottomView.getBottom() <= listView.getHeight()) {
							footerMove = -1;
							scrollingbottom = true;
							lastBY = (int) event.getRawY();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					lastBY = 0;
					if (scrollingbottom) {
						scrollingbottom = false;
						resetFooter();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					int currentY = (int) event.getRawY();
					// footerMove is the total distance from the down point, not the step since the
					// last move event.
					footerMove = currentY - lastBY;
					lastY = currentY;
					if (scrollingbottom){
						moveFooter(footerMove);
					}
					break;
				}
				// Returning false leaves every touch to ListView, so normal scrolling goes on
				// during a footer drag.
				return false;
			}
		});

		refreshView = (Refresh) findViewById(R.id.chat_refreshview);
		refreshView.TextType = 1;
		refreshView.setRefreshListener(this);

		final EditText text = (EditText) findViewById(R.id.chat_edit);
		View.OnClickListener onclick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("comic", "click");
				scrollToBottom();
			}
		};
		text.setOnClickListener(onclick);

		TextView.OnEditorActionListener onedit = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEND) {
					Log.i("comic", "send");
					final String t = v.getText().toString().trim();
					v.setText("");
					// A blank or all-space entry sends nothing, but the field is still cleared and
					// the keyboard still hidden.
					if (t.isEmpty() == false) {
						new Thread() {
							public void run() {
								Message message = new Message();
								message.what = 2;
								message.obj = sendUrl(t);
								handler.sendMessage(message);
							}
						}.start();
					}
					InputMethodManager manager = (InputMethodManager) getSystemService((Context.INPUT_METHOD_SERVICE));
					if (manager != null)
						manager.hideSoftInputFromWindow(
								getWindow().getDecorView().getWindowToken(), 0);
				}
				return false;
			}
		};
		text.setOnEditorActionListener(onedit);
		reloadView(true);
	}

	/**
	 * Puts a clear button on the right of the action bar; only the positive choice of its confirm
	 * dialog calls clearClick.
	 */
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		Button imageButton = new Button(this);
		imageButton.setText(R.string.clear);
		imageButton.setBackgroundResource(0);
		imageButton.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams fillp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		fillp.setMargins(1, 1, 1, 1);
		imageButton.setLayoutParams(fillp);
		linearLayout.addView(imageButton);

		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder build = new AlertDialog.Builder(
						v.getContext());
				build.setTitle("")
						.setMessage(R.string.confirmdel)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										clearClick();
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();

			}
		});
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
						| Gravity.RIGHT);
		actionBar.setCustomView(linearLayout, params);
	}

	/**
	 * Called from reloadView, so any reply that reloads the list also removes the footer's loading
	 * text and spinner.
	 */
	private void resetFooterText() {
		footerwillload = false;
		footerloading = false;
		LinearLayout lbottom = (LinearLayout) listView
				.findViewWithTag("footer");
		if (lbottom != null) {
			TextView tv = (TextView) lbottom.findViewWithTag("tv");
			ProgressBar pb = (ProgressBar) lbottom.findViewWithTag("pb");
			tv.setText("");
			pb.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * The sign is dropped, so a drag either way grows the footer. Each move adds h to the current
	 * height, which starts from the layout's WRAP_CONTENT value before any release sets
	 * footerHeight.
	 */
	private void moveFooter(int h) {
		if (h < 0)
			h = -h;
		LinearLayout lbottom = (LinearLayout) listView
				.findViewWithTag("footer");
		if (lbottom == null)
			return;
		TextView tv = (TextView) lbottom.findViewWithTag("tv");

		AbsListView.LayoutParams layoutp = (AbsListView.LayoutParams) lbottom
				.getLayoutParams();
		int oldheight = layoutp.height;
		int newheight = oldheight + h;
		Log.i("comic", "h:" + h + " , bottom:" + footerBottom);
		tv.setText(R.string.chat_reload);
		footerwillload = false;
		if (h > footerBottom * 2 && !footerloading) {
			tv.setText(R.string.chat_doreload);
			footerwillload = true;
		}
		// Caps the footer at three footerBottom units.
		if (newheight >= footerBottom * 3) {
			newheight = footerBottom * 3;
		}
		layoutp.height = newheight;
		lbottom.setLayoutParams(layoutp);
	}

	/**
	 * Runs on release. If the drag passed the threshold, it shows the loading state and refetches
	 * the whole thread with id 0; the height always returns to footerHeight.
	 */
	private void resetFooter() {

		LinearLayout lbottom = (LinearLayout) listView
				.findViewWithTag("footer");
		if (lbottom != null) {
			TextView tv = (TextView) lbottom.findViewWithTag("tv");
			ProgressBar pb = (ProgressBar) lbottom.findViewWithTag("pb");
			tv.setText("");
			AbsListView.LayoutParams layoutp = (AbsListView.LayoutParams) lbottom
					.getLayoutParams();
			int oldheight = layoutp.height;

			if (footerwillload) {
				tv.setText(R.string.loading);
				pb.setVisibility(View.VISIBLE);
				footerwillload = false;
				new Thread() {
					public void run() {
						Message message = new Message();
						message.what = 1;
						message.obj = getUrl(0, false);
						handler.sendMessage(message);
					}
				}.start();
			}
			layoutp.height = footerHeight;
			lbottom.setLayoutParams(layoutp);
		}
	}

	/**
	 * Built during construction on the main thread, so handleMessage runs there and may change
	 * views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				text = (String) msg.obj;
				reloadView(true);
			}
			if (msg.what == 2) {
				// The reply counts as success when it contains "|1|". newtext starts with "|", so
				// it is appended as a new record shown with a=0, the user's own role.
				if (msg.obj.toString().indexOf("|1|") >= 0) {
					text += newtext;
					reloadView(true);
				}
			}

			if (msg.what == 8) {
				refreshView.finishRefresh();
				// Ends the refresh animation without scrolling. The messages older than the
				// oldest one shown go in front; with none shown, the reply is the whole thread.
				text = (String) msg.obj + (msg.arg1 > 0 ? "|" + text : "");
				reloadView(false);

			}
		}
	};

	/**
	 * items is set to null so scrollToBottom does nothing until the reply, and clear=1 asks the
	 * server to clear the thread while fetching it.
	 */
	void clearClick() {
		text = "";
		items = null;
		new Thread() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				message.obj = getUrl(0, true);
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Besides returning the server reply, this sets newtext, which handler reads for code 2.
	 */
	String sendUrl(String text) {
		String ver = "version:" + wx.getVersion(this);

		newtext = "";
		try {
			// If GBK encoding is not supported, newtext stays empty and the message goes out with
			// an empty text parameter.
			newtext = URLEncoder.encode(wx.j2f(text), "gbk");
		} catch (UnsupportedEncodingException e) {
		}
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String url = wx.baseUrl + "/user/chat.aspx?submit=1&app=" + app
				+ "&userid=" + userid + "&imei=" + imei + "&info=" + ver
				+ "&text=" + newtext;

		// newtext first held the encoded text for the URL and is now replaced by the display
		// record, with the local time to the second.
		newtext = "|,a=0,d=" + s.format(new Date()) + ",t=" + text;
		return wx.geturl(url);
	}

	String getUrl(int lastid, Boolean clear) {
		String user = wx.getSetting(this, "User");
		// Example: a stored value "x|y|42|n" gives userid "42" and username "n"; with fewer fields
		// the missing ones become "".
		String[] u = user.split("\\|");
		userid = u.length > 2 ? u[2].trim() : "";
		username = u.length > 3 ? u[3].trim() : "";
		imei = wx.getImei(this);
		if (imei.isEmpty()) {
			imei = wx.getSetting(this, "Imei");
			// Without a device id, a stored value is used. If that is shorter than 13 characters,
			// the current time in milliseconds is saved in its place so later launches reuse it.
			if (imei.isEmpty() || imei.length() < 13) {
				imei = "" + new Date().getTime();
				wx.saveSetting(this, "Imei", imei);
			}
		}
		app = wx.getPackageName(this) + "_Android";
		String url = wx.baseUrl + "/user/chat.aspx?app=" + app + "&userid="
				+ userid + "&imei=" + imei;
		if (lastid > 0) {
			url += "&id=" + lastid;
		}
		if (clear)
			url += "&clear=1";
		Log.i("comic", "url:" + url);
		return wx.geturl(url);
	}

	void reloadView(Boolean scroll) {
		resetFooterText();
		newtext = "";
		// An empty thread shows the default chat string, so the list always has at least one row.
		if (text.isEmpty()) {
			text = this.getResources().getString(R.string.chatdefault);
		}
		// A leading "|" is dropped so the first item is not empty; for example "|,i=5,t=hi"
		// becomes the single record ",i=5,t=hi".
		if (text.startsWith("|")) {
			text = text.substring(1);
		}
		Log.i("comic", "text:" + text);
		ListView listview = (ListView) findViewById(R.id.chat_list);
		items = text.split("\\|");

		LoaderAdapter adapter = null;
		// The constructor reads items, so items must be set first, as it is above.
		if (listview.getAdapter() == null) {
			adapter = new LoaderAdapter(this);
			listview.setAdapter(adapter);
			if (scroll)
				listview.smoothScrollToPosition(adapter.getCount() - 1);
		} else {
			HeaderViewListAdapter wadapter = (HeaderViewListAdapter) listview
					.getAdapter();
			adapter = (LoaderAdapter) wadapter.getWrappedAdapter();
			adapter.itemArray = items;
			adapter.mCount = items.length;
			adapter.notifyDataSetChanged();
			if (scroll)
				listview.smoothScrollToPosition(adapter.getCount() - 1);
		}

	}

	/**
	 * Caches the two text views of a row so a recycled row needs no findViewById.
	 */
	public static class ViewHolder {
		public TextView chattext;
		public TextView chatuser;
	}

	/**
	 * itemArray and mCount are replaced together by reloadView before notifyDataSetChanged, so the
	 * count always matches the array.
	 */
	public class LoaderAdapter extends BaseAdapter {
		private String[] itemArray;
		private Context mContext;
		private int mCount;

		public LoaderAdapter(Context context) {
			mContext = context;
			this.itemArray = items;
			mCount = items.length;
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
			ViewHolder holder;
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.layout_chat, null);
				holder = new ViewHolder();
				holder.chattext = (TextView) view.findViewById(R.id.chat_text);
				holder.chatuser = (TextView) view.findViewById(R.id.chat_user);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			if (position < itemArray.length) {
				String item = itemArray[position % itemArray.length];
				// A comma inside the message text starts a new piece with no known key, so only
				// the part before the first comma is shown; a repeated key keeps its last value.
				String[] s = item.split(",");
				String itxt = "";
				String id = "";
				String user = "";
				String text = "";
				String date = "";
				for (int i = 0; i < s.length; i++) {
					if (s[i].startsWith("i="))
						id = s[i].substring(2);
					if (s[i].startsWith("a="))
						itxt = s[i].substring(2);
					if (s[i].startsWith("u="))
						user = s[i].substring(2);
					if (s[i].startsWith("d="))
						date = s[i].substring(2);
					if (s[i].startsWith("t="))
						text = s[i].substring(2);
				}
				// The role label checks only the first character of a, but the blue background
				// needs a to equal "1" exactly, so "10" gets the admin label on the plain
				// background.
				String role =itxt.startsWith("1")? getResources().getString(R.string.admin):getResources().getString(R.string.me);
				if (!id.isEmpty()) {
					int nowid = Integer.parseInt(id);
					// id keeps the oldest message shown, which a pull asks to go back from
					if (nowid > 0 && (ChatActivity.this.id == 0 || nowid < ChatActivity.this.id)) {
						ChatActivity.this.id = nowid;
					}
				}
				if (!date.isEmpty()) {
					role += " ("+ wx.showdate(view.getContext(), date) + ")";
				}
				holder.chatuser.setText(role);
				holder.chattext.setText(text);
				if (itxt.equals("1")) {
					holder.chattext.setBackgroundResource(R.drawable.roundblue);
				} else {
					holder.chattext.setBackgroundResource(R.drawable.round);
				}

			}
			return view;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// The up arrow closes the activity; the super call still runs afterwards.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

}
