/*
 * Shows one title's detail screen as two pages side by side in a horizontal scroller: an info page
 * with the cover, the description and the chapter grids, and a comments page. Worker threads fetch
 * the info text, the chapter list and the chapter codes through getHtml, and post the results to
 * handler, which builds the views on the main thread through initView and initVC. initVC ends by
 * calling initButton. In download mode a tap on a grid cell queues the chapter instead of opening
 * ContentActivity, and a Timer posts refresh ticks while the queue is not empty. Comments load the
 * first time the second page settles, load further pages at the bottom, and send posts, likes and
 * deletes as URL requests.
 */
package com.Calnelia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sitemaji.ad.Sitemaji;
import com.sitemaji.ad.view.SiteMajiWebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Both refreshView and commentRefreshView report to this activity as Refresh.RefreshListener.
 * onRefresh decides what to reload from currentTab, not from the view that called it.
 */
@SuppressLint("NewApi")
public class ItemActivity extends AppCompatActivity implements Refresh.RefreshListener {

    View parentView;
    WindowManager wm = null;//窗口控制类的
    WindowManager.LayoutParams wmparams = null;
    /**
     * The Scroll on the comments page. Its listener in initScroll toggles bttop and calls
     * loadNextPage once the view can no longer scroll down.
     */
    Scroll commentScrollView;
    Refresh commentRefreshView;//刷新控件
    CommentFragment commentFragment;
    /**
     * Built in initScroll around HsGestureDetector. The touch listener on hs hands every event to
     * it first, and a fling it consumes skips the drag-snapping code.
     */
    GestureDetector gestureDetector=null;
    private GoogleApiClient client;

    String newcomment="";
    Boolean commentLoading;
    Context context;

    /**
     * Number of chapter group buttons that initVC created. It stays 0 when the chapter list fits
     * in the single item_chlist grid. expandVol and the latest-chapter link use it to find the
     * last group.
     */
    int chgroup=0;
    /**
     * Which grid is open. -2 means none, -1 the volume grid, 0 the single chapter grid, and a
     * positive value that group's gridview. onResume uses it to redraw the open grid's adapter, so
     * read and download marks catch up after returning from a chapter.
     */
    int currentgroup = -2;
    int infoheight=0;
    /**
     * Becomes 1 when initVC starts a separate group for the first chapter id of 8000 or more.
     * Lookups of the last normal group button use chgroup - fan so that this extra group is passed
     * over.
     */
    int fan=0;
    int currentTab = 0;
    /**
     * Id of the last visited chapter, 0 when there is none. Ids of 8000 and up are labelled with
     * chfan instead of a number.
     */
    int lastvisit = 0;
    /**
     * Highest chapter number seen by initVC. It is first the last volume id, then any chapter id
     * below 8000 that is larger. initButton shows the latest-chapter link only when it is not 0.
     */
    int latestch = 0;
    /**
     * Grid that holds lastvisit, coded like currentgroup. initVC sets it when lastvisit falls
     * inside a grid's id range, and the continue button uses it to open and mark that grid.
     */
    int lastgroup = -2;
    /**
     * Chapters per group button once the chapter list has more than 40 entries.
     */
    int groupcount = 10;
    /**
     * bttop is shown once the current page has scrolled more than half of this height.
     */
    int screenHeight = 0;
    int screenWidth = 0;
    // 点击目标绑定时，点击次数置0
    int clickCount = 0;
    // 记录第一次点击的时间
    long preClickTime = 0;
    private ImageView bttop;
    /**
     * X and Y where the current drag on hs began, or -1 when no drag is being tracked. They are
     * reset after each snap or fling so the next touch records a new start.
     */
    float touchx=-1;
    float touchy=-1;
    /**
     * Page width for snapping hs. It is set from the display width, the same value as screenWidth.
     */
    int scrollWidth;
    HScroll hs;

    /**
     * Set the first time the comments page settles, so initComments and its network load run only
     * once per activity.
     */
    boolean loadcomment=false;
    boolean loadedcomment=false;
    boolean refresh=true;
    boolean showcomment=false;
    /**
     * Re-read in onCreate and onResume. While it is false, focusing or typing in the comment box
     * opens LoginRegActivity, and the hint asks the user to log in.
     */
    boolean login = false;
    /**
     * Path parts for the comic variant. onCreate and onResume replace them with the manga values
     * when wx.isMangaApp is true. getHtml uses urlinfo, urlcomic and urlcomics both as the remote
     * folder and as the cache subfolder.
     */
    String urlinfo="info";
    String urlcomic="comic";
    String urlcomics="comics";
    String urlm="";
    String urli="/i/";
    String url0="/0/";
    String urle="s.jpg";
    String itemid;
    String itemname;
    String itemupdate;
    String iteminfo;
    String itemtitle;
    String itempic;
    String unreadch;
    String select;
    /**
     * Labels built around chapter and page numbers, for example chprefix + 12 + chsufix. The manga
     * variant swaps them for its own prefixes and empty suffixes.
     */
    String chprefix="第";
    String chsufix="話";
    String pageprefix="第";
    String pagesufix="頁";
    String chfan="番外篇";
    String latestvol="集";
    String lastvol="集";
    /**
     * history, download and queue hold chapter ids. The code searches them for "," + id + ",", so
     * only whole ids match: 12 is not found inside ",120,".
     */
    String history;
    String download;
    String queue;
    String ad;
    String ads;
    String vpadn;
    /**
     * fodateformat parses the last update date from the info text, and dateformat formats it for
     * display. The manga variant changes both patterns.
     */
    String dateformat="yyyy-MM-dd";
    String fodateformat="yyyy-MM-dd hh:mm:ss";

    /**
     * Longest title kept by initView before the name is cut. It is 12 characters for the comic
     * variant and 20 for the manga variant.
     */
    int titlelen=12;

    /**
     * One loader shared by every comment row for the commenters' face pictures.
     */
    BitmapLoader bitmapLoader=new BitmapLoader();

    Refresh refreshView;
    Scroll scrollView;

    private NativeAd nativeAd;
    private AdView faceAD;

    /**
     * Created by the first startDownload. Once it is non-null, later calls return at once, so
     * DownloadService is started at most once per activity instance.
     */
    ServiceConnection serviceconn;
    DownloadService.ServiceBinder serviceBinder;

    /**
     * Raw chapter code list, "|"-separated, filled by the third load thread. It is null or empty
     * until that thread finishes, and in that case getcode and the addDownload* methods find
     * nothing to queue.
     */
    String allcodes;
    /**
     * Periodic refresh while chapters are queued. It is null when not running, and startTimer
     * creates one only when it is null.
     */
    Timer timer;
    LinearLayout layout_loading;
    String comichtml;
    /**
     * Comment total shown in the "new comments" heading. It is read from field 8 of the newest
     * record, and a local delete counts it down.
     */
    String total="";
    /**
     * Ids of comments this user liked, looked up as "," + id + ",". It is re-read after each like
     * toggle.
     */
    String liked="";
    /**
     * Comment ids liked and unliked since the last send, comma-joined. submitLike adds to them and
     * sendLikes sends and clears them.
     */
    String newlikes="";
    String newunlikes="";
    /**
     * Value from wx.getAdmin. A value above 0 shows the delete, mass-delete and block controls on
     * every comment row.
     */
    int admin=0;

    float density;
    private Animation layoutAnim;
    /**
     * moveFooter caps a footer's bottom margin at footerBottom * 3, which is 180 px.
     */
    int footerMove=0;
    int footerBottom=60;
    /**
     * Suffix of the "footer_" tag that moveFooter and resetFooter look up.
     */
    int currentpage=0;
    /**
     * Comment page to fetch next. It stays -1 until the first bound comment row reports a page
     * count above 0. loadNextPage fetches that page and then counts down.
     */
    int nextpage=-1;
    /**
     * Runs on the main thread and turns worker results into UI work. The codes are: 1 info text to
     * initView, 2 chapter list to initVC, 5 timer tick to refreshchapter, 8 end of the info-page
     * refresh, 61 post result, 111 first comment page, and 112 a further comment page.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String html = (String) msg.obj;
                initView(html);
            }

            if (msg.what == 2) {
                String html = (String) msg.obj;
                initVC(html);
            }

            if (msg.what == 5) {
                refreshchapter();
            }

            if (msg.what == 8) {
                refreshView.finishRefresh();
            }

            if (msg.what == 61) {
                String html = (String) msg.obj;
                refreshComment(html);
            }

            if (msg.what == 111) {
                String comment = (String) msg.obj;
                initComment(comment);
                commentRefreshView.finishRefresh();
            }

            if (msg.what == 112) {
                String comment = (String) msg.obj;
                appendComment(comment);
            }
        }
    };

    /**
     * Compared with each comment's uid, so the delete control appears on the user's own comments.
     */
    String userid="";
    String newhtml="";
    /**
     * Decides whether a tap on the continue button opens the chapter. When it is false, the tap
     * only marks the chapter in its grid and sets goch back to true. initView sets it to true,
     * while onResume and download mode set it to false.
     */
    boolean goch=true;
    /**
     * While true, a tap on a grid cell queues or unqueues the chapter through addDownload instead
     * of opening it.
     */
    boolean downloadmode=false;
    boolean scrolllast=false;
    boolean idle=true;
    /**
     * True while a request for a further comment page is out, so scroll events at the bottom send
     * no duplicate requests. appendComment clears it.
     */
    boolean footerloading=false;
    /**
     * Folder for comment pages. initComments switches it to the manga folder for that variant.
     */
    String urlcomment="comment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        // The caller passes the title id, its name and its last update string. getHtml compares
        // the update string with the cache file's age.
        Intent it = getIntent();
        itemid = it.getStringExtra("itemid"); //读取book id
        itemname = it.getStringExtra("itemname");
        itemupdate = it.getStringExtra("itemupdate");

        // The screen width sets both scroll pages and the snapping step. The screen height sets
        // the bttop threshold. The density converts the dp sizes used throughout.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        density = this.getResources().getDisplayMetrics().density;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        final ActionBar actionBar = getSupportActionBar();
        // Without a support action bar the method returns here, so no data is loaded and no views
        // are wired.
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(R.string.back);
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true); // 左侧添加一个默认的返回图标
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setIcon(null);
        actionBar.setLogo(null);

        // The manga variant replaces path parts, labels, title length and date formats before any
        // of them are used to build URLs or text.
        if (wx.isMangaApp(this)) {
            urli="/m/";
            url0="/1/";
            urle=".jpe";
            urlm="&m=1";
            urlinfo="minfo";
            urlcomic="manga";
            urlcomics="mangas";
            chprefix="Ch.";
            chsufix="";
            pageprefix="Page ";
            pagesufix="";
            chfan="Special";
            latestvol="";
            lastvol="";
            titlelen=20;
            dateformat="MMM dd,yyyy";
            fodateformat="MM/dd/yyyy hh:mm:ss";
        }

        layout_loading = (LinearLayout)findViewById(R.id.item_load);
        // These records are read before the grids exist. LoaderAdapter.getView reads history and
        // download when it colours and marks cells.
        lastvisit = db.getLastVisitCh(this, itemid);
        history = db.getHistorys(this, itemid);
        download = db.getDownloads(this, itemid);
        // If chapters of this title are already queued, the refresh ticks resume at once.
        startTimer();

        login = wx.checkLogin(this);
        refreshView = (Refresh) findViewById(R.id.item_refreshview);
        commentRefreshView = (Refresh) findViewById(R.id.comment_refreshview);
        refreshView.setRefreshListener(this);
        commentRefreshView.setRefreshListener(this);

        // The three loads run in parallel. The first two post their text to handler, as codes 1
        // and 2. The third only stores allcodes, so download actions do nothing for a chapter
        // until it has finished.
        Thread t = new Thread() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                String html = getHtml(itemid, urlinfo,false);
                message.obj = html;
                handler.sendMessage(message);
            }

        };
        t.start();

        Thread t2 = new Thread() {
            public void run() {
                Message message = new Message();
                message.what = 2;
                comichtml = getHtml(itemid, urlcomic, false);
                message.obj = comichtml;
                handler.sendMessage(message);
            }

        };
        t2.start();

        Thread t3 = new Thread() {
            public void run() {
                allcodes = getHtml(itemid, urlcomics, false);
            }

        };
        t3.start();

        // These calls run before any handler message is processed, because the messages are only
        // handled after onCreate returns. So hs, scrollView and commentScrollView exist by the
        // time initView and initVC wire their listeners.
        initActionBar();
        initAD();
        initTracker();
        initScroll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manga values are set again on each resume. This block leaves fodateformat and chfan
        // as onCreate left them.
        if (wx.isMangaApp(this)) {
            urli="/m/";
            url0="/1/";
            urle=".jpe";
            urlm="&m=1";
            urlinfo="minfo";
            urlcomic="manga";
            urlcomics="mangas";
            chprefix="Ch.";
            chsufix="";
            pageprefix="Page ";
            pagesufix="";
            latestvol="";
            lastvol="";
            titlelen=20;
            dateformat="MMM dd,yyyy";
        }
        Log.v("comic", "group:" + currentgroup);
        login = wx.checkLogin(this);
        // These are re-read because ContentActivity or the download service may have changed them
        // while this screen was hidden.
        history = db.getHistorys(this, itemid);
        download = db.getDownloads(this, itemid);
        queue = db.getQueues(this, itemid);
        lastvisit = db.getLastVisitCh(this, itemid);
        startTimer();

        // Only the grid named by currentgroup is redrawn, so its read colours and download
        // backgrounds match the fresh history, download and queue.
        if (currentgroup == -1) {
            lastvol=getResources().getString(R.string.vol);
            GridView gridview = (GridView) findViewById(R.id.item_vollist);
            if (gridview.getAdapter() != null) {
                LoaderAdapter la = (LoaderAdapter) gridview.getAdapter();
                la.notifyDataSetChanged();
            }
        } else if (currentgroup == 0) {
            lastvol=getResources().getString(R.string.ch);
            GridView gridview = (GridView) findViewById(R.id.item_chlist);
            if (gridview.getAdapter() != null) {
                LoaderAdapter la = (LoaderAdapter) gridview.getAdapter();
                la.notifyDataSetChanged();
            }
        } else  if (currentgroup > 0) {
            lastvol=getResources().getString(R.string.ch);
            LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
            GridView gridview = (GridView) ll.findViewWithTag("gridview" + currentgroup);
            if (gridview.getAdapter() != null) {
                LoaderAdapter la = (LoaderAdapter) gridview.getAdapter();
                la.notifyDataSetChanged();
            }
        }

        // Unless the cache setting is "1", returning to this screen drops the cached pages of the
        // last visited chapter. delCache itself does nothing when wx.checkNetwork is false.
        String setting_cache = wx.getSetting(this, "cache");
        if (lastvisit > 0 && !setting_cache.equals("1")) {
            delCache(lastvisit);
        }

        EditText et = (EditText) findViewById(R.id.item_edit);
        et.setHint(login?R.string.postcomment:R.string.postlogin);

        // For example, lastvisit 12 with lastpage 3 gives chprefix + "12" + lastvol + "3" + the
        // page word. A last page of 1 or less leaves the page part off, and ids of 8000 and up
        // show chfan alone.
        Button bt1 = (Button)findViewById(R.id.item_bt1);
        int lastpage=db.getLastPage(this, itemid, "" + lastvisit);
        if (lastvisit  > 0) {
            String chs=chprefix + lastvisit + lastvol + (lastpage>1?lastpage + getResources().getString(R.string.page) : "");
            if (lastvisit >=8000) {
                chs=chfan;
            }

            bt1.setText(getResources().getString(R.string.item_bt1)  +  "\r\n" + chs);
            bt1.setVisibility(View.VISIBLE);
        } else {
            bt1.setVisibility(View.GONE);
        }
        bt1.setTextColor(Color.WHITE);
        if (!bt1.getText().toString().trim().isEmpty()) {
            bt1.setEnabled(true);
        }
        // After resuming, the first tap on the continue button only marks the chapter in its grid,
        // until initView or that tap sets goch back to true.
        goch=false;
    }

    /**
     * Deletes the files of one chapter from the internal cache and from its copy under external
     * storage, then drops the chapter's queue and download records. Nothing is deleted when
     * wx.checkNetwork is false.
     */
    private void delCache(int chapterid) {
        if (!wx.checkNetwork(this)) return;
        File cacheRoot = this.getCacheDir();
        // The chapter folder under the internal cache, laid out as urlcomics/itemid/chapterid.
        File cacheDirectory = new File(cacheRoot, "/" + urlcomics + "/" + itemid + "/" + chapterid + "/");
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // This mirrors the absolute internal cache path under the external storage root. It
            // replaces the root only when that folder is writable, so cacheDirectory2 may be the
            // same folder as cacheDirectory.
            File file = new File(Environment.getExternalStorageDirectory(), cacheRoot.getAbsolutePath());
            if (file.canWrite()) {
                cacheRoot = file;
            }
        }
        File cacheDirectory2 = new File(cacheRoot, "/" + urlcomics + "/" + itemid + "/" + chapterid + "/");
        if (cacheDirectory.exists()) {
            File[] files=cacheDirectory.listFiles();
            // Only plain files are removed. Subfolders and the chapter folder itself stay.
            for(int i=0;i<files.length;i++){
                if(files[i].isFile()){
                    files[i].delete();
                }
            }
        }
        if (cacheDirectory2.exists()) {
            File[] files=cacheDirectory2.listFiles();
            for(int i=0;i<files.length;i++){
                if(files[i].isFile()){
                    files[i].delete();
                }
            }
        }
        // The queue and download records go too, so the grid stops showing the chapter as
        // downloaded.
        db.removeQueueAndDownload(this, itemid, "" + chapterid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the timer thread from posting code 5 to handler after the activity is
        // gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if(wm != null) {
            wm.removeView(bttop);
        }
    }
    
    /**
     * Returns the page text for one type and one id, using the cache when possible. With delete
     * false, the cached file is read, and it is kept only when it is not empty, itemupdate parses
     * as yy-MM-dd, and the file was modified at or after that date. In every other case the page
     * is fetched. With delete true the fetch always happens. The method does network work, so it
     * must run off the main thread.
     */
    public String getHtml(String itemid, String type,boolean delete) {
        String url = wx.baseUrl + "/" + type + "/" + itemid + ".html";
        String filefolder = this.getCacheDir() + "/" + type + "/";
        String filename = filefolder  + itemid + ".html";
        File f = new File(filename);
        String html = "";
        if (delete==false) {
            delete=true;
            html = wx.getfile(filename);
            if (!html.isEmpty() && itemupdate!=null && !itemupdate.isEmpty()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
                try {
                    Date date = sdf.parse(itemupdate);
                    // cached file is newer than the last update, keep using it
                    if (f.lastModified() >= date.getTime()) {
                        delete = false;
                    }
                } catch (ParseException e) {

                }
            }
        }

        if(delete) {
            // A remote reply replaces the cache only when it passes the check for its type. The
            // chapter list must contain the ch marker, the info text a "|", and the code list must
            // not be a 404 page. Otherwise the cached text, possibly "", is returned.
            String remote = wx.geturl(url);
            if (!remote.isEmpty()) {
                if ((type==urlcomic && remote.indexOf("<!--ch-->")>=0)
                        || (type==urlinfo && remote.indexOf("|")>=0)
                        || (type==urlcomics && remote.indexOf("<title>404")<0)){
                    wx.saveHtml(filename, remote);
                    return remote;
                }
            }
        }

        return html;
    }

    /**
     * On the info page, all three pages are fetched again with the cache bypassed. On the comments
     * page, the first comment page is fetched again, and the code 111 handler ends that refresh.
     */
    public void onRefresh(Refresh view) {
        if (currentTab==0) {
            Thread t = new Thread() {
                public void run() {
                    Message message = new Message();
                    message.what=1;
                    String html = getHtml(itemid, urlinfo,true);
                    message.obj=html;
                    handler.sendMessage(message);
                }

            };
            t.start();
            Thread t2 = new Thread() {
                public void run() {
                    Message message = new Message();
                    message.what = 2;
                    comichtml = getHtml(itemid, urlcomic, true);
                    message.obj = comichtml;
                    handler.sendMessage(message);
                }

            };
            t2.start();

            Thread t3 = new Thread() {
                public void run() {
                    allcodes = getHtml(itemid, urlcomics, true);
                    // The one-second delay keeps the refresh indicator up briefly after the code
                    // list arrives, then code 8 calls finishRefresh.
                    handler.sendEmptyMessageDelayed(8, 1000);
                }
            };
            t3.start();
        } else {
            final String url = wx.baseUrl + "/" + urlcomment + "/" + itemid + ".html";
            Thread t = new Thread() {
                public void run() {
                    Message message = new Message();
                    message.what = 111;
                    String html = wx.geturl(url);
                    message.obj = html;
                    handler.sendMessage(message);
                }
            };
            t.start();
        }
    }

    /**
     * Shows one banner chosen by the adfirst field of a randomly picked ad configuration. VIP
     * users and configurations whose getAdmob value is empty get no ad. The admob branch uses that
     * value as the ad unit id.
     */
    public void initAD() {
        if (wx.isVip(this)>0) return;
        ads = wx.getRandomAD(this).trim();

        ad = wx.getAdmob(ads,1);
        if (ad.isEmpty()) return;

        String firsttype = wx.getAD(ads, "adfirst");
        String sitemaji = wx.getAD(ads, "sitemaji");
        String facebook = wx.getAD(ads, "facebook");
        if (facebook.isEmpty()) {
            facebook = "YOUR_FACEBOOK_PLACEMENT_ID";
        }
        Log.i("comic","initad:" + firsttype);
        if (firsttype.equals("sitemaji")) {
            if(sitemaji.isEmpty()) {
                sitemaji="YOUR_SITEMAJI_ID";
            }
            Sitemaji.getInstance().init(sitemaji);
            SiteMajiWebView webView = (SiteMajiWebView) findViewById(R.id.sitemajiView);
            webView.run(SiteMajiWebView.MODEL.M320x50);
        } else if (firsttype.equals("native")) {
            nativeAd = new NativeAd(this, facebook);
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Callbacks for any ad other than the one loaded here are ignored.
                    if (ad != nativeAd) {
                        return;
                    }

                    // Setting the Text
                    String adTitle = nativeAd.getAdTitle();
                    nativeAd.getAdCoverImage();
                    nativeAd.getAdIcon();
                    nativeAd.getAdSocialContext();
                    nativeAd.getAdCallToAction();
                    nativeAd.getAdBody();
                    nativeAd.getAdStarRating();

                    LinearLayout AdUnit = new LinearLayout(getBaseContext());
                    TextView NativeAdTitle = new TextView(getBaseContext());

                    NativeAdTitle.setText(adTitle);
                    AdUnit.addView(NativeAdTitle);
                    LinearLayout fb = (LinearLayout) findViewById(R.id.item_ad);
                    fb.addView(AdUnit);
                    nativeAd.registerViewForInteraction(AdUnit);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }
            });
            nativeAd.loadAd();
        } else if (firsttype.equals("facebook")) {
            LinearLayout fb = (LinearLayout) findViewById(R.id.item_ad);
            faceAD = new AdView(this, facebook, AdSize.BANNER_320_50);

            fb.addView(faceAD);
            faceAD.setAdListener(new AdListener(){

                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }
            });

            faceAD.loadAd();
        } else if (firsttype.equals("admob")) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.item_ad);
            com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
            adView.setAdUnitId(ad);
            adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            ll.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Puts the download and share buttons into the action bar's custom view, aligned right, and
     * wires the heart image in the layout to toggle the bookmark.
     */
    public void initActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LinearLayout ll = new LinearLayout(this);
        ImageView bookmark=(ImageView)findViewById(R.id.item_bookmark);
        bookmark.setClickable(true);
        if (db.checkBookmark(this, itemid)) {
            bookmark.setImageDrawable(getResources().getDrawable(R.drawable.heart1));
        }
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView iv=(ImageView)view;
                // Bookmarking waits for initView, which is what sets itemname.
                if (itemname==null || itemname.isEmpty()) return;
                if (!db.checkBookmark(view.getContext(), itemid)) {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.heart1));
                    addBookmark();
                } else {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.heart0));
                    delBookmark();
                }
                Animation anim= AnimationUtils.loadAnimation(view.getContext(),R.anim.scale);
                view.startAnimation(anim);
            }
        });

        Button btbookmark = new Button(this);
        btbookmark.setText(R.string.bookmark);
        btbookmark.setBackgroundResource(R.color.color_addbookmarkbg);
        btbookmark.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // 图标边缘的空白处
        layoutparams.setMargins(1, 1, 1, 1);
        btbookmark.setLayoutParams(layoutparams);
        btbookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemname==null || itemname.isEmpty()) return;

                addBookmark();
            }
        });

        Button btdownload= new Button(this);
        // setDownloadMode finds this button by its tag, to recolour it when the mode changes.
        btdownload.setTag("btdownload");
        btdownload.setText(R.string.download);
        btdownload.setPadding(1,1,1,1);
        btdownload.setBackgroundResource(R.color.color_adddownloadbg);
        btdownload.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams layoutparams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // 图标边缘的空白处
        layoutparams2.setMargins(1, 1, 1, 1);
        btdownload.setLayoutParams(layoutparams2);
        ll.addView(btdownload);

        Button btshare= new Button(this);
        btshare.setTag("btshare");
        btshare.setText(R.string.share);
        btshare.setPadding(1,1,1,1);
        btshare.setBackgroundResource(R.color.color_addsharebg);
        btshare.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams layoutparams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // 图标边缘的空白处
        layoutparams3.setMargins(1, 1, 1, 1);
        btshare.setLayoutParams(layoutparams3);
        btshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/*;image/*");

                // The picture shared is the external copy of the cached cover, then the internal
                // copy, and otherwise the app icon resource.
                Uri uri = null;
                String filename = getCacheDir() + "/pics/" + itemid + ".jpe";
                if (new File(wx.getSdFile(filename)).exists()) {
                    uri = Uri.fromFile(new File(wx.getSdFile(filename)));
                } else if (new File(filename).exists()) {
                    uri = Uri.fromFile(new File(filename));
                } else {
                    uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.icon_manga);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, itemname);
                String url="http://m.examplesite.example/comic/manga-" + itemid + ".html";
                if (wx.isMangaApp(v.getContext())) url="http://othersite.example";
                intent.putExtra(Intent.EXTRA_TEXT, itemname + "\r\n" + iteminfo + "\r\n" + url);
                intent.putExtra("sms_body", iteminfo);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.share)));
            }
        });
        ll.addView(btshare);

        if (wx.isMangaApp(this)) {
            btbookmark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            btdownload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            btshare.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        } else {
            btbookmark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            btdownload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            btshare.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        }

        btdownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemname==null || itemname.isEmpty()) return;

                setDownloadMode();

            }
        });

        ll.setGravity(Gravity.RIGHT);
        ActionBar.LayoutParams alp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.setMargins(0,0,0,0);
        actionBar.setCustomView(ll, alp);
    }

    /**
     * The stored label joins the name and latestch, which is still 0 if initVC has not run. The
     * toast sits near the top left, offset 40 and 60 dp.
     */
    private void addBookmark() {
        db.addBookmark(this, itemid, itemname + "-" + latestch);
        Toast toast = Toast.makeText(this,R.string.bookmarked,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.LEFT|Gravity.TOP,(int)(density*40),(int)(density*60));
        toast.show();
    }

    private void delBookmark() {
        db.delBookmark(this, itemid);
        Toast toast = Toast.makeText(this,R.string.bookmarkdel,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.LEFT|Gravity.TOP,(int)(density*40),(int)(density*60));
        toast.show();
    }

    private void reloadcode() {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = wx.geturl(wx.baseUrl + "/" + urlcomics + "/" + itemid + ".html");
                    handler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * allcodes is a "|"-separated list of records, each starting with the chapter id and a space.
     * The trailing space in the match keeps id "12" from matching a record for "120". Returns ""
     * when nothing matches, or while the codes are still loading.
     */
    private String getcode(String id) {
        String code = "";
        if (allcodes == null || allcodes.isEmpty()) {
            return "";
        }

        String[] cs = allcodes.split("\\|");
        for (int i = 0; i < cs.length; i++) {
            if (cs[i].startsWith(id + " ")) {
                code = cs[i];
                Log.i("comic", "found");
                break;
            }
        }
        return code.trim();
    }

    /**
     * A code record holds space-separated fields: chapter id, image host channel, type, page count
     * and key. One URL is built per page, so a count of 0 gives an empty array.
     */
    private  String[] getimgs( String code, String cid) {
        String[] imgpara = code.split(" ");
        String channel=imgpara[1];
        String type=imgpara[2];
        String piccount=imgpara[3];
        String key=imgpara[4];
        String url="http://img" + channel + ".examplesite.example/" + type +  "/" + itemid + "/" + cid + "/";
        int max=Integer.parseInt(piccount);
        String[] imgurl=new String[max];
        for(int j=0;j<max;j++) {
            int j2=j/10%10;
            int j1=j%10*3;
            int ikey=j2+j1;
            // Each page takes a 3-character slice of key starting at (j/10)%10 + (j%10)*3. For j
            // = 0 the offset is 0; for j = 13 it is 1 + 9 = 10, so the slice is chars 10..12 and
            // the file is "014_" plus that slice plus ".jpg". For j up to 99 the largest offset is
            // 9 + 27 = 36, so key needs at least 39 characters.
            String textkey=key.substring(ikey, ikey+3);
            String pagenum=String.format("%03d",j+1);
            imgurl[j] = url + pagenum  + "_" + textkey + ".jpg";
        }
        return imgurl;
    }

    /**
     * Run on each timer tick. It re-reads download and queue, then redraws each grid that has an
     * adapter, so the queued-chapter percentages and backgrounds update. Once the queue is empty
     * the timer is stopped.
     */
    public void refreshchapter(){
        download = db.getDownloads(this, itemid);
        queue = db.getQueues(this, itemid);

        GridView gridview = (GridView) findViewById(R.id.item_vollist);
        if (gridview != null && gridview.getAdapter() != null) {
            LoaderAdapter la = (LoaderAdapter) gridview.getAdapter();
            la.notifyDataSetChanged();
        }
        GridView gridview2 = (GridView) findViewById(R.id.item_chlist);
        if (gridview2 != null && gridview2.getAdapter() != null) {
            LoaderAdapter la = (LoaderAdapter) gridview2.getAdapter();
            la.notifyDataSetChanged();
        }

        LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
        GridView gridviewx = (GridView) ll.findViewWithTag("gridview" + currentgroup);
        if (currentgroup > 0 && gridviewx != null && gridviewx.getAdapter() != null) {
            LoaderAdapter la = (LoaderAdapter) gridviewx.getAdapter();
            la.notifyDataSetChanged();
        }

        if (queue.isEmpty()) {
            if (timer!=null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Download mode needs a logged-in user, or a dialog offers LoginRegActivity, and wx.isVip
     * above 0, or a dialog asks to upgrade. Otherwise the mode toggles. Switching it on hides the
     * info block and the cover, shows the download panel and recolours the action bar button.
     * Switching it off reverses this.
     */
    public void setDownloadMode() {
        ActionBar actionBar = getSupportActionBar();
        Button bt=(Button)actionBar.getCustomView().findViewWithTag("btdownload");

        if (!wx.checkLogin(this)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.pleaselogin));  //设置标题
            dialog.setPositiveButton(R.string.login, new AlertDialog.OnClickListener() {//添加确定按钮
                @Override
                public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                    Intent it=new Intent(getBaseContext(), LoginRegActivity.class);
                    startActivity(it);
                }
            });
            dialog.setCancelable(true);
            dialog.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {//添加返回按钮
                @Override
                public void onClick(DialogInterface dialog, int which) {//响应事件

                }
            });
            dialog.create();
            dialog.show();
            return;
        }

        if (wx.isVip(this)<=0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.pleaseupgrade));
            dialog.setMessage(getResources().getText(R.string.goupgrade));
            dialog.setCancelable(true);
            dialog.setNegativeButton(R.string.ok, new AlertDialog.OnClickListener() {//添加返回按钮
                @Override
                public void onClick(DialogInterface dialog, int which) {//响应事件

                }
            });
            dialog.create();
            dialog.show();
            return;
        }

        LinearLayout ll=(LinearLayout)findViewById(R.id.item_view);
        ImageView bookmark=(ImageView)findViewById(R.id.item_img);
        LinearLayout dl=(LinearLayout)findViewById(R.id.item_download);
        TextView tv=(TextView)findViewById(R.id.item_dltext);
        if (downloadmode) {
            downloadmode=false;
            goch=true;
            dl.setVisibility(View.GONE);
            ll.setVisibility(View.VISIBLE);
            bookmark.setVisibility(View.VISIBLE);
            bt.setTextColor(Color.WHITE);
            bt.setBackgroundResource(R.color.color_adddownloadbg);
        } else {
            downloadmode=true;
            goch=false;
            bookmark.setVisibility(View.INVISIBLE);
            ll.setVisibility(View.GONE);
            dl.setVisibility(View.VISIBLE);
            tv.setText(tv.getText().toString().replace("20",""+wx.maxdownload));
            tv.setText("");
            bt.setTextColor(Color.YELLOW);
            bt.setBackgroundResource(R.drawable.bgdownload);
        }
        // The three panel buttons are wired again on every toggle, replacing their listeners.
        initDownloadBt();
    }

    /**
     * Queues chapters from the front of allcodes, skipping any already queued or downloaded. The
     * count check follows each add, so max 5 adds up to 6 chapters: after the sixth add j is 6,
     * which is greater than 5. Skipped chapters do not count. Reaching wx.maxqueue shows a toast
     * and stops.
     */
    public void addDownloadTop(int max) {
        if (allcodes!=null && !allcodes.isEmpty()) {
            int j = 0;
            String[] allcode = allcodes.split("\\|");
            for (int i = 0; i < allcode.length; i++) {
                String code = allcode[i];
                String chapterid = code.split(" ")[0].trim();
                if (queue.indexOf("," + chapterid + ",") >= 0 || download.indexOf("," + chapterid + ",") >= 0) {
                } else {
                    Log.i("comic", "chapterid:" + chapterid);
                    if (db.getTotalQueue(this) < wx.maxqueue) {
                        db.addQueue(this, itemid, itemname, chapterid, code);
                    } else {
                        // The limit message comes from a string resource, and its number is
                        // replaced with wx.maxqueue.
                        Toast toast = Toast.makeText(this, getResources().getString(R.string.maxqueue).replace("50", "" + wx.maxqueue), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                    }
                    j++;
                }
                if (j>max) break;
            }
        }
        startTimer();
        // The first group is then opened and the page scrolled to the top, where the new queue
        // marks show.
        expandVol(true);
    }

    /**
     * The same as addDownloadTop but walks allcodes from the end, then opens the last group and
     * scrolls to the bottom.
     */
    public void addDownloadLast(int max) {
        if (allcodes!=null && !allcodes.isEmpty()) {
            int j = 0;
            String[] allcode = allcodes.split("\\|");
            for (int i = allcode.length - 1; i >= 0; i--) {
                String code = allcode[i];
                String chapterid = code.split(" ")[0];
                if (queue.indexOf("," + chapterid + ",") >= 0 || download.indexOf("," + chapterid + ",") >= 0) {
                } else {
                    if (db.getTotalQueue(this) < wx.maxqueue) {
                        db.addQueue(this, itemid, itemname, chapterid, code);
                    } else {
                        Toast toast = Toast.makeText(this, getResources().getString(R.string.maxqueue).replace("50", "" + wx.maxqueue), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                    }
                    j++;
                }
                if (j>max) break;
            }
        }
        startTimer();
        expandVol(false);
    }

    /**
     * Re-reads queue, and starts the ticks only when chapters are queued and no timer runs. The
     * TimerTask runs on the timer's own thread, so it only posts code 5. The first tick comes
     * after 200 ms, then one every second.
     */
    public void startTimer() {
        queue = db.getQueues(this, itemid);
        if (!queue.isEmpty() && timer==null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(5);
                }
            }, 200, 1000);
        }
    }

    /**
     * Queues every chapter in allcodes in order, with no check for chapters already queued or
     * downloaded. It stops with a toast at wx.maxqueue.
     */
    public void addDownloadAll() {
        if (allcodes!=null && !allcodes.isEmpty()) {
            String[] allcode = allcodes.split("\\|");
            for (int i = 0; i < allcode.length; i++) {
                String code = allcode[i];
                String chapterid = code.split(" ")[0];
                if (db.getTotalQueue(this) < wx.maxqueue) {
                    db.addQueue(this, itemid, itemname, chapterid, code);
                }else {
                    Toast toast=Toast.makeText(this, getResources().getString(R.string.maxqueue).replace("50",""+wx.maxqueue),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    break;
                }
            }
        }
        startTimer();
    }

    /**
     * Toggles one chapter. tid holds the chapter id shown in the cell. A queued chapter is
     * removed, and its cell shows the downloaded or normal background. An unqueued one is added
     * when the total queue is below wx.maxqueue. When getcode finds no record, nothing happens.
     */
    public void addDownload(TextView tid, TextView chs) {
        String chapterid = (String) tid.getText();
        String code = getcode(chapterid);
        if (!code.isEmpty()) {
            download = db.getDownloads(this, itemid);
            if (queue.indexOf("," + chapterid + ",") >= 0) {
                if (download.indexOf("," + chapterid + ",") >= 0) {
                    chs.setBackgroundResource(R.drawable.chdownload);
                } else {
                    chs.setBackgroundResource(R.drawable.chnormal);
                }
                db.removeQueue(this, itemid, chapterid);
            } else if (db.getTotalQueue(this) < wx.maxqueue) {
                chs.setBackgroundResource(R.drawable.chdown);
                db.addQueue(this, itemid, itemname, chapterid, code);
            } else {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.maxqueue).replace("50", "" + wx.maxqueue), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            startTimer();
            startDownload();
        }
    }

    /**
     * serviceconn is only created here, never bound, and works as a flag: the service is started
     * on the first call only.
     */
    public void startDownload() {
        if (serviceconn != null) return;
        serviceconn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i("service", "connect:" + name);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        startService(new Intent(this, DownloadService.class));
    }

    /**
     * Fills the info page from the "|"-separated info text. Fields 3 to 12 are category, name,
     * version, status, authors, last date, intro, score and the comment flag. Fields that are
     * missing keep their defaults. goch is set before the empty check, so even an empty reply
     * re-enables the continue button.
     */
    public void initView(String html) {
        goch = true;
        if (html.trim().isEmpty()) return;
        // These prefixes are stripped so the first field starts at the text itself.
        if (html.startsWith("<!DOCTYPE html>")) {
            html = html.substring("<!DOCTYPE html>".length());
        }
        if (html.startsWith("<META http-equiv=\"Content-Type\" content=\"text/html; charset=big5\">")) {
            html=html.substring("<META http-equiv=\"Content-Type\" content=\"text/html; charset=big5\">".length());
        }

        String[] source1 = html.split("\\|");

        String book_name="";

        String book_ver = "";
        String book_status = "";

        String  book_authors= "";
        String  book_lastdate= "";
        String  book_intro= "";
        String  book_score= "";
        String book_pl="0";

        if (source1.length>4)  book_name = source1[4];
        if (source1.length>6)  book_ver = source1[6];
        if (source1.length>7)  book_status = source1[7];
        if (source1.length>8)  book_authors = source1[8];
        if (source1.length>9)  book_lastdate = source1[9];
        if (source1.length>10)  book_intro = source1[10];
        if (source1.length>11)  book_score = source1[11];
        if (source1.length>12)  book_pl = source1[12];

        if (source1.length < 3) return;
        TextView name = (TextView)findViewById(R.id.item_name);
        // The name is cut to titlelen characters, and single quotes become spaces before it is
        // stored in history and the bookmark.
        itemname = wx.u2c(book_name);
        itemname = itemname.replaceAll("'"," ");

        if (itemname.length()>titlelen) itemname=itemname.substring(0,titlelen);
        db.addHistory(this, itemid, itemname, "0", "");
        db.updateBookmark(this, itemid, itemname + "-" + book_ver);

        // The status stays only when it equals the single literal checked here. For example, name
        // "ABC" with version "30" gives "ABC 1-30": the name in orange, the rest at 13 dp.
        book_status = book_status.equals("完") ? book_status : "";
        itemtitle = itemname + " 1-" + book_ver + book_status;

        SpannableString styledString = new SpannableString(itemtitle);
        styledString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff4000")), 0, itemname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledString.setSpan(new AbsoluteSizeSpan(13,true), itemname.length(), itemtitle.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        name.setText(itemname);
        TextView tv = (TextView)findViewById(R.id.item_name);
        tv.setText(styledString);

        TextView tv_category = (TextView)findViewById(R.id.item_category);
        String category=source1[3].trim();
        // Long categories are cut at the first space at index 8 or later, lose a trailing comma,
        // and get one per line. For example, "Action Comedy Drama" is cut at index 13 and becomes
        // "Action" and "Comedy" on two lines.
        if (category.length()>8) {
            if (category.indexOf(" ",8)>0) category=category.substring(0,category.indexOf(" ",8));
            if (category.endsWith(",")) {
                category=category.substring(0,category.length()-1);
            }
            category=category.replace(" ","\r\n");

        }
        tv_category.setText(category);

        TextView tv_author = (TextView)findViewById(R.id.item_author);
        book_authors=wx.u2c(book_authors);
        // Authors longer than 8 characters are broken at spaces, or else at commas. Failing both,
        // they are cut to 8 characters and drawn at 12 dp.
        if (book_authors.length()>8) {
            if (book_authors.indexOf(" ")>0) {
                book_authors=book_authors.replace(" ","\r\n");
            } else if (book_authors.indexOf(",")>0) {
                book_authors=book_authors.replace(",","\r\n");
            } else {
                book_authors=book_authors.substring(0,8);
                tv_author.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
            }
        }
        tv_author.setText(book_authors);

        // Scores "1" to "5" choose a star image. Any other value leaves the layout's default.
        if (!book_score.isEmpty()) {
            ImageView img = (ImageView) findViewById(R.id.item_score);
            if (book_score.equals("5")) {
                img.setImageDrawable(getResources().getDrawable(R.drawable.star5));
            } else if (book_score.equals("4")) {
                img.setImageDrawable(getResources().getDrawable(R.drawable.star4));
            } else if (book_score.equals("3")) {
                img.setImageDrawable(getResources().getDrawable(R.drawable.star3));
            } else if (book_score.equals("2")) {
                img.setImageDrawable(getResources().getDrawable(R.drawable.star2));
            } else if (book_score.equals("1")) {
                img.setImageDrawable(getResources().getDrawable(R.drawable.star1));
            }
        }

        final TextView tv_info = (TextView)findViewById(R.id.item_info);
        iteminfo = wx.htmldecode(wx.u2c(book_intro)).trim();
        tv_info.setText(iteminfo);
        tv_info.setLongClickable(true);
        tv_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap within 500 ms of the first toggles the description between 99 dp
                // and 210 dp high. A slower second tap only resets the count.
                if (clickCount == 0) {
                    // 重置记录上次点击的时间
                    preClickTime = System.currentTimeMillis();
                    clickCount++;
                } else if (clickCount == 1) {
                    long currTime = System.currentTimeMillis();
                    // 判断两次点击的间隔，如果小于500，则认为是双击事件
                    if (currTime - preClickTime < 500) {//判断为双击
                        TextView tv=(TextView)view;
                        if(tv.getMaxHeight()>(int)(density*99)) {
                            tv.setMaxHeight((int)(density*99));
                        } else {
                            tv.setMaxHeight((int)(density*210));
                        }
                    }
                    clickCount = 0;
                    preClickTime = 0;
                } else {
                    clickCount = 0;
                    preClickTime = 0;
                }
            }
        });

        // The date is read with fodateformat and shown with dateformat. If parsing fails, the
        // layout's text stays.
        SimpleDateFormat sdf = new SimpleDateFormat(fodateformat);
        SimpleDateFormat sdf2 = new SimpleDateFormat(dateformat);
        try {
            Date date = sdf.parse(book_lastdate);
            ((TextView)findViewById(R.id.item_lastupdate)).setText(sdf2.format(date));
        } catch (Exception e) {
        }

        // This local id from field 0 hides the field itemid. The cover is saved as itemid.jpe
        // under the external mirror of the cache when that path is writable, otherwise in the
        // internal cache.
        String itemid = source1[0];
        String url = wx.baseUrl + "/pics" + url0 + itemid + urle;
        String filefolder = this.getCacheDir() + "/pics/";
        String filename = filefolder + itemid + ".jpe";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + filename);
            if (file.canWrite()) {
                filename = Environment.getExternalStorageDirectory().getAbsolutePath() + filename;
            }
        }

        final ImageView iv = (ImageView)findViewById(R.id.item_img);
        ImgLoader imageLoader=new ImgLoader();
        imageLoader.loadDrawable(url, filename, -1, new ImgLoader.ImageCallback() {
            public void imageLoaded(Drawable drawable, String url, String filename) {
                if (iv != null && drawable != null) {
                    iv.setImageDrawable(drawable);
                }
            }
        });


        // The last character is an arrow replaced by an image, 14 dp square. The text turns red
        // when the comment flag is not "0", and a tap scrolls hs to the comments page.
        TextView tv_comm=(TextView)findViewById(R.id.item_commenttxt);
        String strcomment=getResources().getString(R.string.item_comment) + " ";
        Drawable pic = getResources().getDrawable(R.drawable.arrb);
        pic.setBounds(0, 0,(int)(density*14),(int)(density*14));
        SpannableString sp = new SpannableString(strcomment  + "→");
        sp.setSpan(new ImageSpan(pic, ImageSpan.ALIGN_BASELINE), strcomment.length(), strcomment.length()   + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (!book_pl.equals("0")) {
            tv_comm.setTextColor(Color.RED);
        }
        tv_comm.setText(sp);
        tv_comm.setClickable(true);
        tv_comm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                hs.smoothScrollTo(screenWidth,0);
            }
        });
        // The description's starting max height, used by the show/hide toggle to tell which state
        // it is in.
        infoheight = tv_info.getMaxHeight();
        final TextView showinfo=(TextView)findViewById(R.id.item_showinfo);
        showinfo.setClickable(true);
        // The toggle appears only for intros over 100 characters. Each tap switches between
        // infoheight and an unlimited 99999 px, and swaps the arrow image and label.
        if (book_intro.length()<=100) {
            showinfo.setVisibility(View.GONE);
        }else {
            showinfo.setVisibility(View.VISIBLE);
            Drawable arrd = getResources().getDrawable(R.drawable.arrd);
            arrd.setBounds(0, 0, (int) (density * 11), (int) (density * 11));
            ImageSpan ims = new ImageSpan(arrd, ImageSpan.ALIGN_BASELINE);
            String ss = "  " + getResources().getString(R.string.showinfo).trim();
            SpannableString str = new SpannableString(ss);
            str.setSpan(ims, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            showinfo.setText(str);
        }
        showinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tv=(TextView)view;
                if(tv_info.getMaxHeight()==infoheight) {
                    Drawable arrd = getResources().getDrawable(R.drawable.arru);
                    arrd.setBounds(0, 0, (int) (density * 11), (int) (density * 11));
                    ImageSpan ims=new ImageSpan(arrd, ImageSpan.ALIGN_BASELINE);
                    String ss = "  " + getResources().getString(R.string.hideinfo).trim();
                    SpannableString str = new SpannableString(ss);
                    str.setSpan(ims, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    tv.setText(str);
                    tv_info.setMaxHeight(99999);
                } else {
                    Drawable arrd = getResources().getDrawable(R.drawable.arrd);
                    arrd.setBounds(0, 0, (int) (density * 11), (int) (density * 11));
                    ImageSpan ims=new ImageSpan(arrd, ImageSpan.ALIGN_BASELINE);
                    String ss = "  " + getResources().getString(R.string.showinfo).trim();
                    SpannableString str = new SpannableString(ss);
                    str.setSpan(ims, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    tv.setText(str);
                    tv_info.setMaxHeight(infoheight);
                }
            }
        });
    }

    /**
     * Called when hs settles on a page. Page 0 hides the post bar and ends any refresh. Any other
     * page loads comments on its first visit and shows the post bar. Either way bttop follows the
     * page's own scroll position and the keyboard is hidden.
     */
    public void scrollTab(int id){
        if (id==0) {
            findViewById(R.id.item_post).setVisibility(View.GONE);
            refreshView.finishRefresh();
            if (scrollView.getScrollY() > screenHeight / 2) {
                bttop.setVisibility(View.VISIBLE);
            }else {
                bttop.setVisibility(View.INVISIBLE);
            }
            hideIme();
        } else {
            if (!loadcomment) {
                initComments();
                loadcomment=true;
            }
            if (commentScrollView.getScrollY() > screenHeight / 2) {
                bttop.setVisibility(View.VISIBLE);
            }else {
                bttop.setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.item_post).setVisibility(View.VISIBLE);
            hideIme();
        }
    }

    /**
     * Loads the first comment page as code 111 and wires the comment box. Focusing or typing while
     * logged out opens LoginRegActivity. The IME send action posts the trimmed text on a worker
     * thread and disables the box until refreshComment enables it again.
     */
    void initComments() {
        context=this;
        admin = wx.getAdmin(this);
        userid=wx.getUserID(this);
        if (wx.isMangaApp(this)) {
            urlcomment="mcomment";
            urlm="&m=1";
        }
        if (!itemid.isEmpty()) {
            liked=db.getLikes(this, itemid);
            final String url = wx.baseUrl + "/" + urlcomment + "/" + itemid + ".html";
            Log.i("comic", "itemid:" + itemid + " url:" + url);
            Thread t = new Thread() {
                public void run() {
                    Message message = new Message();
                    message.what = 111;
                    String html = wx.geturl(url);
                    message.obj = html;
                    handler.sendMessage(message);
                }

            };
            t.start();
        }

        final EditText editText = (EditText)findViewById(R.id.item_edit);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!login && hasFocus) {
                    Intent it=new Intent(view.getContext(), LoginRegActivity.class);
                    startActivity(it);
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!login) {
                    Intent it=new Intent(editText.getContext(), LoginRegActivity.class);
                    startActivity(it);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (login) {
                        final String text= v.getText().toString().trim();
                        if (!text.isEmpty()) {
                            v.setEnabled(false);
                            new Thread() {
                                public void run() {
                                    Message message = new Message();
                                    message.what = 61;
                                    message.obj = sendUrl(text);
                                    handler.sendMessage(message);
                                }
                            }.start();
                        }
                        hideIme();
                    } else {
                        Intent it=new Intent(v.getContext(), LoginRegActivity.class);
                        startActivity(it);
                    }
                }
                // Returning false lets the IME handle the action too.
                return false;
            }
        });
        editText.setHint(login?R.string.postcomment:R.string.postlogin);
    }

    /**
     * A showcomment setting of "0" leaves the comment container alone. Otherwise the container is
     * emptied and a CommentFragment for itemid is added with a fade, committed even if state was
     * saved.
     */
    void initCommentFragment() {
        String commentenabled= wx.getSetting(this, "showcomment");
        if (!commentenabled.equals("0")) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.item_comment);
            ll.removeAllViews();
            showcomment=true;
            if (!scrollView.canScrollVertically(1)) {
                findViewById(R.id.item_post).setVisibility(View.VISIBLE);
            }
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                commentFragment = new CommentFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ItemID", itemid);
                commentFragment.setArguments(bundle);
                transaction.add(R.id.item_comment, commentFragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A reply containing "|1|" is a successful post. Its field 2 is the new comment record, which
     * is put first through reloadComment, and the view scrolls to 100 dp below item_line. A "|0|"
     * reply shows the text from index 3 as an error. The box is enabled again in every case.
     */
    void refreshComment(String html) {
        EditText v=(EditText)findViewById(R.id.item_edit);
        v.setEnabled(true);
        if (html.indexOf("|1|")>=0) {
            String[] cs=html.split("\\|");
            String csv=cs[2];
            reloadComment(csv);
            v.setText("");
            commentScrollView.scrollTo(0, findViewById(R.id.item_line).getTop()+(int)(density*100));
        } else if (html.indexOf("|0|") >=0) {
            wx.alert(this, getResources().getString(R.string.error), html.substring(3));
        }
    }

    void hideIme(){
        InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * The text is emoji-encoded, then URL-encoded as GBK. If that encoding is unsupported, the
     * emoji-encoded text is sent unencoded. The call blocks on the network, so it runs on the
     * posting thread.
     */
    String sendUrl(String text) {
        String uid=wx.getUserID(this);
        String imei=wx.getImei(this);
        text=wx.emojiEncode(text);
        try {
            text=URLEncoder.encode(text,"gbk");
        } catch (UnsupportedEncodingException e) {
        }
        String comment=wx.baseUrl + "/user/appcomment.aspx?itemid=" + itemid  + urlm+ "&userid=" + uid + "&imei=" + imei + "&text=" + text;
        Log.i("comic",comment);
        String result=wx.geturl(comment);
        return result;
    }

    /**
     * Splits the first page into hot records, those starting "1,", and new records. Each list gets
     * its own RecyclerView. For example, "1,5,..|0,7,..|0,8,.." gives one hot row and two new
     * rows. newhtml keeps the new records for later appends.
     */
    private void initComment(String html) {
        newhtml="";
        String hotcontent="";
        String[] cs=html.split("\\|");
        for(int i=0;i<cs.length;i++) {
            if (cs[i].startsWith("1,")) {
                hotcontent = hotcontent + cs[i] + "|";
            } else{
                newhtml = newhtml + cs[i] + "|";
            }
        }
        if (hotcontent.endsWith("|")) hotcontent = hotcontent.substring(0, hotcontent.length() - 1);
        if (newhtml.endsWith("|")) newhtml = newhtml.substring(0, newhtml.length() - 1);

        if(!hotcontent.isEmpty()) {
            findViewById(R.id.hotcommentxt).setVisibility(View.VISIBLE);
            RecyclerView RV = (RecyclerView) findViewById(R.id.hotcomments);
            RV.setVisibility(View.VISIBLE);
            RV.setHasFixedSize(true);
            RV.setLayoutManager(new LinearLayoutManager(this));
            Adapter va = new Adapter(this, R.layout.layout_comment, hotcontent.split("\\|"));
            RV.setAdapter(va);
        }
        if (!newhtml.isEmpty()) {
            String[] cs2=newhtml.split("\\|");
            String[] c0=cs2[0].split(",");
            // The total comes from field 8 of the first new record. When that field is missing,
            // the heading stays hidden.
            total=(c0.length>8?c0[8]:"");
            if (!total.isEmpty()) {
                TextView tv = (TextView) findViewById(R.id.newcommentxt);
                tv.setText(getResources().getString(R.string.newcomment) + " (" + total + ")");
                tv.setVisibility(View.VISIBLE);
            }
            RecyclerView RV=(RecyclerView) findViewById(R.id.newcomments);
            RV.setVisibility(View.VISIBLE);
            RV.setHasFixedSize(true);
            RV.setLayoutManager(new LinearLayoutManager(this));
            Adapter va=  new Adapter(this,R.layout.layout_comment,cs2);
            RV.setAdapter(va);
            ((TextView)findViewById(R.id.commentbottomtext)).setText("");
        } else {
            ((TextView)findViewById(R.id.commentbottomtext)).setText(R.string.nocomment);
        }
    }

    /**
     * Pages are fetched from the highest number down. With nextpage 3, page 3 is loaded and
     * nextpage becomes 2. After page 2 loads, nextpage is 1 and appendComment shows "no more". The
     * first page came from the unnumbered URL.
     */
    public void loadNextPage() {
        if (nextpage<=0) return;
        if (footerloading) return;
        final String url=wx.baseUrl + "/comment/"+itemid+"-"+nextpage+".html";
        Log.i("comic", "load next comment:" + url);
        footerloading = true;
        nextpage = nextpage-1;
        Thread t = new Thread() {
            public void run() {
                Message msg = new Message();
                msg.what = 112;
                String html = wx.geturl(url);
                msg.obj = html;
                handler.sendMessage(msg);
            }
        };
        t.start();
    }

    /**
     * Appends a page to newhtml and puts the whole list back in the adapter, so positions stay in
     * line with itemArray. The footer shows "no more" when nextpage is 1 or less, otherwise
     * "loading". footerloading is cleared even when the reply is empty.
     */
    public void appendComment(String html) {
        if (!html.isEmpty()) {
            if (!newhtml.isEmpty()) {
                newhtml = newhtml + "|" + html;
            } else {
                newhtml = html;
            }
            String[] cs = newhtml.split("\\|");
            RecyclerView RV = (RecyclerView) findViewById(R.id.newcomments);
            RV.setVisibility(View.VISIBLE);
            RV.setHasFixedSize(true);
            if (RV.getAdapter() != null) {
                RV.setLayoutManager(new LinearLayoutManager(this));
                Adapter va = (Adapter) RV.getAdapter();
                va.itemArray = cs;
                va.mCount = cs.length;
                va.notifyDataSetChanged();
            } else {
                RV.setLayoutManager(new LinearLayoutManager(this));
                Adapter va = new Adapter(this, R.layout.layout_comment, cs);
                RV.setAdapter(va);
            }
        }
        TextView tv = (TextView) findViewById(R.id.commentbottomtext);
        if (nextpage<=1)
            tv.setText(R.string.nomorecomment);
        else
            tv.setText(R.string.loading);
        footerloading = false;
    }

    /**
     * Synchronized with the block in sendLikes. The tap that finds idle true starts a two-second
     * wait, so every like and unlike tapped in that window goes out in one request.
     */
    public synchronized void submitLike(String id,boolean like) {
        if(like) {
            if (newlikes.isEmpty()) {
                newlikes = newlikes  + id;
            } else {
                newlikes = newlikes + "," + id;
            }
        }else {
            if (newunlikes.isEmpty()) {
                newunlikes = newunlikes + id;
            } else {
                newunlikes = newunlikes + "," + id;
            }
        }

        if (idle) {
            Log.i("comic","ready to sendlikes");
            idle=false;
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendLikes();
                }
            }.start();
        }
    }

    public void sendLikes() {
        String imei=wx.getImei(this);
        String url;
        // idle and the lists are reset before the request, so taps made during the request start a
        // new batch. A tap waits while the batch is taken, so none is lost between the two.
        synchronized (this) {
            url=wx.baseUrl + "/user/appcomment.aspx?itemid=" + itemid + urlm+ "&imei=" + imei+ "&likes=" + newlikes + "&unlikes=" + newunlikes;
            idle=true;
            newlikes="";
            newunlikes="";
        }
        // The request is made outside the lock, so taps during it are not held up by the network.
        wx.geturl(url);
        Log.i("comic","send likes:" + url);
    }

    /**
     * The delete request is sent from a worker thread after a 500 ms pause. The row is already
     * hidden by then.
     */
    public  void submitDel(final String id,final String get_uid,final int admdel) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendDels(id, get_uid,admdel);
            }
        }.start();
    }

    public void sendDels(String id, String get_uid, int admdel) {
        String url = wx.baseUrl + "/user/appcomment.aspx?itemid=" + itemid  + urlm+ "&id=" + id;
        // admdel 0 deletes one's own comment. Other values are sent as the del level together with
        // the admin id and password, the password in the request body. The handlers here pass 1
        // for an admin delete, 2 for the dels button and 99 for block.
        String post = null;
        if (admdel==0) {
            url = url +  "&del=1" + "&userid=" + get_uid;
        } else {
            url = url +  "&del=" + admdel + "&userid=" + get_uid + "&aid=" + wx.getUserID(this);
            post = "pw=" + wx.getUserPassword(this);
        }
        // The request goes through wx.geturl with "Big5" and an optional body. post stays null for
        // one's own delete, so only admin deletes carry the password.
        wx.geturl(url, "Big5", post);
        Log.i("comic", "send dels:" + id);
    }

    /**
     * Puts a newly posted record first in newhtml, takes the total from its field 8, and puts the
     * list back in the adapter, creating the adapter if the list had none.
     */
    public void reloadComment(String csv) {
        if (!csv.isEmpty()) {
            if (newhtml.isEmpty()) newhtml = csv;
            else newhtml = csv + "|" + newhtml;
            String[] cs = csv.split(",");
            total = (cs.length > 8 ? cs[8] : "");
            if (!total.isEmpty()) {
                TextView tv = (TextView) findViewById(R.id.newcommentxt);
                tv.setText(getResources().getString(R.string.newcomment) + " (" + total + ")");
                tv.setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.commentbottomtext)).setText("");
            } else {
                ((TextView)findViewById(R.id.commentbottomtext)).setText(R.string.nocomment);
            }
            RecyclerView RV = (RecyclerView) findViewById(R.id.newcomments);
            RV.setVisibility(View.VISIBLE);
            RV.setHasFixedSize(true);

            if (RV.getAdapter() != null) {
                Adapter va = (Adapter) RV.getAdapter();
                va.itemArray = newhtml.split("\\|");
                va.mCount = va.itemArray.length;
                va.notifyDataSetChanged();
            } else {
                RV.setLayoutManager(new LinearLayoutManager(this));
                Adapter va = new Adapter(this, R.layout.layout_comment, newhtml.split("\\|"));
                RV.setAdapter(va);
            }
        }
    }

    /**
     * Row click callbacks that ViewHolder forwards with the row's position when a listener has
     * been set.
     */
    public interface OnRecyclerViewListener {
        boolean onItemLongClick(int position);
        void onItemClick(int position);
    }

    /**
     * Binds comment records, which are comma-separated: field 1 id, 2 user id, 3 name, 4 text, 5
     * time, 6 like count, 7 page count, 8 total, 9 floor, 10 level. The outer activity replaces
     * itemArray and mCount directly when pages are appended or posts arrive.
     */
    public class Adapter extends RecyclerView.Adapter {

        private int mCount;
        private String[] itemArray;
        private Context mContext;
        private int rid;

        public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
            this.onRecyclerViewListener = onRecyclerViewListener;
        }

        private OnRecyclerViewListener onRecyclerViewListener;

        public Adapter(Context context,int rid,String[] array) {
            this.mContext = context;
            this.itemArray=array;
            this.rid=rid;
            this.mCount = array.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // The row is inflated without a parent and then given full-width layout params.
            View rowView =  LayoutInflater.from(parent.getContext()).inflate(rid,null);
            rowView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewHolder holder = new ViewHolder(rowView);
            return holder;
        }

        /**
         * Returns the record with field 6 replaced by likes and the other fields kept. For
         * example, "a,b,c,d,e,f,3,g" with 4 gives "a,b,c,d,e,f,4,g". Records with 6 or fewer
         * fields come back unchanged.
         */
        public String likeItem(String source, int likes) {
            String[] cs=source.split(",");
            String result="";
            for(int i=0;i<cs.length;i++) {
                String value=cs.length>i?cs[i]:"";
                // field 6 holds the like count
                if (i==6) value=likes+"";
                result=result+ "," +value;
            }
            if (result.startsWith(",")) result=result.substring(1);
            return result;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewholder, final int position) {
            final ViewHolder holder = (ViewHolder)viewholder;
            holder.position=position;
            // A deleted comment keeps its place as an empty record and its row stays hidden. Any
            // other row shows, whatever the recycled view showed before.
            boolean deleted = itemArray[position%itemArray.length].isEmpty();
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            lp.height = deleted ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(lp);
            holder.itemView.setVisibility(deleted ? View.GONE : View.VISIBLE);

            String[] cs=itemArray[position%itemArray.length].split(",");
            String get_id=(cs.length>1?cs[1].trim():"");
            String get_uid=(cs.length>2?cs[2].trim():"");
            boolean liking=false;
            // The like state comes from the locally stored liked list, not from the server record.
            if (!liked.isEmpty() && liked.indexOf("," + get_id + ",")>=0) liking=true;
            String get_name=(cs.length>3?cs[3]:"");
            String get_text=(cs.length>4?cs[4]:"");
            String get_time=(cs.length>5?cs[5]:"");
            String get_like=(cs.length>6?cs[6]:"0");
            String get_pl=(cs.length>7?cs[7]:"");
            String get_dels=(cs.length>8?cs[8]:"");
            String get_lc=(cs.length>9?cs[9] + getResources().getString(R.string.floor) :"");
            String get_lv=(cs.length>10?cs[10]:"1");

            // These escapes are turned back into "," and "|", the two characters that separate
            // fields and records.
            get_text=get_text.replace("&#44;",",");
            get_text=get_text.replace("&#139;","|");

            // The first bound row with a page count above 0 starts paging. After that,
            // loadNextPage alone changes nextpage.
            int newpage=wx.Int(get_pl);
            if (newpage>0 && nextpage==-1) nextpage=newpage;
            // The count is padded with two spaces, and the first space is replaced by a 22 dp like
            // icon. A liked comment whose count is still "0" shows 1.
            get_like = "  " + (liking && get_like.equals("0")?"1":get_like) + "  ";
            SpannableString str = null;

            if (liking) {
                Drawable like = getResources().getDrawable(R.drawable.like1);
                like.setBounds(0, 0, (int) (density * 22), (int) (density * 22));
                ImageSpan ims = new ImageSpan(like, ImageSpan.ALIGN_BOTTOM);
                str  = new SpannableString(get_like);
                str.setSpan(ims, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                Drawable like = getResources().getDrawable(R.drawable.like);
                like.setBounds(0, 0, (int) (density * 22), (int) (density * 22));
                ImageSpan ims = new ImageSpan(like, ImageSpan.ALIGN_BOTTOM);
                str = new SpannableString(get_like);
                str.setSpan(ims, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            get_text = wx.emojiDecode(get_text);
            holder.id.setText(get_id + "|" + get_uid);
            holder.username.setText(get_name);
            holder.lv.setText(get_lc);
            holder.text.setText(get_text);
            holder.date.setText(wx.showdate(context, get_time));
            holder.like.setText(str);
            final String id=get_id;
            holder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is read back from the row's text. An already liked id goes down by
                    // one, never below 0. Any other id goes up by one. The record in itemArray is
                    // rewritten so the count stays when the row is bound again.
                    final TextView tv =(TextView)v;
                    final SpannableString str;
                    String like= tv.getText().toString().trim();
                    int nn= wx.Int(like);
                    boolean unlike=false;
                    if (!liked.isEmpty() && liked.indexOf("," + id +",")>=0){
                        nn=nn-1;
                        if (nn<0) nn=0;
                        itemArray[position]=likeItem(itemArray[position],nn);
                        unlike=true;
                    } else {
                        nn=nn+1;
                        itemArray[position]=likeItem(itemArray[position],nn);
                    }
                    like = "  " + nn + "  ";
                    Drawable likepic;
                    if (unlike) {
                        likepic = getResources().getDrawable(R.drawable.like);
                    } else {
                        likepic = getResources().getDrawable(R.drawable.like1);
                    }
                    likepic.setBounds(0, 0,(int)(density*22),(int)(density*22));
                    ImageSpan ims=new ImageSpan(likepic,ImageSpan.ALIGN_BOTTOM);
                    str = new SpannableString(like);
                    str.setSpan(ims,0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    // The new text and icon are set when the rotate animation ends, so the number
                    // changes after the spin.
                    Animation rotate= AnimationUtils.loadAnimation(context,R.anim.rotate);
                    v.startAnimation(rotate);
                    rotate.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tv.setText(str);
                            tv.setTextColor(getResources().getColor(R.color.color_like));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // The local like state is toggled first, and the change is then batched for
                    // sending. liked is re-read so a second tap undoes the like.
                    db.toggleLikes(context, itemid, id);
                    submitLike(id,!unlike);
                    liked=db.getLikes(context,itemid);
                }
            });
            final String id2=get_id;
            final String uid=get_uid;

            // Users can delete their own comments, and admins any comment. The admin flag makes
            // the request a level-1 delete.
            if (get_uid.equals(userid) || (admin>0)){
                holder.del.setVisibility(View.VISIBLE);
                holder.del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A deleted row is hidden and given zero height, and its record emptied
                        // instead of removed from itemArray, so positions and mCount stay the same.
                        itemArray[position] = "";
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                        params.height = 0;
                        holder.itemView.setLayoutParams(params);
                        holder.itemView.setVisibility(View.GONE);
                        submitDel(id2, uid, admin > 0 ? 1 : 0);

                        // The heading total goes down by one and never below 0. For example, "5"
                        // becomes "4".
                        int nn=wx.Int(total.trim())-1;
                        total=(nn <0?"0":""+nn);
                        TextView tv=(TextView)commentScrollView.findViewById(R.id.newcommentxt);
                        tv.setText(getResources().getString(R.string.newcomment) + " (" + total + ")");
                    }
                });
            } else {
                holder.del.setVisibility(View.GONE);
            }

            if (admin > 0) {
                holder.dels.setVisibility(View.VISIBLE);
                holder.block.setVisibility(View.VISIBLE);
                holder.del.setClickable(true);
                holder.dels.setClickable(true);
                holder.block.setClickable(true);
                holder.dels.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitDel(id2, uid,2);
                        itemArray[position] = "";
                        wx.alert(context, v.getContext().getResources().getString(R.string.deleted), v.getContext().getResources().getString(R.string.delcomment));
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                        params.height = 0;
                        holder.itemView.setLayoutParams(params);
                        holder.itemView.setVisibility(View.GONE);
                    }
                });
                holder.block.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitDel(id2, uid,99);
                        itemArray[position] = "";
                        wx.alert(context, v.getContext().getResources().getString(R.string.deleted), v.getContext().getResources().getString(R.string.blockcomment));
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                        params.height = 0;
                        holder.itemView.setLayoutParams(params);
                        holder.itemView.setVisibility(View.GONE);
                    }
                });
            }

            // Faces are shown only for level "1" rows. A cached file is decoded directly, and
            // otherwise bitmapLoader fetches it and the callback sets it if a bitmap came back.
            String filename = getBaseContext().getCacheDir() + "/faces/" + get_uid + ".jpe";
            String url = wx.baseUrl + "/pics/appface/" + get_uid + ".jpe";
            holder.face.setTag(url);
            if (new File(filename).exists()) {
                if (get_lv.equals("1")) {
                    Bitmap bmp = BitmapFactory.decodeFile(filename);
                    holder.face.setImageBitmap(wx.toRoundBitmap(bmp));
                }
            } else {
                if (get_lv.equals("1")) {
                    bitmapLoader.loadBitmap(url, filename, position, new BitmapLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Bitmap bmp, String url, String imagefile) {
                            if (bmp != null) {
                                holder.face.setImageBitmap(wx.toRoundBitmap(bmp));
                            }
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return mCount;
        }

        /**
         * Holds a comment row's views and its last bound position. The click handlers report that
         * position to the listener.
         */
        class ViewHolder  extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
            public TextView username;
            public TextView id;
            public ImageView face;
            public TextView date;
            public TextView like;
            public TextView text;
            public ImageView del;
            public ImageView dels;
            public ImageView block;
            public TextView lv;
            public int position;

            public ViewHolder(View view) {
                super(view);
                username=(TextView)view.findViewById(R.id.commentusername);
                id=(TextView)view.findViewById(R.id.commentid);
                face=(ImageView)view.findViewById(R.id.commentface);
                date=(TextView)view.findViewById(R.id.commentdate);
                like=(TextView)view.findViewById(R.id.commentlike);
                text=(TextView)view.findViewById(R.id.commenttext);
                del=(ImageView) view.findViewById(R.id.commentdel);
                dels=(ImageView) view.findViewById(R.id.commentdels);
                block=(ImageView) view.findViewById(R.id.commentblock);
                lv=(TextView) view.findViewById(R.id.commentlv);
            }

            @Override
            public void onClick(View v) {
                if (onRecyclerViewListener != null) {
                    onRecyclerViewListener.onItemClick(position);
                }
            }

            @Override
            public boolean onLongClick(View v) {
                if (onRecyclerViewListener != null) {
                    return onRecyclerViewListener.onItemLongClick(position);
                }
                return false;
            }
        }
    }

    public interface OnBottomListener{
        void onBottom();
    }

    /**
     * The footer's bottom margin grows by a third of the scroll distance, capped at footerBottom *
     * 3. For example, a margin of 170 with dy 60 gives 190, which is capped to 180.
     */
    private void moveFooter(int dy) {
        if (dy<0) dy=-dy;
        Log.i("comic","moveFooter:" + dy);
        FooterView fv=(FooterView)commentScrollView.findViewWithTag("footer_"+currentpage);
        if (fv!=null) {
            LinearLayout ll = (LinearLayout) fv.getChildAt(0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ll.getLayoutParams();
            int nn = params.bottomMargin + dy / 3;
            if (nn < footerBottom * 3) {
                params.bottomMargin = nn;
            } else {
                nn = footerBottom * 3;
                params.bottomMargin = nn;
            }
            ll.setLayoutParams(params);
        }
    }

    private void resetFooter() {
        Log.i("comic","resetFooter");
        FooterView fv=(FooterView)commentScrollView.findViewWithTag("footer_"+currentpage);
        if (fv!=null) {
            LinearLayout ll = (LinearLayout) fv.getChildAt(0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ll.getLayoutParams();
            params.bottomMargin = 0;
            ll.setLayoutParams(params);
        }
    }

    /**
     * Sets each page to the screen width and wires hs to snap between them. It also wires bttop to
     * scroll the current page to its top, and both vertical scrollers to toggle bttop.
     */
    public void initScroll(){
        scrollWidth = getResources().getDisplayMetrics().widthPixels;
        hs = (HScroll)this.findViewById(R.id.item_hs);
        hs.setHorizontalScrollBarEnabled(false);
        gestureDetector = new GestureDetector(this.context,new HsGestureDetector());
        scrollView = (Scroll)this.findViewById(R.id.item_scrollview);
        commentScrollView = (Scroll)this.findViewById(R.id.comment_scrollview);
        commentScrollView.Intercept=true;

        scrollView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        commentScrollView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT));

        bttop = (ImageView)findViewById(R.id.item_top);
        bttop.bringToFront();
        bttop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab==0) {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                } else {
                    commentScrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }
        });

        hs.setScrollViewListener(new HScroll.HScrollViewListener() {
            @Override
            public void onScrollChanged(HScroll scrollView, int scrollX, int scrollY, int oldScrollX,
                                        int oldScrollY) {
                // settled on a page: switch tab
                if (scrollX%scrollWidth < 5) {
                    currentTab = scrollX / screenWidth ;
                    scrollTab(currentTab);
                }
            }
        });

        hs.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first event of a drag records the start point. It is cleared after a
                // snap or a fling.
                if (touchx < 0 && touchy < 0) {
                    touchx = event.getX();
                    touchy = event.getY();
                }
                if(gestureDetector.onTouchEvent(event)){
                    return true;
                }
                if (event.getAction()==MotionEvent.ACTION_UP) {
                    // snap to the nearest page depending on drag direction
                    if (event.getX() < touchx) {
                        if (hs.getScrollX() % scrollWidth > scrollWidth / 5) {
                            hs.smoothScrollBy(scrollWidth-hs.getScrollX()%scrollWidth,0);
                        } else {
                            hs.smoothScrollBy(-hs.getScrollX() % scrollWidth,0);
                        }
                    } else {
                        if (scrollWidth-hs.getScrollX() % scrollWidth > scrollWidth / 5) {
                            hs.smoothScrollBy(-hs.getScrollX() % scrollWidth,0);
                        } else {
                            hs.smoothScrollBy(scrollWidth-hs.getScrollX() % scrollWidth,0);
                        }
                    }
                    touchx=-1;
                    touchy=-1;
                    return true;
                }
                return false;
            }
        });

        commentScrollView.setScrollViewListener(new Scroll.ScrollViewListener() {
            @Override
            public void onScrollChanged(Scroll scroll, int horizontal, int y, int SH, int dy) {
                if (bttop != null) {
                    if (y > screenHeight / 2) {
                        bttop.setVisibility(View.VISIBLE);
                    } else {
                        bttop.setVisibility(View.INVISIBLE);
                    }
                }

                hideIme();
                // At the bottom of the comments, the next page is requested. footerloading and
                // nextpage stop repeat requests.
                if (!scroll.canScrollVertically(1)) loadNextPage();
            }
        });

        scrollView.setScrollViewListener(new Scroll.ScrollViewListener() {
            @Override
            public void onScrollChanged(Scroll scroll, int horizontal, int y, int SH, int dy) {
                if (bttop != null) {
                    if (y > screenHeight / 2) {
                        bttop.setVisibility(View.VISIBLE);
                    } else {
                        bttop.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * The scroll target is the view's window y, minus the screen height, plus its height and 50
     * dp. For example, y 2000, screen 1800, height 100 and density 2 give 400.
     */
    public void scrollToView(View v) {
        int[] location = new int[]{0, 0};
        v.getLocationInWindow(location);
        Log.v("comic", "scroll:" + v.getHeight());
        int target=(int)(location[1] - screenHeight+v.getHeight() + density*50);
        scrollView.smoothScrollTo(0,target);
    }

    /**
     * The download panel's buttons queue the first chapters, all chapters, or the last chapters.
     * The first and last buttons pass 5, so up to 6 are queued.
     */
    public void initDownloadBt(){
        Button btt = (Button) findViewById(R.id.item_dl1);
        Button bt1 = (Button) findViewById(R.id.item_dl2);
        Button bt2 = (Button) findViewById(R.id.item_dl3);
        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDownloadTop(5);
            }
        });
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDownloadAll();
            }
        });
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDownloadLast(5);
            }
        });
    }

    /**
     * Opens the grid that new queue marks go into. That is the volume grid through its expand
     * button, or group 1 when top is true, else the last group. Then it scrolls the info page to
     * the top or the bottom. The scroll is posted, so it runs after the current click handling
     * returns.
     */
    public void expandVol(final Boolean top) {
        if (chgroup == -1) {
            GridView gridview = (GridView) findViewById(R.id.item_vollist);
            if (gridview.getAdapter() ==null) {
                Button bt = (Button) findViewById(R.id.item_expand);
                bt.callOnClick();
            }
        } else if(chgroup==0) {
            GridView gridview = (GridView) findViewById(R.id.item_chlist);
        } else if(chgroup>0) {
            LinearLayout ll = (LinearLayout) this.findViewById(R.id.item_chlists);
            GridView gridview = (GridView)ll.findViewWithTag("gridview" + (top?"1":chgroup));
            if (gridview.getAdapter() ==null) {
                Button bt = (Button) ll.findViewWithTag("bt" + (top?"1":chgroup));
                bt.callOnClick();
            }
        }
        handler.post(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                if (top) {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                } else {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
    }

    /**
     * Deletes cached files up to three folder levels below the title's cache folder. That folder
     * is replaced by its external mirror when writable. Second- and third-level folders are
     * deleted once emptied, but first-level folders stay. The cache records for itemid are then
     * cleared.
     */
    public void deletecache() {
        File cacheDirectory = new File(getCacheDir(),"/" + urlcomics + "/"+itemid+"/");
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStorageDirectory(), cacheDirectory.getAbsolutePath());
            if (file.canWrite()) {
                cacheDirectory = file;
            }
        }
        if (cacheDirectory.exists()) {
            File[] files=cacheDirectory.listFiles();
            for(int i=0;i<files.length;i++){
                if(files[i].isDirectory()){
                    File[] files1 = files[i].listFiles();
                    for(int j=0;j<files1.length;j++){
                        if(files1[j].isFile()){
                            files1[j].delete();
                        }
                        if(files1[j].isDirectory()){
                            File[] files2 = files1[j].listFiles();
                            for(int k=0;k<files2.length;k++){
                                if(files2[k].isFile()){
                                    files2[k].delete();
                                }
                                if(files2[k].isDirectory()){
                                    File[] files3 = files2[k].listFiles();
                                    for(int l=0;l<files3.length;l++){
                                        if(files3[l].isFile()){
                                            files3[l].delete();
                                        }
                                    }
                                    files2[k].delete();
                                }
                            }
                        }
                        files1[j].delete();
                    }
                }
            }
        }
        db.deleteCache(this, itemid);
        Toast toast=Toast.makeText(this,getResources().getString(R.string.deleted),Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM|Gravity.RIGHT, 0, 0);
        toast.show();
    }

    /**
     * Sets up the continue button and the latest-chapter link once initVC knows lastgroup and
     * latestch. Both taps mark their chapter in the grid by the "ch" + id tag that LoaderAdapter
     * puts on each name view, and restore the previously marked one.
     */
    public void initButton() {
        final Button bt1 = (Button) findViewById(R.id.item_bt1);
        final TextView LC = (TextView) findViewById(R.id.item_lastch);
        LC.setClickable(true);

        ((Button)findViewById(R.id.item_deletecache)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deletecache();
            }
        });

        if (lastvisit  > 0) {
            // A negative lastgroup means the last chapter is a volume, so the volume word follows
            // the number.
            if(lastgroup<0) {
                lastvol = getResources().getString(R.string.vol);
            } else {
                lastvol = getResources().getString(R.string.ch);
            }
            int lastpage=db.getLastPage(this, itemid, "" + lastvisit);
            String chs=chprefix + lastvisit + lastvol + (lastpage>1?lastpage + getResources().getString(R.string.page) : "");
            if (lastvisit >=8000) {
                chs=chfan;
            }
            bt1.setText(getResources().getString(R.string.item_bt1)  +  "\r\n" + chs);

            bt1.setVisibility(View.VISIBLE);
        } else {
            bt1.setText(getResources().getString(R.string.item_bt1));
            bt1.setTextColor(Color.GRAY);
            bt1.setEnabled(false);
            bt1.setVisibility(View.INVISIBLE);
        }

        if (latestch != 0) {
            String str = chprefix + latestch + latestvol  + " ";
            Drawable pic = getResources().getDrawable(R.drawable.arrg);
            pic.setBounds(0, 0, (int) (density * 14), (int) (density * 14));
            SpannableString sp = new SpannableString(str + "→");
            sp.setSpan(new ImageSpan(pic, ImageSpan.ALIGN_BASELINE), str.length(), str.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            LC.setText(sp);

        }

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String previous=select;
                select ="ch" + lastvisit;
                // For volumes and groups, a closed grid is opened by clicking its button first.
                // Marking is then posted, so findViewWithTag runs after the open has been handled.
                if(lastgroup == -1) {
                    final GridView gridview = (GridView) findViewById(R.id.item_vollist);
                    if (gridview.getAdapter() ==null) {
                        Button bt = (Button) findViewById(R.id.item_expand);
                        bt.callOnClick();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (previous!=null) {
                                TextView tvo = (TextView) gridview.findViewWithTag(previous);
                                if (tvo != null)
                                    tvo.setTextColor(getResources().getColor(R.color.color_chs));
                            }
                            TextView tv = (TextView) gridview.findViewWithTag(select);
                            if (tv != null)
                                tv.setTextColor(getResources().getColor(R.color.color_chselect));
                        }
                    });
                } else if(lastgroup == 0) {
                    GridView gridview = (GridView) findViewById(R.id.item_chlist);
                    if (previous!=null) {
                        TextView tvo = (TextView) gridview.findViewWithTag(previous);
                        if (tvo != null)
                            tvo.setTextColor(getResources().getColor(R.color.color_chs));
                    }
                    TextView tv = (TextView) gridview.findViewWithTag(select);
                    if (tv != null)
                        tv.setTextColor(getResources().getColor(R.color.color_chselect));
                } else if(lastgroup > 0) {
                    final LinearLayout ll = (LinearLayout)findViewById(R.id.item_chlists);
                    final GridView gridview = (GridView)ll.findViewWithTag("gridview" +lastgroup);
                    if (gridview.getAdapter() ==null) {
                        Button bt = (Button) ll.findViewWithTag("bt" + lastgroup);
                        bt.callOnClick();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (previous!=null) {
                                TextView tvo = (TextView) gridview.findViewWithTag(previous);
                                if (tvo != null)
                                    tvo.setTextColor(getResources().getColor(R.color.color_chs));
                            }
                            TextView tv = (TextView) gridview.findViewWithTag(select);
                            if (tv != null) {
                                tv.setTextColor(getResources().getColor(R.color.color_chselect));
                                scrollToView(tv);
                            }
                        }
                    });
                }

                // The chapter opens only when goch is true and download mode is off. Otherwise
                // this tap was only for marking, and goch is restored.
                if(!goch || downloadmode) {
                    goch = true;
                    return;
                }

                Intent i = new Intent(ItemActivity.this, ContentActivity.class);
                i.putExtra("itemid", itemid);
                i.putExtra("itemname", itemname);
                // golast "1" and the chapter id are passed to ContentActivity. Ids of 8000 and up
                // are named chfan.
                i.putExtra("golast", "1");
                i.putExtra("chapterid", lastvisit + "");
                i.putExtra("chaptername", lastvisit < 8000 ? "" + lastvisit : chfan);
                startActivity(i);

                if (timer!=null) {
                    timer.cancel();
                    timer = null;
                }
                goch = true;
            }
        });

        LC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String previous=select;
                select="ch"+latestch;
                if (chgroup==-1) {
                    final GridView gridview = (GridView) findViewById(R.id.item_vollist);
                    if (gridview.getAdapter() ==null) {
                        Button bt = (Button) findViewById(R.id.item_expand);
                        bt.callOnClick();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (previous!=null) {
                                TextView tvo = (TextView) gridview.findViewWithTag(previous);
                                if (tvo != null)
                                    tvo.setTextColor(getResources().getColor(R.color.color_chs));
                            }
                            TextView tv = (TextView) gridview.findViewWithTag(select);
                            if (tv != null)
                                tv.setTextColor(getResources().getColor(R.color.color_chselect));
                        }
                    });
                } else if(chgroup==0) {
                    GridView gridview = (GridView) findViewById(R.id.item_chlist);
                    if (previous!=null) {
                        TextView tvo = (TextView) gridview.findViewWithTag(previous);
                        if (tvo != null)
                            tvo.setTextColor(getResources().getColor(R.color.color_chs));
                    }
                    TextView tv = (TextView) gridview.findViewWithTag(select);
                    if (tv != null)
                        tv.setTextColor(getResources().getColor(R.color.color_chselect));
                } else  if(chgroup>0) {
                    final LinearLayout ll = (LinearLayout)findViewById(R.id.item_chlists);
                    final GridView gridview = (GridView)ll.findViewWithTag("gridview" +chgroup);
                    if (gridview.getAdapter() ==null) {
                        // When a separate group for ids of 8000 and up was added, fan shifts the
                        // button lookup back to the last normal group.
                        Button bt = (Button) ll.findViewWithTag("bt" + (fan>0?chgroup-fan:chgroup));
                        bt.callOnClick();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (previous!=null) {
                                TextView tvo = (TextView) gridview.findViewWithTag(previous);
                                if (tvo != null)
                                    tvo.setTextColor(getResources().getColor(R.color.color_chs));
                            }
                            TextView tv = (TextView) gridview.findViewWithTag(select);
                            if (tv != null)
                                tv.setTextColor(getResources().getColor(R.color.color_chselect));
                        }
                    });
                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        TextView line=(TextView)findViewById(R.id.item_line);
                        scrollView.smoothScrollTo(0,line.getTop()-(int)(density*100));
                    }
                });

                // As goch is set false here, the check below returns every time, so this link
                // marks the latest chapter and scrolls to it without opening it.
                goch=false;
                if(!goch || downloadmode) {
                    goch = true;
                    return;
                }
                Intent i = new Intent(ItemActivity.this, ContentActivity.class);
                i.putExtra("itemid", itemid);
                i.putExtra("itemname", itemname);
                i.putExtra("chapterid", latestch + "");
                i.putExtra("chaptername", latestch < 8000 ? "" + latestch : "" + latestch);
                startActivity(i);

                if (timer!=null) {
                    timer.cancel();
                    timer = null;
                }
                goch = true;
            }
        });

        LC.setVisibility(View.VISIBLE);
    }

    /**
     * Parses the integer part of an id. "12.5" gives 12, "" gives 0, and text that does not parse
     * gives 0 and is logged. A string starting with "." is not cut, so ".5" fails and gives 0.
     */
    public int toInt(String str)  {
        int a=0;
        try {
            if (str.indexOf(".")>0) str=str.substring(0,str.indexOf("."));
            if (!str.isEmpty()) a=Integer.parseInt(str);
        } catch (Exception e) {
            Log.i("comic",str);
            a=0;
        }
        return a;
    }

    /**
     * The chapter text holds volume records, then the ch marker, then chapter records. Records are
     * "|"-separated and each is "id name". Text without the marker leaves the grids and the
     * loading layout as they are.
     */
    public void initVC(String html) {
        if (html.startsWith("<!DOCTYPE html>")) {
            html = html.substring("<!DOCTYPE html>".length());
        }
        if (html.startsWith("<META http-equiv=\"Content-Type\" content=\"text/html; charset=big5\">")) {
            html=html.substring("<META http-equiv=\"Content-Type\" content=\"text/html; charset=big5\">".length());
        }

        if (html.indexOf("<!--ch-->")<0) return;
        final String vol=html.substring(0,html.indexOf("<!--ch-->")).trim();
        final String ch=html.substring(html.indexOf("<!--ch-->")+"<!--ch-->".length()).trim();
        final String[] vs=vol.split("\\|");
        final String[] cs=ch.split("\\|");

        if (vol!=null && !vol.isEmpty()) {
            // The last volume id is taken as latest first. lastgroup becomes -1 when lastvisit
            // lies between the first and last volume ids.
            latestch =toInt(vs[vs.length-1].split(" ")[0]);
            latestvol=getResources().getString(R.string.vol);
            int min=toInt((vs[0].split(" ")[0]));
            int max=toInt(vs[vs.length-1].split(" ")[0]);
            if (lastvisit>0 && lastvisit>=min && lastvisit<=max) {
                lastgroup=-1;
            }
            // Up to 8 volumes are shown at once. More get a collapsed grid behind an expand
            // button, titled with the first and last volume names.
            if (vs.length <= 8) {
                currentgroup = -1;
                showVols(vol);
            } else {
                final String title = "  " + vs[0].split(" ")[1] + " - " + vs[vs.length-1].split(" ")[1];
                Button bt = (Button) findViewById(R.id.item_expand);
                bt.setVisibility(View.VISIBLE);
                bt.setText(title);
                bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GridView gridview = (GridView) findViewById(R.id.item_vollist);
                        Button bt = (Button) v;
                        // Opening the volume grid closes every chapter group grid. Closing it sets
                        // currentgroup to -2.
                        if (gridview.getAdapter() == null) {
                            currentgroup = -1;
                            showVols(vol);
                            gridview.setVisibility(View.VISIBLE);
                            bt.setText(title);

                            if (select!=null) {
                                TextView tv = (TextView) gridview.findViewWithTag(select);
                                if (tv != null)
                                    tv.setTextColor(getResources().getColor(R.color.color_chselect));
                            }

                            LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
                            for(int i=1;i<=chgroup;i++) {
                                GridView gv = (GridView)ll.findViewWithTag("gridview" + i);
                                gv.setAdapter(null);
                                gv.setVisibility(View.GONE);
                            }
                        } else {
                            currentgroup = -2;
                            gridview.setAdapter(null);
                            gridview.setVisibility(View.GONE);
                            bt.setText(title);
                        }
                    }
                });
            }
        } else {
            ((GridView) findViewById(R.id.item_vollist)).setVisibility(View.GONE);
        }

        if(ch!=null && !ch.isEmpty()) {
            // The latest chapter is the largest id below 8000. Any such chapter also switches the
            // latest label to the chapter word.
            for (int i = cs.length - 1; i >= 0; i--) {
                int z = toInt(cs[i].split(" ")[0]);

                if (z < 8000) {
                    latestvol=getResources().getString(R.string.ch);
                    if (z>latestch) latestch = z;
                }
            }

            // Up to 40 chapters go in the single grid. Longer lists are split into group buttons,
            // each with its own grid.
            if(cs.length<=40){
                int min=toInt((cs[0].split(" ")[0]));
                int max=toInt(cs[cs.length-1].split(" ")[0]);
                if (lastvisit>0 && lastvisit>=min && lastvisit<=max) {
                    lastgroup=0;
                }

                currentgroup=0;
                showChapter(ch);
            } else {
                ((GridView) findViewById(R.id.item_chlist)).setVisibility(View.GONE);
                LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
                ll.removeAllViews();

                int first=toInt((cs[0].split(" ")[0]));
                int last=toInt(cs[cs.length-1].split(" ")[0]);

                chgroup=0;
                fan=0;
                int firstgroup = 1;
                // split the chapter list into groups of groupcount chapters
                for(int i=0;i<cs.length;i++) {
                    String temp = cs[i].trim();
                    if (temp.indexOf(" ")>0) temp=cs[i].split(" ")[0];
                    int z = toInt(temp);

                    // A group starts at the first record, at an id ending in 1 after index
                    // groupcount - 2 with no decimal point, or at the first id of 8000 or more.
                    // With groupcount 10 and chapters 1 to 25, groups start at ids 1, 11 and 21.
                    if (firstgroup==1 || (z % groupcount == 1  && i > groupcount-2 && temp.indexOf(".")<0) || (z>=8000 && fan==0)) {
                        chgroup++;
                        // j is the group's last id and k its last index. The first group stretches
                        // to the next boundary: starting at id 3 adds (10 + 1 - 3) % 10 = 8, so j
                        // = 12 + 8 = 20 and k = 9 + 8 = 17. Starting at 1 adds 0, so j = 10 and k
                        // = 9.
                        int j = groupcount + z - 1;
                        int k = groupcount + i - 1;
                        if (firstgroup==1) {
                            j += (groupcount + 1 - (first % groupcount))%groupcount;
                            k += (groupcount + 1 - (first % groupcount))%groupcount;
                            firstgroup = 0;
                        }
                        if (z>=8000) fan=1;
                        if (j > last && last>0) j = last;
                        if (k > cs.length - 1) k = cs.length - 1;

                        // For normal groups, k is moved to the last index whose id is at most j.
                        // The scan stops at an id above j or above 8000, so gaps and decimal ids
                        // do not spill over. j is then capped at latestch.
                        if (fan==0) {
                            int m = k;
                            for(int jj=i;jj<=m+9 && jj<=cs.length - 1;jj++) {
                                temp=cs[jj].split(" ")[0];
                                int z2 = toInt(temp);
                                if(z2>8000) {
                                    jj--;
                                    break;
                                }
                                if (z2<=j ) {
                                    m=jj;
                                }  else {
                                    break;
                                }
                            }
                            k=m;
                            if (j > latestch && latestch>0) j = latestch;
                        }
                        if (lastvisit>0 && lastvisit>=z && lastvisit<=j) {
                            lastgroup=chgroup;
                        }

                        String title=fan==0? chprefix + z + " - " + j + chsufix : chfan;
                        Button bt = new Button(this);
                        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(density*50));
                        // 图标边缘的空白处
                        layoutparams.setMargins(0, 1, 0, 2);
                        bt.setTextColor(getResources().getColor(R.color.color_chtitle));
                        bt.setBackgroundResource(R.drawable.chgroup);
                        bt.setText(title);
                        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15f);
                        bt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        bt.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
                        bt.setLayoutParams(layoutparams);
                        bt.setTag("bt" + chgroup);

                        // Each button closes every group grid and empties their ad layouts. It
                        // also closes the volume grid when that grid has an expand button. Then,
                        // if its own grid was closed, it fills it with records startindex to stop,
                        // so each tap toggles the group.
                        final int startindex=i;
                        final int stop=k;
                        bt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.clearFocus();
                                View v0=(View)v.getParent();
                                String tag = (String) v.getTag();
                                tag = tag.substring(2);
                                currentgroup=toInt(tag);

                                GridView gridview = (GridView) v0.findViewWithTag("gridview" + tag);
                                GridView gridview2 = (GridView) v0.findViewWithTag("gridviewz" + tag);
                                if (gridview != null) {
                                    int flag = 0;
                                    if (gridview.getVisibility() == View.VISIBLE) {
                                        flag = 1;
                                    }
                                    for (int i = 1; i <= chgroup; i++) {
                                        GridView gv = (GridView) v0.findViewWithTag("gridview" + i);
                                        if (gv != null) {
                                            gv.setAdapter(null);
                                            gv.setVisibility(View.GONE);
                                        }
                                        GridView gv2 = (GridView) v0.findViewWithTag("gridviewz" + i);
                                        if (gv2 != null) {
                                            gv2.setAdapter(null);
                                            gv2.setVisibility(View.GONE);
                                        }
                                        LinearLayout ll = (LinearLayout) v0.findViewWithTag("llad" + i);
                                        ll.removeAllViews();
                                    }

                                    GridView gvv = (GridView) findViewById(R.id.item_vollist);
                                    Button btv = (Button) findViewById(R.id.item_expand);
                                    if (gvv.getAdapter() != null && btv.getVisibility() == View.VISIBLE) {
                                        gvv.setAdapter(null);
                                        gvv.setVisibility(View.GONE);
                                    }
                                    if (flag == 0) {
                                        showCH(gridview, gridview2, ch, startindex, stop, currentgroup);
                                        gridview.setVisibility(View.VISIBLE);
                                        gridview2.setVisibility(View.GONE);

                                        if (scrolllast) {
                                            final Button btt = (Button) v;
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    try {
                                                        Thread.sleep(50);
                                                    } catch (InterruptedException e) {
                                                    }
                                                    LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
                                                }
                                            });
                                        }
                                        scrolllast = true;
                                    }
                                }
                            }
                        });

                        GridView gridview = new GridView(this);
                        gridview.setTag("gridview" + chgroup);
                        gridview.setVisibility(View.GONE);
                        gridview.setVerticalScrollBarEnabled(false);

                        GridView gridview2 = new GridView(this);
                        gridview2.setTag("gridviewz" + chgroup);
                        gridview2.setVisibility(View.GONE);
                        gridview2.setVerticalScrollBarEnabled(false);

                        LinearLayout ad = new LinearLayout(this);
                        ad.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams layoutparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,((LinearLayout.LayoutParams.WRAP_CONTENT)));
                        // 图标边缘的空白处
                        layoutparams2.setMargins(0, (int)density*1, 0, (int)density*1);
                        ad.setTag("llad" + chgroup);

                        ll.addView(bt);
                        ll.addView(gridview);
                        ll.addView(ad,layoutparams2);


                        ll.addView(gridview2);
                    }
                }

                // The last normal group is opened once everything is built.
                Button bt=(Button)ll.findViewWithTag("bt" + (fan>0?chgroup-fan:chgroup));
                bt.callOnClick();

            }
        }

        // The loading layout is hidden, and initButton runs only after lastgroup and latestch have
        // been set above.
        layout_loading.setVisibility(View.GONE);
        initButton();

    }

    /**
     * Fills the volume grid with a fixed 4 columns.
     */
    public void showVols(String csv) {
        // Each row is 51 dp. For example, 9 volumes give (8 / 4 + 1) = 3 rows, 153 dp in all. A
        // tap queues the volume in download mode, or else opens it and stops the timer.
        String[] vs=csv.split("\\|");
        GridView gridview = (GridView) findViewById(R.id.item_vollist);
        if(gridview.getAdapter() != null) {
            gridview.setAdapter(null);
        }

        if(csv!=null && !csv.isEmpty()) {
            gridview.setVisibility(View.VISIBLE);
            int col = 4;
            gridview.setAdapter(new LoaderAdapter(this, R.layout.layout_vol, vs, col));
            gridview.getLayoutParams().height = ((vs.length-1)/col+1)*((int)(density*51));
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    lastgroup=-1;

                    TextView tid=(TextView)view.findViewById(R.id.volid);
                    TextView chs=(TextView)view.findViewById(R.id.volname);
                    if(downloadmode) {
                        addDownload(tid,chs);
                    } else {
                        Intent i = new Intent(ItemActivity.this, ContentActivity.class);
                        i.putExtra("itemid", itemid);
                        i.putExtra("itemname", itemname);
                        i.putExtra("chapterid", tid.getText());
                        i.putExtra("chaptername", chs.getText());
                        startActivity(i);
                        if (timer!=null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                }
            });
        } else {
            gridview.setVisibility(View.GONE);
        }
    }

    public int getCol(String [] string) {return getCol(string, 0, string.length-1);}

    /**
     * Takes the longest name, the text after the first space, among records min to max. A record
     * without a space sets the length to its whole text instead of comparing it. The result is 1
     * column for over 15 characters, 2 for 11 to 15, 3 for 8 to 10, and 4 otherwise. For example,
     * a longest name of 9 gives 3.
     */
    public int getCol(String [] string, int min, int max){
        int j=0;
        for(int i=min;i<=max;i++) {
            String str;
            if (string[i].indexOf(" ")>0) {
                str = string[i];
                str=str.substring(str.indexOf(" ")).trim();
                if(str.length()>j) j=str.length();
            } else {
                j=string[i].length();
            }
        }
        return j>15?1:j>10?2:j>7?3:4;
    }

    /**
     * Fills a group grid with records min to max of csv and sizes it to fit. Its click handler
     * records group as lastgroup, then queues or opens the chapter like the other grids.
     */
    public void showCH(GridView gridview, GridView gridview2, String csv, final int min, final int max, final int group) {
        String[] string = csv.split("\\|");

        String records="";
        final int compact;
        int count=0;
        for(int i=min;i<=max;i++) {
            count++;
            records=records+string[i]  +  "|";
        }

        if (records.endsWith("|")) records=records.substring(0,records.length()-1) ;

        String[] chapters=records.split("\\|");

        Log.i("comic",records);
        if(csv!="" && !csv.isEmpty()) {
            int col = getCol(string,min,max);

            gridview.setNumColumns(col);
            gridview2.setNumColumns(col);

            AdapterView.OnItemClickListener onclick = null;
            // 3 or 4 columns use the compact layout_chs cells, 1 or 2 use layout_ch. compact tells
            // the click handler which id and name views to read.
            if (col!=1 && col!=2) {
                gridview.setAdapter(new LoaderAdapter(this, R.layout.layout_chs, chapters, col));
                compact=1;
            } else {
                gridview.setAdapter(new LoaderAdapter(this, R.layout.layout_ch, chapters, col));
                compact=0;
            }

            onclick = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    lastgroup = group;
                    TextView tid=(TextView)view.findViewById(compact == 0?R.id.chid:R.id.chsid);
                    TextView chs=(TextView)view.findViewById(compact == 0?R.id.chname:R.id.chsname);
                    if(downloadmode) {
                        addDownload(tid, chs);
                    } else {
                        Intent i = new Intent(ItemActivity.this, ContentActivity.class);
                        i.putExtra("itemid", itemid);
                        i.putExtra("itemname", itemname);
                        i.putExtra("chapterid", tid.getText());
                        i.putExtra("chaptername", chs.getText());
                        startActivity(i);
                        if (timer!=null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                }
            };
            int lastindex=count>0?count-1:count;
            int lastindex2=0;
            gridview.setOnItemClickListener(onclick);
            gridview2.setOnItemClickListener(onclick);
            ViewGroup.LayoutParams params = gridview.getLayoutParams();
            // Rows = (count-1)/col + 1, at 50 dp each. 10 chapters in 3 columns give 4 rows, or 200
            // dp.
            params.height = (lastindex/col+1)*((int)(getResources().getDisplayMetrics().density*50));
            gridview.setLayoutParams(params);

            ViewGroup.LayoutParams params2 = gridview2.getLayoutParams();
            // lastindex2 is 0, so gridview2 is always one row high.
            params2.height = (lastindex2/col+1)*((int)(getResources().getDisplayMetrics().density*50));
            gridview2.setLayoutParams(params2);
        } else {
            gridview.setVisibility(View.GONE);
            gridview2.setVisibility(View.GONE);
        }
    }

    /**
     * The single-grid form for 40 chapters or fewer. Only 1 column uses the wide layout_ch cells,
     * while showCH uses them for 2 columns as well. Rows are 51 dp high.
     */
    public void showChapter(String csv) {
        String[] cs = csv.split("\\|");

        GridView gridview = (GridView) findViewById(R.id.item_chlist);
        if(gridview.getAdapter() != null) {
            gridview.setAdapter(null);
        }

        if(csv!="" && !csv.isEmpty()) {
            int col = getCol(cs);
            gridview.setNumColumns(col);

            if(col == 1) {
                gridview.setAdapter(new LoaderAdapter(this, R.layout.layout_ch, cs, col));
                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        lastgroup = 0;
                        TextView tid = (TextView) view.findViewById(R.id.chid);
                        TextView chs = (TextView) view.findViewById(R.id.chname);
                        if (downloadmode) {
                            addDownload(tid, chs);
                        } else {
                            Intent i = new Intent(ItemActivity.this, ContentActivity.class);
                            i.putExtra("itemid", itemid);
                            i.putExtra("itemname", itemname);
                            i.putExtra("chapterid", tid.getText());
                            i.putExtra("chaptername", chs.getText());
                            startActivity(i);
                            if (timer!=null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }
                });
            } else {
                gridview.setAdapter(new LoaderAdapter(this, R.layout.layout_chs, cs, col));
                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        lastgroup = 0;
                        TextView tid = (TextView) view.findViewById(R.id.chsid);
                        TextView chs = (TextView) view.findViewById(R.id.chsname);
                        if (downloadmode) {
                            addDownload(tid, chs);
                        } else {
                            Intent i = new Intent(ItemActivity.this, ContentActivity.class);
                            i.putExtra("itemid", itemid);
                            i.putExtra("itemname", itemname);
                            i.putExtra("chapterid", tid.getText());
                            i.putExtra("chaptername", chs.getText());
                            startActivity(i);
                            if (timer!=null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }
                });
            }
            ViewGroup.LayoutParams Params = gridview.getLayoutParams();
            Params.height = ((cs.length-1)/col+1)*((int)(getResources().getDisplayMetrics().density*51));
            gridview.setLayoutParams(Params);
        } else {
            gridview.setVisibility(View.GONE);
        }
    }

    public void initTracker(){
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The Facebook share entry is always hidden before the menu shows.
        MenuItem item = menu.findItem(R.id.share_facebook);
        item.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item, menu);
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up stops the refresh timer. On the comments page it slides back to the info page, and
        // only on the info page does it finish the activity.
        if (id == android.R.id.home) {
            if (timer!=null) {
                timer.cancel();
                timer = null;
            }
            if (currentTab==1) {
                hs.smoothScrollTo(0,0);
            } else {
                finish();
            }

        }
        if (id == R.id.share_facebook) {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,this.itemname);
            sharingIntent.putExtra("url","http://www.examplesite.example");
            startActivity(sharingIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    public String getItemID(){
        return itemid;
    }

    /**
     * A fling snaps hs one page in the fling's direction. The start x comes from e1 when present,
     * else from the recorded touchx. A move to the right goes back to the page start, and any
     * other move goes forward to the next page.
     */
    class HsGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float begin=touchx;
            float x= e2.getX();
            if(e1!=null) begin=e1.getX();
            if(begin<x){
                hs.smoothScrollBy(-hs.getScrollX()%screenWidth,0);
            }else{
                hs.smoothScrollBy(scrollWidth-hs.getScrollX()%screenWidth,0);
            }
            touchx=-1; touchy=-1;
            return true;
        }
    }

    private void showNativeAd() {
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Grid adapter over "id name" records, used for volumes and chapters. Each cell reads the
     * activity's history, download and queue strings, so notifyDataSetChanged after those are
     * re-read redraws the marks.
     */
    public class LoaderAdapter extends BaseAdapter {
        private Context mContext;
        private String[] itemArray;
        private int mCount;
        private int RID;

        public LoaderAdapter(Context context,int resource,String[] array,int col) {
            mContext = context;
            itemArray = array;
            mCount = array.length;
            RID = resource;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            ViewHolder holder = null;
            // The holder's views are found by layout, because volumes and the two chapter layouts
            // use different view ids.
            if(convert == null) {
                convert = LayoutInflater.from(mContext).inflate(RID,null);
                holder = new ViewHolder();

                if (RID == R.layout.layout_vol) {
                    holder.name = (TextView)convert.findViewById(R.id.volname);
                    holder.id = (TextView)convert.findViewById(R.id.volid);
                }

                if (RID == R.layout.layout_ch) {
                    holder.name = (TextView)convert.findViewById(R.id.chname);
                    holder.id = (TextView)convert.findViewById(R.id.chid);
                }

                if (RID == R.layout.layout_chs) {
                    holder.name = (TextView)convert.findViewById(R.id.chsname);
                    holder.id = (TextView)convert.findViewById(R.id.chsid);
                }

                convert.setTag(holder);
            } else {
                holder = (ViewHolder)convert.getTag();
            }

            if(position <= itemArray.length-1) {
                String chapter=itemArray[position%itemArray.length];
                // A record without a name is labelled chprefix + id + chsufix. The name view is
                // tagged "ch" + id so the continue button and the latest-chapter link can find and
                // colour it.
                String chid=chapter.split(" ")[0];
                String chname=(chapter.indexOf(" ")>0?chapter.substring(chapter.indexOf(" ")).trim():"");
                if (chname.isEmpty()) chname=chprefix + chid.trim() + chsufix;

                holder.id.setText(chid);
                holder.name.setText(chname);
                holder.name.setTag("ch" + chid);
                if (history.indexOf("," + chid + ",")>=0) {
                    holder.name.setTextColor(getResources().getColor(R.color.color_chread));
                }

                // Downloaded takes priority over queued. A queued cell appends its percentage when
                // one is known, which is how the timer ticks show progress.
                if (download.indexOf("," + chid + ",") >= 0) {
                    holder.name.setBackgroundResource(R.drawable.chdownload);
                } else if (queue.indexOf("," + chid + ",") >= 0) {
                    holder.name.setBackgroundResource(R.drawable.chdown);
                    String percent = db.getQueuePercent(getBaseContext(), itemid, chid);
                    if (!percent.isEmpty()) {
                        holder.name.setText(chname + "(" + percent + ")");
                    }
                } else {
                    holder.name.setBackgroundResource(R.drawable.chnormal);
                }
            } else {
                // Positions past the array get a blank cell with id "0".
                Log.i("comic","empty");
                holder.id.setText("0");
                holder.name.setText("");
                holder.name.setBackgroundColor(Color.TRANSPARENT);
            }
            return convert;
        }
    }

    /**
     * The id and name views of one volume or chapter cell, stored as the cell's tag so recycled
     * cells skip the lookups.
     */
    public static class ViewHolder {
        public TextView name;
        public TextView id;
    }
}
