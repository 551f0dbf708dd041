/*
 * Runs the app's main screen. onCreate reads the display metrics, picks the data url, attaches the
 * left drawer, builds a four-tab FragmentTabHost switched by a RadioGroup, and starts
 * DownloadService. checkVersion fetches a pipe-separated version record on a worker thread and
 * passes it through handler to showVersion, which may offer a download. Accepting starts
 * downloadNewVersion on another thread. Meanwhile showWaitDialog's timer posts message 9 every 500
 * ms, so checkDownload shows the percentage on the main thread from the shared fileLength and
 * fileLoad counters. The finished file is opened with an APK install intent.
 */
package com.Calnelia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainFragmentActivity extends AppCompatActivity implements DrawerFragment.DrawerCallbacks {
    private Context context = this;
	private FragmentTabHost mTabHost; 
    private RadioGroup mTabRg; 
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Tab classes in tab order. Index i becomes the tab tagged i, so selecting tab 2 shows
     * MyFragment.
     */
    private final Class fragments[]= {ListFragment.class,SearchFragment.class,MyFragment.class,SetFragment.class};
	int screenWidth;
	int screenHeight;
	float density;
	DrawerFragment leftDrawer;
	DrawerFragment rightDrawer;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        density = getResources().getDisplayMetrics().density;
        // urldata starts as the comic data url when the activity is constructed. Manga builds swap
        // it here, so a later checkVersion fetches the manga record instead.
        if(wx.isMangaApp (this)) urldata=wx.mangaDataUrl;
        Log.i("comic", "main fragement");
        // initFragment must run before initView, because the tab1 listener calls
        // leftDrawer.setUnlock() and leftDrawer is only assigned in initFragment.
        initFragment();
        initActionBar();
        initView();
        startDownloadService();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
    @Override  
    protected void onDestroy() {  
		super.onDestroy();
		// Stops the progress timer so it no longer posts message 9. The null check covers the
		// state after a finished or failed download, which sets timer to null.
		if (timer != null) timer.cancel();
    }
    
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        // Replaces the default title and home icon with the inflated layout_actionbar view.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout group = new LinearLayout(this);
        // group is passed only so the layout's parameters resolve; attachToRoot is false, so the
        // view is not added to it.
        View customView = inflater.inflate(R.layout.layout_actionbar, group, false);
        actionBar.setCustomView(customView);
        TextView tvTitle = (TextView) customView.findViewById(R.id.actionbar_title);
    }
    private void postReport()
    {
        // Sends the crash log left in the cache directory, carried in the query string of a GET
        // request.
        File rf = new File(this.getCacheDir(), "crash.log");
        String imei = wx.getImei(this);
        // Devices whose IMEI begins with this prefix never report.
        if (imei.startsWith("35000000000000")) return;
        String err = wx.getfile(rf.getAbsolutePath()).trim();
        // The log is emptied before the send, so each crash text goes out at most once even if the
        // request fails.
        wx.saveHtml(rf.getAbsolutePath(), "");
        err = Uri.encode(err);
        // An empty log stays empty after encoding, so nothing is sent.
        if (err.isEmpty()) return;
        String username = "";
        String user = wx.getSetting(context, "User");
        if (user != null && !user.isEmpty())
        {
            // The User setting is pipe-separated and its fourth field is the user name:
            // "a|b|c|ann" gives "ann". With fewer than four fields the name stays empty.
            String[] sp = user.split("\\|");
            if (sp.length > 3) username = sp[3].trim();
        }
        final String url = wx.baseUrl+"/user/newlog.aspx?app=" + wx.getPackageName(this)
          + "&version=" + wx.getVersion(this)
          + "&platform=" + Build.VERSION.RELEASE
          + "&username=" + username
          + "&title=" + "Android_Crash"
          + "&info=" + err;

        Log.e("comic", url);
        // The request runs off the main thread, where Android forbids network access. Its reply is
        // ignored.
        new Thread() {
            public void run() {
                Log.e("comic", "crash send");
                wx.geturl(url);
            }
        }.start();
    }
    
    private void initView()
    {
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost); 
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent); 
        final int count = fragments.length;
        for(int i = 0; i< count; i++){
        	// Each tag and indicator is just the index as text, "0" to "3". The tabs are switched
        	// through the RadioGroup below.
        	TabHost.TabSpec  tabSpec = mTabHost.newTabSpec(i+"").setIndicator(i+"");
            mTabHost.addTab(tabSpec, fragments[i], null); 
        }
        mTabRg = (RadioGroup) findViewById(R.id.tabsmenu); 
        
        // Maps each radio button to the tab at the same index. Only the first tab also unlocks the
        // left drawer.
        mTabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { 
            public void onCheckedChanged(RadioGroup group, int checkedId) { 
                switch (checkedId) { 
                case R.id.tab1: 
                    mTabHost.setCurrentTab(0); 
                    leftDrawer.setUnlock();
                    break; 
                case R.id.tab2: 
                    mTabHost.setCurrentTab(1); 
                    break; 
                case R.id.tab3: 
                    mTabHost.setCurrentTab(2); 
                    break; 
                case R.id.tab4: 
                    mTabHost.setCurrentTab(3); 
                    break; 
                } 
            } 
        }); 
        // Shows the first tab at start. This does not check a radio button, so the listener does
        // not run here.
        mTabHost.setCurrentTab(0);        
    }
    
    
    public void initFragment()
    {
        // 设置抽屉式导航功能。
        leftDrawer = (DrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        leftDrawer.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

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
	 * Declares the same callback shape as DrawerFragment.DrawerCallbacks, which is the interface
	 * the activity implements.
	 */
	public interface DrawerCallbacks {
        /**
         * 当选中某抽屉导航项时调用。
         */
        void onDrawerItemSelected(TextView navRow);
    }    	
    
	@Override
	public void onDrawerItemSelected(TextView rb) {
		Log.i("comic", "onDrawerItemSelected fragement");
		// Expects the fragment at index 1 of the manager's list to be the ListFragment. Another
		// type there throws ClassCastException, and a shorter list throws
		// IndexOutOfBoundsException.
		ListFragment fl=(ListFragment)getSupportFragmentManager().getFragments().get(1);
		fl.showCat(rb);
	}    

	
  //start service
    public void startDownloadService()
    {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }
 
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // The service is started, not bound, so its lifetime does not follow this activity's.
        startService(new Intent(context, DownloadService.class)); 
    }
 
    /**
     * Download url from the fourth field of the version record. The OK button's click handler
     * reads it after showVersion has returned.
     */
    String newVersionUrl = "";
    //检查新版本
    String urldata=wx.comicDataUrl;
    /**
     * Fetches urldata on a worker thread. Message 11 marks a check the user asked for, so
     * showVersion also reports when nothing is newer; message 10 is a silent check.
     */
    public void checkVersion(final boolean showno)
    {
        new Thread() {
            public void run() {
                Message msg = new Message();  
                if(showno)msg.what = 11;  
                else msg.what = 10; 
                msg.obj=wx.geturl(urldata);
                handler.sendMessage(msg); 
            }
        }.start();
    }
    
    public void showVersion(String str,boolean showno)
    {
        // A record without a pipe is ignored, so an empty or failed fetch shows nothing.
        if (str == null || str.isEmpty() || str == "") return;
        if (str.indexOf("|") < 0) return;

        String ver = wx.getVersion(context);

		String newver="";
		String info="";
		int SkipVerInt=0;
		int minnewver=0;
		if (str!=null)
		{
			  // Fields: 1 is the new version, 2 the update type, 3 the download url, 4 the notes,
			  // 5 the ADS setting; field 0 is not read. For "x|2.1|1|u/app.apk|Fixes", newver is
			  // 2.1, minnewver 1, newVersionUrl u/app.apk and info Fixes. A non-numeric type field
			  // throws NumberFormatException.
			  String[] sp=str.split("\\|");
			  if (sp.length>1) newver=sp[1].trim();
			  if (sp.length>2) minnewver=sp[2].trim().isEmpty()?0:Integer.parseInt(sp[2].trim());
			  if (sp.length>3) newVersionUrl=sp[3].trim(); else newVersionUrl="";
			  if (sp.length>4) info=sp[4].trim();
			  // ADS is overwritten on every check and cleared when the record has fewer than six
			  // fields.
			  wx.saveSetting(context, "ADS", sp.length>5 ? sp[5].trim() : "");
		}
		int VerInt=wx.versionInt(ver);
		int newverInt=wx.versionInt(newver);
        // SkipVersion holds a version the user was already offered. On a silent check, nothing at
        // or below it is offered again.
        str = wx.getSetting(context, "SkipVersion");
        if (str != null && !str.isEmpty())
        	SkipVerInt = wx.versionInt(str);
        boolean isnew=newverInt > VerInt;
        Log.i("main","ver:"+VerInt+" new ver:"+newverInt+" skip ver:"+SkipVerInt +" type:"+minnewver);
        // The dialog appears for a manual check, or for a version newer than both the installed
        // one and SkipVersion with type above 0. So type 0 never prompts on a silent check.
        if ((isnew && newverInt > SkipVerInt && minnewver>0) || showno)
        {
	        
	        AlertDialog.Builder update = new AlertDialog.Builder(context);
	        if (isnew)
	        {
	        	update.setTitle(getResources().getString(R.string.version_new) + newver);
	    		str = getResources().getString(R.string.version_download);
	            if (!info.isEmpty()) str = info + "\r\n" + str;
                update.setMessage(str);
	            update.setPositiveButton(R.string.ok,
	              new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    // Without a download url the OK button only closes the dialog.
	                    if (newVersionUrl.isEmpty()) return;
	                    // the dialog and its timer are set up before the download that closes them
	                    showWaitDialog();
	                    try {
	                        new Thread(new Runnable() {
	                            public void run() {
	                                try {
	                                	downloadNewVersion();
	                                }                             
	                                catch (Exception e) {
	                                	// a failed download closes its progress dialog and timer
	                                	if (timer != null) timer.cancel();
	                                	timer = null;
	                                	fileLength = -1;
	                                	if (MainFragmentActivity.this.dialog != null) MainFragmentActivity.this.dialog.dismiss();
	                                }
	                            }
	                        }).start();
	                    }
	                    catch (Exception e) {

	                    }
	                }
	              }
	            );
	
	        }
	        else if(showno){
	        	// Manual check with nothing newer: a single button that only closes the dialog.
	        	update.setTitle(R.string.version_none);
	        	update.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
	        	}});
	        }
	        // Type 1 is optional. Showing it records newver as skipped, so it is offered once, and
	        // the dialog can be cancelled. Any other type makes the dialog non-cancelable, so only
	        // its buttons close it.
	        if(minnewver==1)
	        {
		        wx.saveSetting(context, "SkipVersion", newver);
		        update.setCancelable(true);
		        update.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int which) {
		        }});
	        }
	        else update.setCancelable(false);
	        update.create();
	        update.show();
		}
    }

    /**
     * Content length of the running download, or -1 when no download runs or the server sends no
     * length. showWaitDialog also uses it to decide whether to start polling.
     */
    int fileLength = -1;
    /**
     * Bytes written so far. The download thread updates it and checkDownload reads it on the main
     * thread.
     */
    int fileLoad = -1;
    /**
     * Path of the last downloaded file, used by delFile.
     */
    String tempFile = "";
    
    ProgressDialog dialog;
    public void checkDownload()
    {
    	// Shows nothing until the size is known and some bytes have arrived.
    	if (dialog == null || fileLength <= 0 ||fileLoad <= 0) return; 
		String str = getResources().getString(R.string.version_downloading);
		// The long cast keeps fileLoad*100 from overflowing int: 30,000,000 bytes times 100 is
		// 3,000,000,000, above Integer.MAX_VALUE. With fileLength 40,000,000 this shows 75%.
		dialog.setMessage(str+" " + ((long) fileLoad * 100 / fileLength) + "%");
    }
    
    public void showWaitDialog()
    {
        // Without mounted external storage no dialog or timer is made. downloadNewVersion then
        // opens the download page instead.
        if (Environment.getExternalStorageState().equals (Environment.MEDIA_MOUNTED)) {
        	dialog = new ProgressDialog(context);
        	String str = getResources().getString(R.string.version_downloading);
        	dialog.setMessage(str);
        	dialog.setIndeterminate(true);
        	dialog.setCancelable(true);
        	if (!isFinishing()) dialog.show();
        	// Polls only when no download is running. The first tick comes 500 ms after
        	// scheduling, then one every 500 ms.
        	if (fileLength < 0)
        	{
                // After a finished or failed download timer is null, so a fresh Timer is made; a
                // cancelled Timer cannot be scheduled again.
                if (timer == null) timer = new Timer();
                timer.schedule(new TimerTask(){
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(9);
                    }
                }, 500, 500);
        	}
        }
    }
    
    /**
     * Created with the activity so the first showWaitDialog can schedule on it.
     */
    Timer timer = new Timer();
	
    /**
     * Built on the main thread, so it runs there, where dialogs may be touched. Message 9
     * refreshes progress; 10 and 11 pass a version record to showVersion.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
        	if (msg.what == 9) checkDownload();
            if(msg.what == 11)showVersion((String)msg.obj,true);
            if(msg.what == 10)showVersion((String)msg.obj,false);
        }
    };     

	//下载新版本
    private void downloadNewVersion() throws Exception {
    	if (!Environment.getExternalStorageState().equals (Environment.MEDIA_MOUNTED)) {
            // Opens download.html from the same folder as the file url in a browser: u/app.apk
            // gives u/download.html.
            String updateUrl = "" + newVersionUrl.substring(0,newVersionUrl.lastIndexOf("/")) + "/download.html";
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(updateUrl);
            intent.setData(content_url);
            startActivity(intent);
    		return;
    	}
        // 获取更新文件名
        String str = newVersionUrl.substring(newVersionUrl.lastIndexOf("/")+1); // 获取文件名称
        // Extension after the last dot, lowercased: app.APK gives apk.
        String type = str.substring(str.lastIndexOf(".")+1).toLowerCase(); // 获取扩展名
        String cacheName = getFilesDir().getParent() + "/" + "temp";

        // Saves into the Download folder of external storage, creating it if missing.
        File downloadPath = new File(Environment.getExternalStorageDirectory(), "/Download");
        if (!downloadPath.exists()) downloadPath.mkdir();

        // createTempFile adds a unique part to the name, so repeated downloads of app.apk do not
        // overwrite each other. The prefix is the text before the first dot; a prefix under three
        // characters makes it throw IllegalArgumentException, which the caller's catch handles.
        File cacheFile = File.createTempFile(str.split("\\.")[0], "." + type, downloadPath);
        
        URLConnection con = new URL(newVersionUrl).openConnection();
        con.connect();
        // A positive length here is what lets checkDownload start showing percentages.
        fileLength = con.getContentLength();
        fileLoad = 0;
        // 下载文件
        InputStream is = con.getInputStream();

        if (is == null) {
            throw new RuntimeException("stream is null");
        }
        tempFile = cacheFile.getAbsolutePath();
        FileOutputStream fos = new FileOutputStream(cacheFile);
        // Reads 128 bytes at a time until read signals end of stream, adding each chunk to
        // fileLoad as it is written.
        byte[] buf = new byte[128];
        try {
            while(true) {
                int numread = is.read(buf);
                if (numread<=0)  break; 
                fileLoad += numread;
                fos.write(buf, 0, numread);
            }
        } finally {
            fos.close();
            is.close();
        }
        // Resets the shared state so a later showWaitDialog schedules a new timer. The progress
        // dialog is then closed.
        timer.cancel();
        timer = null;
        fileLength = -1;
        dialog.cancel();
        dialog.dismiss();
        openFile(cacheFile);
    }
	
    private void openFile(File f) {
        Intent intent = new Intent();
        // NEW_TASK starts the installer as its own task, and the MIME type marks the file as an
        // APK for the package installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(Uri.fromFile(f), type);
        startActivity(intent);
    }
 
    public void delFile() {
    	// Removes the last downloaded file if it still exists.
    	File f = new File(tempFile);
    	if(f.exists()) f.delete();
    }
      
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning false means no options menu is shown.
    	return false;
    }
    
}
