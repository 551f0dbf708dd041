/*
 * Builds a settings screen from three string-array resources, each shown in its own non-scrolling
 * ListView sized to fit all its rows. Each array entry holds an id and a label split at the first
 * space. The shared Adapter reads the id to decide whether a row shows a switch, a blue status
 * text or an arrow, and the shared click listener reads the same id back from a hidden TextView to
 * pick an action. onCreateView must set context and compute the cache-size text before the
 * adapters are built, and onResume re-renders every row so switch states, login name and cache
 * size are current.
 */
package com.Calnelia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

@SuppressLint("NewApi")
public class SetFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// 返回View
		parentView = inflater.inflate(R.layout.fragment_set, container, false);
		// context is set first because getCacheSpace and the adapters built in initView depend on
		// it; density is kept for the row heights in reloadView.
		context = parentView.getContext();
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
	
		initActionBar();
		// Must run before initView so the clearcache row already has CacheSpace text when it is
		// first drawn.
		getCacheSpace();
		initView();
		return parentView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every return to this screen, so settings or login changes show up without
		// rebuilding the adapters.
		reloadView();
	}
	
	/**
	 * Reuses the activity's custom action bar view: it sets this tab's title and hides its button,
	 * and assumes the custom view holds actionbar_title and actionbar_bt.
	 */
	private void initActionBar()
	{
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if (actionBar == null) return;
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		View actionBarLayout = actionBar.getCustomView();
		TextView textView = (TextView)actionBarLayout.findViewById(R.id.actionbar_title);
		textView.setText(R.string.tab4);
		Button button = (Button)actionBarLayout.findViewById(R.id.actionbar_bt);
		button.setVisibility(View.INVISIBLE);
	}
	
	public void reloadView()
	{
		ListView listView1 = (ListView)parentView.findViewById(R.id.set1);
		ListView listView2 = (ListView)parentView.findViewById(R.id.set2);
		ListView listView3 = (ListView)parentView.findViewById(R.id.set3);
		Adapter adapter1 = (Adapter)listView1.getAdapter();
		// notifyDataSetChanged does not change the row count, which Adapter fixes at construction;
		// it only makes each row rerun getView to reread its state.
		adapter1.notifyDataSetChanged();
		Adapter adapter2 = (Adapter)listView2.getAdapter();
		adapter2.notifyDataSetChanged();
		Adapter adapter3 = (Adapter)listView3.getAdapter();
		adapter3.notifyDataSetChanged();
		
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)listView1.getLayoutParams();
		// Each list gets the full height of its rows because scrolling is blocked in initView; for
		// example, 4 rows at density 2.0 give 55 * 4 * 2.0 = 440 px. The first list uses 55 dp per
		// row, the other two 52 dp.
		params1.height = (int)(55 * adapter1.getCount() * density);
		listView1.setLayoutParams(params1);
		
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)listView2.getLayoutParams();
		params2.height = (int)(52 * adapter2.getCount() * density);
		listView2.setLayoutParams(params2);
		
		LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams)listView3.getLayoutParams();
		params3.height = (int)(52 * adapter3.getCount() * density);
		listView3.setLayoutParams(params3);
		
		LinearLayout layout1 = (LinearLayout)parentView.findViewById(R.id.setlayout);
	}
	
	public void initView()
	{
		String[] menu1 = getResources().getStringArray(R.array.set1);
		String[] menu2 = getResources().getStringArray(R.array.set2);
		String[] menu3 = getResources().getStringArray(R.array.set3);
		
		ListView listView1 = (ListView)parentView.findViewById(R.id.set1);
		ListView listView2 = (ListView)parentView.findViewById(R.id.set2);
		ListView listView3 = (ListView)parentView.findViewById(R.id.set3);
		// One Adapter per list, each over its own array; all three lists share the click and touch
		// listeners below.
		listView1.setAdapter(new Adapter(context, listView1, menu1));
		listView2.setAdapter(new Adapter(context, listView2, menu2));
		listView3.setAdapter(new Adapter(context, listView3, menu3));
		
		// 列表点击事件
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The id comes from the hidden setid TextView that getView fills, so it is the
				// first word of the array entry, not the label shown.
				String menuId = (String)((TextView)view.findViewById(R.id.setid)).getText();
				String menuName = (String)((TextView)view.findViewById(R.id.setname)).getText();
				if (menuId.equals("version")){
					((MainFragmentActivity)getActivity()).checkVersion(true);
				}
				else if(menuId.equals("clearcache")){
					// Cache clearing only runs after the user confirms; the negative button just
					// closes the dialog.
					new AlertDialog.Builder(view.getContext()).setTitle(menuName)
						.setMessage(R.string.confirmdel)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								ClearCache();
							}
						})
						.setNegativeButton(R.string.cancel, null).show();
				}
				else if(menuId.endsWith("Activity")){
					try{
						// The id is used as a class name under the package name returned by
						// wx.getPackageName, e.g. SomeActivity becomes that name plus
						// ".SomeActivity"; if no such class exists the exception is swallowed and
						// the tap is ignored.
						Intent itt = new Intent(context, Class.forName(wx.getPackageName(context) + "." + menuId));
						startActivity(itt);
					} catch (ClassNotFoundException e){}
				}
				else if(menuId.toLowerCase().startsWith("http://")){
					// The whole id is the URL, opened with ACTION_VIEW.
					Intent itt = new Intent(Intent.ACTION_VIEW, Uri.parse(menuId));
					startActivity(itt);
				}
			}
		};
		listView1.setOnItemClickListener(itemClickListener);
		listView2.setOnItemClickListener(itemClickListener);
		listView3.setOnItemClickListener(itemClickListener);
		
		// 禁止listview滚动
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_MOVE is consumed, so the lists cannot scroll, while down and up
				// events still reach them and item clicks keep working.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		};
		listView1.setOnTouchListener(onTouchListener);
		listView2.setOnTouchListener(onTouchListener);
		listView3.setOnTouchListener(onTouchListener);
	}
	
	/**
	 * Renders one array of entries. mCount is fixed from the array length, and getItem and
	 * getItemId carry no data, so each row depends only on its position and on state read in
	 * getView.
	 */
	public class Adapter extends BaseAdapter
	{
		private Context mContext;
		private int mCount;
		private String[] itemArray;
		private ListView listView;
		
		public Adapter(Context context, ListView parent, String[] menuArray)
		{
			mContext = context;
			itemArray = menuArray;
			listView = parent;
			mCount = itemArray.length;
		}

		@Override
		public int getCount()
		{
			return mCount;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (position < mCount)
			{
				ViewHolder viewHolder;
				// Rows are recycled through the ViewHolder kept in the view tag; its text and type
				// fields both point to settext.
				if (convertView == null)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_set, null);
					viewHolder = new ViewHolder();
					viewHolder.id = (TextView)convertView.findViewById(R.id.setid);
					viewHolder.name = (TextView)convertView.findViewById(R.id.setname);
					viewHolder.text = (TextView)convertView.findViewById(R.id.settext);
					viewHolder.sw = (Switch)convertView.findViewById(R.id.setswitch);
					viewHolder.img = (ImageView)convertView.findViewById(R.id.setimg);
					viewHolder.more = (ImageView)convertView.findViewById(R.id.setmore);
					viewHolder.type = (TextView)convertView.findViewById(R.id.settext);
					convertView.setTag(viewHolder);
				}
				else
				{
					viewHolder = (ViewHolder)convertView.getTag();
				}
				
				String item = itemArray[position % itemArray.length];
				// Splits an entry at its first space: "set_sound Sound" gives id "set_sound" and
				// name "Sound". An entry with no space becomes the id and an empty name.
				String id = item.split(" ")[0].trim();
				String name = item.substring(id.length()).trim();
				
				// 隐藏
				viewHolder.sw.setVisibility(View.GONE);
				viewHolder.text.setVisibility(View.GONE);
				viewHolder.more.setVisibility(View.GONE);
				viewHolder.img.setVisibility(View.GONE);
				viewHolder.name.setTextColor(getResources().getColor(R.color.color_gray));
				viewHolder.text.setText("");
				
				if (id.startsWith("set_"))
				{
					viewHolder.sw.setVisibility(View.VISIBLE);
					// The segment after set_ (up to any further underscore) is the setting key,
					// kept in the switch tag for the change listener. With this prefix an empty
					// value or "1" means on, anything else off.
					String type = id.split("_")[1];
					viewHolder.sw.setTag(type);
					String s = wx.getSetting(context, type);
					if (!s.isEmpty() && !s.equals("1"))
					{ // 默认为选中状态
						viewHolder.sw.setChecked(false);
					}
					else
					{
						viewHolder.sw.setChecked(true);
					}
				}
				else if (id.startsWith("set-"))
				{
					viewHolder.sw.setVisibility(View.VISIBLE);
					// Same as above with a hyphen, but here an empty value or "0" means off and
					// any other value on.
					String type = id.split("-")[1];
					viewHolder.sw.setTag(type);
					String s = wx.getSetting(context, type);
					if (!s.isEmpty() && !s.equals("0"))
					{ // 默认为未选中状态
						viewHolder.sw.setChecked(true);
					}
					else
					{
						viewHolder.sw.setChecked(false);
					}
				}
				else if(id.equals("clearcache")){
					viewHolder.text.setVisibility(View.VISIBLE);
					viewHolder.text.setTextColor(getResources().getColor(R.color.color_blue));
					// CacheSpace is filled by getCacheSpace or reset by ClearCache.
					viewHolder.text.setText(CacheSpace);
				}
				else if(id.startsWith("version")){
					viewHolder.text.setVisibility(View.VISIBLE);
					viewHolder.text.setTextColor(getResources().getColor(R.color.color_blue));
					viewHolder.text.setText(getResources().getString(R.string.currentversion) + wx.getVersion(context) + "(" + wx.getBuild(context) + ")");
				}
				else if(id.endsWith("Activity") || id.endsWith("Fragment") || id.toLowerCase().startsWith("http://")){
					viewHolder.more.setVisibility(View.VISIBLE);
				}
				
				// Runs after the chain above, so it applies whichever branch matched: ids starting
				// with User show a login prompt when wx.checkLogin is false, else the string from
				// wx.getUsername in blue.
				if(id.startsWith("User")){
					if(!wx.checkLogin(context)){
						name = getString(R.string.loginreg);
					}
					else{
						name = wx.getUsername(context);
						viewHolder.name.setTextColor(getResources().getColor(R.color.color_blue));
					}
				}
				
				// A new listener replaces the recycled one on each bind; it reads the key from the
				// tag and passes it with "1" for on or "0" for off to wx.saveSetting.
				viewHolder.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						String s = isChecked ? "1" : "0";
						String type = (String)buttonView.getTag();
						wx.saveSetting(context, type, s);
					}
				});
				viewHolder.id.setText(id);
				viewHolder.name.setText(name);
			}
			return convertView;
		}
	}
	
	/**
	 * Holds the child views of one layout_set row so recycled rows skip findViewById.
	 */
	public static class ViewHolder
	{
		public TextView id;
		public TextView name;
		public TextView text;
		public Switch sw;
		public ImageView img;
		public ImageView more;
		public TextView type;
	}
	
	public void getCacheSpace()
	{
		// Starts at the app cache directory; if external storage is mounted, the same absolute
		// path taken under the external storage root is used instead when it is writable.
		File file = context.getCacheDir();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			File tempfile = new File(externalStorageDirectory, file.getAbsolutePath());
			if (tempfile.canWrite()) file = tempfile;
		}
		Log.i("comic", "path:" + file.getAbsolutePath());
		File[] list = file.listFiles();
		long size = 0;
		// Only files inside top-level subdirectories are counted, down to three levels below them;
		// files directly in the root and anything deeper are not added.
		for (int i = 0; i < list.length; i++)
		{
			if (list[i].isDirectory())
			{
				File[] list1 = list[i].listFiles();
				for (int j = 0; j < list1.length; j++)
				{
					if (list1[j].isFile()) size += list1[j].length();
					if (list1[j].isDirectory())
					{
						File[] list2 = list1[j].listFiles();
						for (int k = 0; k < list2.length; k++)
						{
							if (list2[k].isFile()) size += list2[k].length();
							if (list2[k].isDirectory())
							{
								File[] list3 = list2[k].listFiles();
								for (int l = 0; l < list3.length; l++)
								{
									if (list3[l].isFile()) size += list3[l].length();
								}
							}
						}
					}
				}
			}
		}
		// Thresholds are strict, so exactly 1,048,576 bytes falls to the KB branch and shows as
		// 1024.0KB.
		if (size > 1073741824)
		{
			// Scaling by 10 and dividing as whole numbers before the float division keeps one
			// truncated decimal: 1,572,864 bytes gives 15728640 / 1024 / 1024 = 15, then 1.5, so
			// "1.5MB".
			CacheSpace = (float)(size * 10 / 1024 / 1024 / 1024) / 10f + "GB";
		}
		else if (size > 1048576)
		{
			CacheSpace = (float)(size * 10 / 1024 / 1024) / 10f + "MB";
		}
		else if (size > 0)
		{
			CacheSpace = (float)(size * 10 / 1024) / 10f + "KB";
		}
		else
		{
			CacheSpace = "0KB";
		}
		// The label from R.string.use is prefixed to every result, including the zero case.
		CacheSpace = getString(R.string.use) + CacheSpace;
	}
	
	public void ClearCache()
	{
		// Resolves the same directory as getCacheSpace, so the size shown and the files removed
		// come from one tree.
		File file = context.getCacheDir();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			File tempfile = new File(externalStorageDirectory, file.getAbsolutePath());
			if (tempfile.canWrite()) file = tempfile;
		}
		File[] list = file.listFiles();
		// Files are deleted at the same depths getCacheSpace counts. Directories two and three
		// levels down are deleted after their files, since File.delete removes a directory only
		// when empty; top-level directories and the root are kept.
		for (int i = 0; i < list.length; i++)
		{
			if (list[i].isDirectory())
			{
				File[] list1 = list[i].listFiles();
				for (int j = 0; j < list1.length; j++)
				{
					if (list1[j].isFile()) list1[j].delete();
					if (list1[j].isDirectory())
					{
						File[] list2 = list1[j].listFiles();
						for (int k = 0; k < list2.length; k++)
						{
							if (list2[k].isFile()) list2[k].delete();
							if (list2[k].isDirectory())
							{
								File[] list3 = list2[k].listFiles();
								for (int l = 0; l < list3.length; l++)
								{
									if (list3[l].isFile()) list3[l].delete();
								}
								list2[k].delete();
							}
						}
					}
					list1[j].delete();
				}
			}
		}
		// The text is set directly instead of rescanning, and reloadView then redraws the rows
		// after the calls to db.
		CacheSpace = getString(R.string.use) + "0KB";
		db.clearQueue(context); // 清除队列
		db.clearDownload(context); // 清除下载
		reloadView();
	}
	
	public void setSwitch()
	{
	}
	
	View parentView;
	Context context;
	/**
	 * Cache-size label shown in the clearcache row; it must be set before initView builds the
	 * adapters.
	 */
	String CacheSpace;
	int screenWidth;
	int screenHeight;
	float density;
}
