/*
 * Shows one comic chapter as a pager of screen-sized frames, stacked vertically or side by side,
 * with extra frames for full-page ads between pages. onCreate fetches the item's chapter codes off
 * the main thread; the handler then calls initView, which derives image URLs with getcode and
 * getimgs and builds the frames. Worker threads in preLoadImage download pages to cache files,
 * tracked by the 20-slot filesize/loadsize ring, while a 500 ms timer runs checkImage on the main
 * thread to show finished files and prefetch ahead. currentpage counts comic pages and showpage
 * counts frames including ads; the adfull list converts between them.
 */
package com.Calnelia;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sitemaji.ad.Sitemaji;
import com.sitemaji.ad.view.SiteMajiWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also serves as the touch listener of every page ImageView that checkFrame creates; onTouch below
 * handles pinch zoom and taps on them.
 */
@SuppressLint("NewApi")
public class ContentActivity extends AppCompatActivity implements View.OnTouchListener
{
	   /**
	    * itemid, itemname, chapterid, chaptername and fromActivity come from the launching intent.
	    * allcodes holds the "|"-separated code entries of the item and chaptercode the one entry
	    * for chapterid. ads, ad_banner and ad_full hold the ad setup filled by initAD.
	    */
	   String     itemid,itemname,chapterid,chaptername,fromActivity,
			   chaptertitle,chaptercode,allcodes,adtime,
			   ads,ad_banner,ad_full;
	   /**
	    * Image URL of each comic page at index page - 1, rebuilt by initView from chaptercode.
	    */
	   String[]   urls;
	   View menuView;
	   GridView menuGrid;
	   TextView tv_title;
	   Button btpage;
	   ImageView comics_nextpage;
	   SeekBar seekbar;
	   Date starttime,stoptime;
	   float touchx,touchy;
	   int viewheight;
	   int screenWidth,screenHeight;
	   /**
	    * loadcodetry counts lookups in initView that found no code for chapterid. The first
	    * triggers reloadcode, the second closes the screen, and a later success resets it to 0.
	    */
	   int scrollWidth,scrollHeight,loadcodetry=0;
	   boolean menuon = false,nightmode=false;
	   float   density;
	   NativeAd   nativeAd;
       boolean gonext=false,goprev=false;
	   String gopage="",golast="";
       /**
        * Touch states for onTouch: PRESS after the first finger goes down, DRAG once it moves,
        * ZOOM when a second finger lands more than 5 px from the first, and NONE after a finger
        * lifts.
        */
       static final int NONE = 0;
	   static final int PRESS = 1;
	   static final int DRAG = 2;
	   static final int ZOOM = 3;
	   static final int ANIM = 4;
	   int mode = NONE;
	   /**
	    * Width and height that fitImage last gave a page image; onTouch divides the zoomed height
	    * by wh.y to keep zoom between 0.5 and 2 times that size.
	    */
	   PointF wh = new PointF();
	   PointF start = new PointF();
	   PointF mid = new PointF();
	   /**
	    * Finger spacing at the last zoom step; each move scales by newDist / oldDist, so a spacing
	    * growing from 200 px to 240 px gives 1.2.
	    */
	   float oldDist = 1f;
	   /**
	    * Pager width over pager height, set in onCreate; fitImage compares an image's aspect
	    * against it in landscape.
	    */
	   float screenrate=1f;
	   /**
	    * statusbar is in dp and is multiplied by density to leave room above the pager, so a
	    * screen 1920 px high at density 3 gives frames 1920 - 72 = 1848 px high. second is the
	    * full-ad countdown that showADtime reads.
	    */
	   int statusbar=24,second=0;
       GestureDetector gestureDetector=null;
       /**
        * Download ring of 20 slots, indexed by frame position % 20. A value of -1 means unknown,
        * filesize holds the expected byte count, loadsize holds the bytes written so far, and 100
        * in both marks a full-ad frame. Frames 3 and 23 share slot 3, so resetLoadsize clears
        * slots far from the current frame and jumppage clears all of them before a jump of 20 or
        * more.
        */
       int[] filesize = new int[20];
       int[] loadsize = new int[20];
       int preloadsize=-1;
       int group=-2;
       float scrollx=-1,scrolly=-1,totalscale=1f;
       /**
        * currentpage is the comic page (1..totalpage) and showpage is the frame position including
        * ad frames. totalpage stays -1 until initView has read the chapter code, and checkImage
        * waits for that. scrollMode 1 stacks frames vertically and 0 lays them out horizontally.
        */
       int getrect=0,currentpage=1,newpage=1,showpage=1,showadcount=0,totalpage=-1,fulladcount=0,scrollMode = 1;
       Scroll scroll=null;
       HScroll hscroll=null;
       /**
        * Raw ad settings read by key from ads in initAD. adfull and adbanner are comma lists of
        * frame positions, and adfirst picks which ad view is built.
        */
       String admargin="",adpos="",adfullbanner="",adbanner="",adfull="",adfirst="",
    	 	   sitemaji="",facebook="";
	   int adheight=0,titlelen=12;
	   
       boolean firstload=true,showbannerad=false,showfullad=false,smoothscroll=true;
       
       /**
        * Created with the activity on the main thread, so every case below runs there; worker
        * threads and timers reach the views only through these messages. Message 1 carries the
        * chapter-code text into initView, 2 is the polling tick, 3 carries the ad setup text, 4 is
        * a countdown tick with its status view, and 6 carries a frame number to jump to.
        */
       Handler handler = new Handler() {
   		public void handleMessage(android.os.Message msg) 
   		{
   		    if (msg.what==1)
   			        {
   			        	allcodes = (String) msg.obj; 
   	    				initView();
   			        }
   			if (msg.what==2)
   			    {
   			    	checkImage();
   			    }
   			if (msg.what==3)
   			    {
   			    	saveAdData((String) msg.obj);
   			    }
   			if (msg.what==4)
    	            {
    	                showADtime((TextView) msg.obj);    		            
    	            }
   			if (msg.what==6)
   			    {
   					scroll2Page((Integer)msg.obj);
   			    }
   		}
       };
       
       
       private Matrix matrix = new Matrix();
       private Matrix savedMatrix = new Matrix();

       /**
        * Polling timer; the back button, end, and the home item cancel it before the screen
        * closes.
        */
       Timer timer = new Timer();
       // drives the countdown of the full-page ad frame being shown
       Timer adtimer;
       /**
        * Posts message 2 every 500 ms once onCreate schedules it. Only the message crosses
        * threads, so checkImage touches views on the main thread.
        */
       TimerTask task = new TimerTask() {
    	    public void run() {
    	    	handler.sendEmptyMessage(2);
    	    }
       };      
       /**
        * Path segments of the comic site, switched to their manga counterparts in onCreate when
        * wx.isMangaApp(this) is true.
        */
       String urlinfo="info",urlcomic="comic",urlcomics="comics";
       String urldata=wx.comicDataUrl;
       String urlhost=wx.comicsHost;
       /**
        * pageprefix and pagesufix wrap the page label, as in 8/20 followed by the suffix.
        * prevnextch puts chfan in the title for chapter ids that wx.Int turns into 8000 or more.
        */
       String pageprefix = "",pagesufix="頁", chfan="番外篇";
       
  	@Override
  	protected void onCreate(Bundle savedInstanceState) 
  	{
  		super.onCreate(savedInstanceState);
  		setContentView(R.layout.activity_content);
  		
  	    // Frames are the full width by the screen height less the status bar. At 1080 x 1920 and
  	    // density 3 that is 1080 x 1848, and screenrate is 1080 / 1848, about 0.58.
  	    screenWidth=getResources().getDisplayMetrics().widthPixels;
  	    screenHeight=getResources().getDisplayMetrics().heightPixels;
  	    scrollWidth = getResources().getDisplayMetrics().widthPixels;
  		density  = getResources().getDisplayMetrics().density;
  	    scrollHeight= (int) (getResources().getDisplayMetrics().heightPixels - statusbar * density);
  	    screenrate=(float)scrollWidth/scrollHeight;
  	    
  		
  		// Extras are read only while itemid and chapterid are both null; "page" is expected in the
  		// form "n/total".
  		if ((itemid==null)&&(chapterid==null))
  		    {
  		      Intent intent = this.getIntent();  						
  		      itemid    = intent.getStringExtra("itemid");  	
  		      itemname  = intent.getStringExtra("itemname");
  		      chapterid = intent.getStringExtra("chapterid");
  		      chaptername = intent.getStringExtra("chaptername");
  		      fromActivity = intent.getStringExtra("fromactivity");
  		      gopage    =  intent.getStringExtra("page");
  		      golast    =  intent.getStringExtra("golast");
  		    }
  		
  		comics_nextpage=(ImageView) findViewById(R.id.comics_nextpage);
  		btpage = (Button) findViewById(R.id.btpage);
  		scroll=(Scroll) findViewById(R.id.comics_scroll);
  		hscroll=(HScroll) findViewById(R.id.comics_hscroll);

  		chaptertitle = itemname;
  		
  		// Manga mode swaps in other paths and hosts, drops the page label affixes, and allows 20
  		// title characters instead of 12.
  		if (wx.isMangaApp(this))
  		    {
  			  urlinfo="minfo";
  			  urlcomic="manga";
  			  urlcomics="mangas";
  			  chfan="Special";
  	  		  urldata=wx.mangaDataUrl;
  			  urlhost=wx.mangasHost;
  			  pageprefix = "";
  			  pagesufix = "";
  			  titlelen=20;
  		    }
  		
  	    // Everything below needs a chapter id; with none the layout is shown without frames, timer
  	    // or menu.
  	    if ((chapterid!=null)&&(!chapterid.isEmpty()))
  	        {
  		      if (fromActivity==null)
  		        {
  		        	fromActivity="item";
  		        }
  		        // Ids longer than 3 characters title the screen with the chapter name cut to
  		        // titlelen. Shorter ids use the item name cut to titlelen - 2 plus the id, so with
  		        // titlelen 12 a 15-character name and id 57 give its first 10 characters followed
  		        // by [57] and a space.
  		        if (chapterid.length()>3)
  		        {
  		        	chaptertitle = chaptername;
  		        	if (chaptertitle.length() > titlelen)
  		        	    {
  		        		  chaptertitle = chaptertitle.substring(0,titlelen);
  		        	    }	
  		        }
  		        else
  		        {
  		        	chaptertitle = itemname;
  		        	if (chaptertitle.length() > titlelen-2)
  		        	    {
  		        		  chaptertitle = chaptertitle.substring(0,titlelen-2);
  		        	    }	
  		        	chaptertitle = chaptertitle + "[" + chapterid + "]" + " ";
  		        }
  		        
  		        // Night mode lays a mask over the pages at 60% opacity; option 5 of the menu
  		        // toggles it and its setting.
  		        if (wx.getSetting(this, "NightMode").equals("1")) 
  		        {
  		        	nightmode = true;
  		        	LinearLayout comics_mask = (LinearLayout) findViewById(R.id.comics_mask);
  			        comics_mask.setAlpha(0.6f);
  		        }
  		        
  		        // The LeftRight setting picks horizontal paging, but landscape always forces
  		        // vertical; the next-page button's icon follows the resulting mode.
  		        if (wx.getSetting(this, "LeftRight").equals("1"))
  		        {
  		        	scrollMode = 0;
  		        }
  		        
  		        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
  		        {
  		        	scrollMode = 1;
  		        }
  		        if (scrollMode==0)
  		        {
  			        comics_nextpage.setImageResource(R.drawable.ar);  			        			
  		        }
  		        else
  		        {
  	  		        comics_nextpage.setImageResource(R.drawable.ad);
  		        }
  		        		        
  		       // initScroll attaches the pager listeners before any frame exists. initAD must run
  		       // before getShowpage below, which calls ads.isEmpty() and adfull.isEmpty(), while
  		       // ads is still null before initAD.
  		       initScroll();
 		        initAD();
 		        initTracker();
    		       
    		    
 		        // A page such as "12/30", with pageprefix removed, opens at comic page 12; without
 		        // one, the value db.getLastPage returns is used. totalpage is still -1 here, so
 		        // getShowpage only clamps below 1 and then adds the ad frames before that page.
 		        if ((gopage!=null)&&(!gopage.isEmpty())&&(gopage.indexOf("/")>0))
  		        {
  		        	currentpage = Integer.parseInt(gopage.trim().split("/")[0].replace(pageprefix,""));
  		        	showpage = getShowpage(currentpage);
  		        }
  		        else 
  		        {
  		        	if (!chapterid.isEmpty())
  		        	{
  		        		currentpage = db.getLastPage(this,itemid,chapterid);
  		        		showpage = getShowpage(currentpage);
  		        	}
  		        }
  		        
  		        // The action bar gets the item and chapter as its title but is hidden at once, and
  		        // onTouch hides it again on every touch.
  		        ActionBar actionBar = getSupportActionBar();
  		        if (actionBar != null) 
  		        {
  		        	actionBar.setTitle(itemname + " " + chaptername);
  		            actionBar.setDisplayHomeAsUpEnabled(true);
  		        	actionBar.setDisplayShowHomeEnabled(true);
  		        	actionBar.setDisplayUseLogoEnabled(false);
  		        	actionBar.setIcon(null);
  		        	actionBar.setLogo(null);
    		        actionBar.hide();
  		        }
  		        
  		    // Both runnables sleep 100 ms and then hand their result to the handler. Message 1
  		    // starts initView with the item's code text, and message 3 passes the ad setup text to
  		    // saveAdData.
  		    Runnable runnableHtml = new Runnable()
  		    {
  					@Override
  					public void run() 
  					  {
  						try
  						    {
  						      Thread.sleep(100);
   						      Message msg = new Message();
   						      msg.what = 1;						
   						      msg.obj = wx.gethtml(wx.baseUrl+"/"+urlcomics+"/"+itemid+".html", 
   						    		  getCacheDir()+"/"+urlcomics+"/"+itemid+".html");  
   						      handler.sendMessage(msg);						      
  						    } 
  						catch (InterruptedException e) 
  						    {
  							  e.printStackTrace();
  						    }									
  					  }
  			};     

  			Runnable runnableUrl = new Runnable()
  				{
  						@Override
  						public void run() 
  						{
  							try 
  							{
  								Thread.sleep(100);
  								Message msg = new Message();
  								msg.what = 3;
  								msg.obj = wx.geturl(urldata);
  								handler.sendMessage(msg);								
  							} 
  							catch (InterruptedException e)
  							{
  								e.printStackTrace();
  							}									
  						}
  				};  			 
  				  
   		    new Thread(runnableHtml).start();
  		   
   		    // chaptercode is still null on a fresh start, so the ad setup is fetched then;
   		    // initView fills chaptercode later.
   		    if ((chaptercode==null)||(chaptercode.isEmpty()))
   		    {
   		        new Thread(runnableUrl).start();
   		    }
  		    // Polling starts 500 ms from now and repeats every 500 ms; checkImage returns at once
  		    // while totalpage is still -1.
  		    timer.schedule(task, 500,500);
  		    
  		    // initMenu inflates menuView, which showMenu, prevnextch and the seek bar rely on.
  		    initMenu();
  		    initHelp();

  	        }		         		        
  	}

    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);        
    }
    
    /**
     * Shows the help overlay only on the first visit, then records that through the ShowHelp
     * setting.
     */
    public void initHelp()
    {
	   String showhelp = wx.getSetting(this,"ShowHelp");
	   if (!showhelp.equals("1"))
	   {
		   showhelp();
		   wx.saveSetting(this, "ShowHelp", "1");
	   }   
    }   
    
    /**
     * Picks the landscape or portrait help image from the current orientation; a tap on the image
     * hides it.
     */
    public void showhelp()
    {
	   final ImageView imghelp = (ImageView) findViewById(R.id.comics_help);
	   int ort = getResources().getConfiguration().orientation;
	   if (ort == Configuration.ORIENTATION_LANDSCAPE)
	   {
		 imghelp.setImageResource(R.drawable.comichelph);
	   }
	   else if (ort == Configuration.ORIENTATION_PORTRAIT)
	   {
		 imghelp.setImageResource(R.drawable.comichelpv);
	   }				
	   imghelp.setVisibility(View.VISIBLE);
	   imghelp.setOnClickListener(new View.OnClickListener()
        {
		 public void onClick(View v) 
		 {
		  imghelp.setVisibility(View.GONE);
		 }
	    });

    }

    /**
     * Second attempt at the item's code text, this time through wx.geturl. It posts message 1
     * again, so initView runs with loadcodetry already at 1.
     */
    private void reloadcode()
	{
    	new Thread()
	    {	
		 public void run() 
		 {
 		    try 
		      {
		       Thread.sleep(100);
			   Message msg = new Message();
			   msg.what = 1;
			   msg.obj = wx.geturl(wx.baseUrl+"/"+urlcomics+"/"+itemid+".html");
			   handler.sendMessage(msg);						      
		      } 
		    catch (InterruptedException e) 
		      {
		       e.printStackTrace();
		      }									
		   }
	     }.start();
	}

	/**
	 * Finds the entry in allcodes for chapterid by matching the id plus a space, so chapter 12
	 * does not match an entry for chapter 120. Returns "" when no entry matches, which initView
	 * treats as a failed load.
	 */
	private String getcode()
	{
		String[]  arrcode;
		String str="";
		
		arrcode = allcodes.split("\\|");
		 
		for (int i=0;i<arrcode.length;i++)
		{
			if (arrcode[i].startsWith(chapterid + " "))
			   {
				str = arrcode[i];			
				break;
			   }
		}				 
		

		return str.trim();
	}
	
	/**
	 * chaptercode holds five space-separated fields: chapter id, image channel, type, page count
	 * and key. Every URL is built from them, and key must be long enough for each page's slice.
	 */
	private String[] getimgs(String chaptercode)
	{
		String[] imgpara,imgs;
		String channel,type,piccount,key;
				
		imgpara=chaptercode.split(" ");
	    channel=imgpara[1];
	    type=imgpara[2];
	    piccount=imgpara[3];
	    key=imgpara[4];
	    
	    imgs = new String[Integer.parseInt(piccount)];
	    
	    String  textkey,imgurlheader;
	    int ikey = 0;

	    // A slice starts at 3 times the last digit of the index plus its tens digit. Index 0
	    // starts at 0, 1 at 3, 9 at 27, 10 at 1 and 23 at 11. Index 23 is page 24, so its file
	    // name is 024 joined by _ to that slice.
	    for (int i=0;i<imgs.length;i++)
	    {
	      // each page takes a 3-character slice of the chapter key
	      ikey=(i%10)*3 + i/10%10;
	      imgurlheader = "http://img" + channel + "." + urlhost + "/" + type + "/" +
	            itemid + "/" + chapterid + "/"; 
	      textkey = key.substring(ikey,ikey + 3);	
	      imgs[i] =  imgurlheader + String.format("%03d",i+1) + "_" + textkey + ".jpg";
	    }

		return imgs;
	}

	
	/**
	 * Enables one pager and disables the other, then installs listeners that track the current
	 * frame and snap to frame edges on release. It runs again whenever the scroll mode changes.
	 */
	private void initScroll()
	{
    	if (scrollMode==1)
    	{
    		scroll.setEnabled(true);
    		scroll.setScrollEnable(true);    		
    		hscroll.setEnabled(false);
    		hscroll.setScrollEnable(false);
    		
    		scroll.setScrollViewListener(new Scroll.ScrollViewListener()
            {
    			public void onScrollChanged(Scroll scroll,int l,int t,int oldl,int oldt)
    			{ 
    				// A frame counts as reached when offset t lies between 15 px before and 4 px
    				// after its top edge. With scrollHeight 1848, any t from 1833 to 1852 gives
    				// frame 2; other values of t leave showpage alone.
    				if ((t+15)%scrollHeight<20)
    				{
    				   newpage = (t+15)/scrollHeight+1;
    				   smoothscroll=true;
    				   if (newpage!=showpage)
    				   {    					  
					      showpage = newpage;
					      currentpage = getCurrentpage(showpage);
			              showImage(newpage);
    				   }   		
    		        }
    			}
            });
    		
    		scroll.setOnTouchListener(new View.OnTouchListener()
            {
        		public boolean onTouch(View v,MotionEvent event)
                {       			                    	
        			// The first event of a gesture fixes the start point; the release resets it to
        			// -1 so the next gesture records its own.
        			if ((scrollx<0)&&(scrolly<0))
        			{
        				scrollx = event.getX();
        			    scrolly = event.getY();   				
        			}
        			
          			if (event.getAction() == MotionEvent.ACTION_UP)
                    {
        				// Finger moved up, so the content goes forward: more than 10% into a frame
        				// moves on to the next edge, otherwise it goes back. With scrollHeight
        				// 1848 and scrollY 2100, the offset 252 is over 184, so it scrolls 1596 to
        				// 3696, the top of frame 3.
        				if (event.getY() < scrolly)
                        {
                             		                        	
                        	if ((scroll.getScrollY()%scrollHeight) > (scrollHeight/10))
                        	{
                        	    smoothscroll=false;
                                scroll.smoothScrollBy(0, (scrollHeight - scroll.getScrollY()%scrollHeight));
                        	}
                            else
                            {
                                scroll.smoothScrollBy(0, -scroll.getScrollY()%scrollHeight);                        	
                        	}
                            
                            hideMenu();					        	
                        }
                        else
                        {
                        	// Finger moved down: unless within 10% of the next edge, it goes back
                        	// to the top of the current frame, so from 2100 it scrolls back 252 to
                        	// 1848.
                        	if ((scrollHeight - scroll.getScrollY()%scrollHeight) > (scrollHeight/10))
                        	{
                        		smoothscroll=false;
                                scroll.smoothScrollBy(0, -scroll.getScrollY()%scrollHeight);
                        	}
                            else
                            {
                                scroll.smoothScrollBy(0, (scrollHeight - scroll.getScrollY()%scrollHeight));                        	
                        	}
                            hideMenu();					        	
                        }
        				
            			scrollx = -1;
            			scrolly = -1;
            			// The release is consumed, so the scroll view adds no fling of its own;
            			// other events return false and scroll normally.
            			return true;
                    }	
        		return false;
                }	
            }
        	);
    		 
    	}
    	else
    	{
     		hscroll.setEnabled(true);
    		hscroll.setScrollEnable(true);
    		scroll.setScrollEnable(false);
    		scroll.setEnabled(false);    		    		    
    		
    		hscroll.setScrollViewListener(new HScroll.HScrollViewListener()
            {
    			public void onScrollChanged(HScroll scroll,int x,int y,int oldx,int oldy)
    			{ 

    				// Horizontal twin of the vertical listener, with a 10 px window after each
    				// left edge; width 1080 and x 2165 give frame 3.
    				if (x%scrollWidth <10)
    				{
    					
        				newpage = x/scrollWidth + 1;
					    smoothscroll=true;
        				if (newpage!=showpage)
					    {
        					showpage = newpage;
        					currentpage = getCurrentpage(showpage);
			                showImage(newpage);
					    }
    		        }
    			}
            });
   		
    		hscroll.setOnTouchListener(new View.OnTouchListener()
            {
        		public boolean onTouch(View v,MotionEvent event)
                {       			                    	
        			Log.i("comic","hscroll ontouch");
        			if ((scrollx<0)&&(scrolly<0))
        			{
        				scrollx = event.getX();
        			    scrolly = event.getY();   				
        			}

          			if (event.getAction() == MotionEvent.ACTION_UP)
                    {	        	    	
        				// Finger moved left means forward, with the same 10% rule as the vertical
        				// pager.
        				if (event.getX() < scrollx)
                        {
                             		                        	
                        	if ((hscroll.getScrollX()%scrollWidth) > (scrollWidth/10))
                        	{
                        	    smoothscroll=false;
                                hscroll.smoothScrollBy(scrollWidth - hscroll.getScrollX()%scrollWidth, 0);
                        	}
                            else
                            {
                                hscroll.smoothScrollBy(-hscroll.getScrollX()%scrollWidth, 0);                        	
                        	}
                        }
                        else
                        {
                        	if ((scrollWidth - hscroll.getScrollX()%scrollWidth) > (scrollWidth/10))
                        	{
                        		smoothscroll=false;
                                hscroll.smoothScrollBy(-hscroll.getScrollX()%scrollWidth, 0);
                        	}
                            else
                            {
                                hscroll.smoothScrollBy(scrollWidth - hscroll.getScrollX()%scrollWidth, 0);                        	
                        	}
                        }
        				
            			scrollx = -1;
            			scrolly = -1;
            			return true;
                    }	
        		return false;
                }	
            }
        	);
    		
   	    }
    }
	
    /**
     * Moves one whole frame forward for a positive argument and backward otherwise, in whichever
     * pager is active; the scroll listeners then update showpage.
     */
    public void scrollPrevNext(int gonext)
    {
    	if (gonext>0)
        {	    			
	        if (scrollMode==0)
	        {
		        hscroll.smoothScrollBy(scrollWidth, 0);
            }
	        else
	        {
		        scroll.smoothScrollBy(0, scrollHeight);
	        }	    			
        }
	    else
	    {
	        if (scrollMode==0)
	        {
		        hscroll.smoothScrollBy(-scrollWidth, 0);
            }
	        else
	        {
		        scroll.smoothScrollBy(0, -scrollHeight);
	        }	    			    	
	    }
    }

    /**
     * Page p starts at (p - 1) frame sizes, so page 3 with scrollHeight 1776 is at 3552. The move
     * happens 100 ms later on the main thread, after initView has added the frames.
     */
    public void scrollPage(int page)
    {
    	int scrollw = (scrollMode==0) ?scrollWidth:0;
    	int scrollh = (scrollMode==1) ?scrollHeight:0;
    	
    	final int w = scrollw;
   		final int h = scrollh;    	    	    		    					             	    
        final int fpage = page;
    	    
        Runnable task1 = new Runnable() {
    		  @Override
    		  public void run() {
    	        if (scrollMode==1)
    	        {
    	            scroll.smoothScrollTo(w*(fpage-1),h*(fpage-1));
    	        }
    	        else
    	        {
                    hscroll.smoothScrollTo(w*(fpage-1),h*(fpage-1));
    	        }    	            		    
    		  }
     	    };
     	    handler.postDelayed(task1, 100);    	

    }

    /**
     * Jumps at once, with no animation or delay, to the edge of frame page; only the active axis
     * moves.
     */
    public void scroll2Page(int page)
    {
    	int scrollw = (scrollMode==0) ?scrollWidth:0;
    	int scrollh = (scrollMode==1) ?scrollHeight:0;
    	    	    		    					     	        	        
    	if (scrollMode==1)
	        {
	            this.scroll.scrollTo(scrollw*(page-1),scrollh*(page-1));
	        }
	        else
	        {
                this.hscroll.scrollTo(scrollw*(page-1),scrollh*(page-1));
	        }    	            		    

    }

      /**
       * Keeps only the sixth "|"-separated field, as the ADS setting; text with six fields or
       * fewer changes nothing.
       */
      public void saveAdData(String sphtml)
        {
    	 String[] arrhtml;
    	 arrhtml = sphtml.split("\\|");
    	 if (arrhtml.length>5) { wx.saveSetting(this,"ADS",arrhtml[5]); }
        }

      /**
       * Fills the ad fields for this screen. VIP users get empty strings, which make isShowBanner,
       * isShowFullAD and the page mapping treat every frame as a comic page.
       */
      public void initAD()
	  {
       	  if (wx.isVip(this)>0)
       	  {
       		  ads = "";
       		  ad_banner = "";
       		  ad_full   = "";
       		  sitemaji   = "";
       		  return;
       	  }

       	  // ad_banner and ad_full are the unit ids that wx.getAdmob takes from ads; the other
       	  // fields are read by key with wx.getAD.
       	  ads = wx.getRandomAD(this);
      	  ad_banner = wx.getAdmob(ads,2);
    	  ad_full   = wx.getAdmob(ads,3);

		  adpos = wx.getAD(ads,"adpos");
		  admargin = wx.getAD(ads,"admargin");		 
		  adfullbanner = wx.getAD(ads,"adfullbanner");
		  adbanner = wx.getAD(ads,"adbanner");
		  adfull = wx.getAD(ads,"adfull");
          adtime = wx.getAD(ads,"adtime");
		  adfirst = wx.getAD(ads,"adfirst");		 
	      sitemaji = wx.getAD(ads,"sitemaji");
	      facebook = wx.getAD(ads,"facebook");
		  		 
          if (facebook.isEmpty())
          {
          	facebook = "YOUR_FACEBOOK_PLACEMENT_ID";
          }
	      // AdSize.BANNER is 50 dp high; fitImage and checkFrame later replace adheight with pixel
	      // values.
	      AdSize adSize = AdSize.BANNER;
	      adheight=adSize.getHeight();
		      
	      
		  Log.i("comic","adfirst:"+adfirst+",ad:"+ad_banner+" "+ad_full);
        

		  // Defaults are a 1 dp margin, the banner below the image, a 3-second full-ad countdown,
		  // and Sitemaji as the network in adfirst.
		  if (admargin.isEmpty()) { admargin = "1"; }
		  if (adpos.isEmpty()) { adpos = "bottom"; }
		  if (adtime.isEmpty()) { adtime = "3"; }
		  if (adfirst.isEmpty()) { adfirst = "sitemaji"; }
		  if (sitemaji.isEmpty()) { sitemaji = "YOUR_SITEMAJI_ID"; }
	   }

       /**
        * adbanner lists frame positions and ranges, so "1-3,7" puts a banner on frames 1, 2, 3 and
        * 7. A dash counts as a range only after the first character, so "-1" is read as the single
        * number -1, and every item must parse as an int.
        */
       public Boolean isShowBanner(int page)	
       {
       	  int k;  
    	  Boolean showad = false;
    	  String[] bpages;
          	
    	  if ((!ad_banner.isEmpty())&&(!adbanner.isEmpty()))
          {
             bpages = adbanner.split(",");
             for(k=0;k<bpages.length;k++)
             {
                if (bpages[k].indexOf("-")>0)
                {
                 int pagef = Integer.parseInt(bpages[k].split("-")[0]);
                 int paget = Integer.parseInt(bpages[k].split("-")[1]);
                 if ((page>=pagef) && (page<=paget))
                 {
                    showad = true;
                    break;
                 }
		      }
		      else
		      {
		      	if (!bpages[k].isEmpty())
		         {
	               if (Integer.parseInt(bpages[k])==page)
		              {
		           	     showad = true;
		           	     break;
		              }
		          }
		      }
		  }
       }
       return showad;
       }

       /**
        * True when page is listed in adfull, or when the list holds -1 and page is the final
        * frame, totalpage + fulladcount. Every item must parse as an int.
        */
       public Boolean isShowFullAD(int page)	
       {
       	  int k;  
    	  Boolean showad = false;
    	  Boolean showlast = false;
    	  String[] fpages;
          	
    	  if ((!ads.isEmpty())&&(!adfull.isEmpty()))
          {
             fpages = adfull.split(",");
             for(k=0;k<fpages.length;k++)
             {
        	      if (Integer.parseInt(fpages[k])==page) 
        	       { 
        	    	  showad = true; 
        	       }
        	      if (Integer.parseInt(fpages[k])==-1) 
        	       { 
        	    	  showlast = true; 
        	       }
		   	 }
             
             // -1 in the list puts a full ad after the last page
             if (showlast)
             {
            	 // With 20 pages and "5,10,-1", fulladcount is 3, so frame 23 is the trailing ad.
            	 if (page == totalpage + fulladcount)
            	 {
            		 showad = true;
            	 }
             }
       }
       return showad;
       }

      /**
       * Rebuilds the whole pager for chapterid from allcodes: the URLs, one frame per page and ad,
       * the first image, and the position. It runs on the main thread from message 1, from
       * prevnextch, and from the scroll-mode switch.
       */
      private void initView()
      {
      	Log.i("comic","scrol mode:"+scrollMode);
      	    	
      	// Sizes are read again so a rebuild after a mode switch uses the display as it is now.
      	screenWidth=getResources().getDisplayMetrics().widthPixels;
 	    screenHeight=getResources().getDisplayMetrics().heightPixels;
 	    scrollWidth = getResources().getDisplayMetrics().widthPixels;
 	    scrollHeight= (int) (getResources().getDisplayMetrics().heightPixels - statusbar * density);

 	    
      	chaptercode = getcode();
      	
      	// When there is no entry for chapterid, the first failure fetches the code text again
      	// through reloadcode; the second stops polling and closes the screen.
      	if (chaptercode.isEmpty())
      	{
      		
      		loadcodetry = loadcodetry+1;
      		if (loadcodetry>1)
      		{
      			if (timer!=null)
      			{
      			  timer.cancel();
      			}
      			timer = null; task = null;
      			finish();
      		}
      		else
      		{
      			reloadcode();
      		}
		    return;
      	}
      	
      	// A success after a retry means the refetched text worked, so it is written to the item's
      	// cache file.
      	if (loadcodetry > 0)
      	{
			  wx.saveHtml(getCacheDir()+"/"+urlcomics+"/"+itemid+".html", allcodes);	
			loadcodetry = 0;
      	}

		urls = getimgs(chaptercode);
		

        // Old frames are removed from both pagers because the mode may have changed.
        scroll.removeAllViews();
        hscroll.removeAllViews();
	  		
        btpage = (Button) findViewById(R.id.btpage);
			
		Toast toast = Toast.makeText(this,chaptertitle,Toast.LENGTH_LONG);   
		toast.setGravity(Gravity.TOP, 0, (int)(5*density) ); 
		toast.show();  
			
		db.addHistory(this,itemid,itemname,chapterid,currentpage + "/" + totalpage);				

		// The ring is cleared because its slots described the previous chapter or layout.
		for (int i=0;i<filesize.length;i++)
	    {
          filesize[i] = -1;
          loadsize[i] = -1;
        }
		
		LinearLayout imglayout;
		totalpage = urls.length;
		
		// Counts ad frames: each positive position up to the growing frame total adds one, and -1
		// adds a final frame. With 20 pages and "5,10,-1", 5 and 10 add two and -1 adds a third,
		// giving 23 frames.
		if ((!ad_full.isEmpty())&&(!adfull.isEmpty()))
		{
		 		 
		  fulladcount = 0;
            
          String[] fpages;
          Boolean   showlast = false;
          fpages = adfull.split(",");
          for(int k=0;k<fpages.length;k++)
          {
        	   if ( (Integer.parseInt(fpages[k])>0) && (Integer.parseInt(fpages[k])<=totalpage+fulladcount) ) 
        	   {
        		  fulladcount = fulladcount + 1;
        	   }
		   	   if (Integer.parseInt(fpages[k])==-1) 
		   	   { 
		           showlast = true; 
		   	   }
		  }
          if (showlast)
          {
        	  fulladcount = fulladcount + 1;
          }
          
		}		
		
		imglayout = new LinearLayout(this);
 		// LinearLayout.HORIZONTAL is 0 and VERTICAL is 1, so scrollMode doubles as the
 		// orientation.
 		imglayout.setOrientation(scrollMode);
		imglayout.setLayoutParams(new LinearLayout.LayoutParams
		    (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		FrameLayout fl;
		// Frames are tagged fl1 to flN, and every lookup by showpage relies on that; each frame is
		// exactly one pager step in size.
		for (int i=0;i<totalpage+fulladcount;i++)
		    {	 
			   fl = new FrameLayout(this);
			   fl.setTag("fl" + (i+1));
		       fl.setLayoutParams(new FrameLayout.LayoutParams
			     (scrollWidth,scrollHeight));
		       imglayout.addView(fl);
		    }
 		if (scrollMode==1)
		{    			
 		    scroll.addView(imglayout);
 		}
 		else
		{    			
 		    hscroll.addView(imglayout);
 		}
	    showImage(showpage);
	    scrollPage(showpage);
	    
	    tv_title = (TextView) findViewById(R.id.comics_title);
	    tv_title.setText(chaptertitle);		  		  
  		
  		btpage.setText(pageprefix +  showpage + "/" + (totalpage + fulladcount) + pagesufix);
  		btpage.setText(pageprefix +  currentpage + "/" + totalpage + pagesufix);
  		btpage.setOnClickListener( new View.OnClickListener()
    	   {
    	   	  public void onClick( View v )	{                    	
    	   		showMenu();  	                  	                    	    } }	
    	);

  		// The next-page button moves one frame forward and plays the scale animation on itself.
  		comics_nextpage.setOnClickListener(new View.OnClickListener()
        {
       	  public void onClick( View v )	{                    	
       		scrollPrevNext(1);
       		v.startAnimation(AnimationUtils.loadAnimation(v.getContext(),R.anim.scale));                  	                    	    } }
        );	
  		
  		
  		((Button) this.findViewById(R.id.comics_back)).setOnClickListener(new View.OnClickListener() 
  		{
  		    public void onClick(View v) 
  		    {
  	    	   timer.cancel();
               finish();	 
              }
        }
        );
      
        ((Button) findViewById(R.id.bthelp)).setOnClickListener(new View.OnClickListener()
  	    {
  		 public void onClick(View v) 
  		 {
  		  showhelp();
  		 }
  	    });
   

      }

    /**
     * Hides the arrow hint at once, before the next frame is shown.
     */
    private void hideArr()
    {
	    findViewById(R.id.arr).setVisibility(View.INVISIBLE);
    }

    /**
     * Slides the arrow hint between x 5 and x 60 four times over 3 seconds; it is visible only
     * while the animation runs.
     */
    private void showArr()
    {
    	  final ImageView arr = (ImageView) findViewById(R.id.arr);
          ObjectAnimator oa = ObjectAnimator.ofFloat(arr, "x", 5,60,5,60,5,60,5,60,5);
    	  oa.setDuration(3000);
    	  oa.addListener(new Animator.AnimatorListener(){
    			    @Override
    			    public void onAnimationCancel(Animator arg0) {
    			    }
    			    @Override
    			    public void onAnimationEnd(Animator arg0)
    			    {
    				    arr.setVisibility(View.INVISIBLE);
    			    }
    			    @Override
    			    public void onAnimationRepeat(Animator arg0) {	
    			    }
    			    @Override
    			    public void onAnimationStart(Animator arg0) 
    			    {
    				    arr.setVisibility(View.VISIBLE);	
    			    }} );
    	  oa.start();
    }

       
    /**
     * Sizes a page image to the screen. Its dimensions come from imgsize as "WxH", or from the
     * drawable when imgsize has no x after its first character; when neither dimension is
     * positive, nothing changes.
     */
    private void fitImage(final ImageView imageView,Drawable drawable,String imgsize,Boolean showing)
    {

      int imgwidth=0,imgheight=0;
      
      if ((!imgsize.isEmpty())&&(imgsize.indexOf("x")>0))
      {
    	  imgwidth = Integer.parseInt(imgsize.split("x")[0]);
    	  imgheight = Integer.parseInt(imgsize.split("x")[1]);
      }
      else
      {
          if (drawable!=null)
          {
              imgwidth = drawable.getIntrinsicWidth();
	          imgheight = drawable.getIntrinsicHeight();
          }
      }
      
      // setImage returns "-1x-1" for a file it cannot decode, and that case stops here.
      if ((imgwidth<=0)&&(imgheight<=0))
      {
    	  return;
      }
      
		// The parent is the frame's inner layout tagged "ll" plus the frame number, so dropping
		// the first two characters gives the frame for the banner check.
		String tag = (String) ((LinearLayout)imageView.getParent()).getTag();
		
		// A banner takes 50 dp from the height available to the image.
		if (isShowBanner(Integer.parseInt(tag.substring(2)))) { adheight = (int)(50 * density); } else { adheight = 0; }		
		
		int screenwidth = getResources().getDisplayMetrics().widthPixels;
   		int screenheight = getResources().getDisplayMetrics().heightPixels - (int)(statusbar*density) ;

	    float imgrate = (float) imgwidth/imgheight;
	    int margin=0;
	    
	    if ((!ad_banner.isEmpty()) && (showbannerad))
	    {
	        if (!admargin.isEmpty())
	        {
	        	margin = (int)(Integer.parseInt(admargin)*density);
	        }
	        else
	        {
	            margin = (int)(1 * density);
	        }
	    }
	    
	    final HorizontalScrollView hs = (HorizontalScrollView) imageView.getParent().getParent();
	    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
		// In portrait, a wide image fills the height left after banner and margins and grows wider
		// than the screen, so 1600 x 1200 on an area 1848 px high becomes 2464 x 1848.
		if (screenwidth<screenheight)
        {
     	   if (imgwidth>imgheight)
	       {
	          layoutParams.height = screenheight - adheight - 2 * margin;
	          layoutParams.width = (int) ((screenheight - adheight - 2 * margin) * imgrate);
	          layoutParams.setMargins(0, margin, 0, margin);
	          imageView.setLayoutParams(layoutParams);		          
	          // In vertical mode the inner horizontal scroller is moved by the whole image width
	          // 200 ms later, which the scroller clamps at its right edge. The arrow hint appears
	          // if the image is the one being shown now.
	          if (scrollMode==1)
    	      {
	            if (showing) { showArr(); }
  			    final int scw = layoutParams.width;
  			    TimerTask task1 = new TimerTask() {
  			        public void run() {
  		              hs.smoothScrollBy(scw,0);
  			        }
             	};
           		new Timer().schedule(task1, 200);
	          }
	       }
     	   else
     	   {
     		  // A tall image normally takes the full width, with the height following, so 800 x
     		  // 1200 at width 1080 becomes 1620 high. Only an image that overflows the height by
     		  // no more than the banner shrinks to fit the height instead.
     		  float viewheight1 = screenwidth / imgrate;
     		  float overheight = viewheight1 -  screenheight;
     		  if ((overheight>0) && (overheight <= adheight))
     		  {
     			  layoutParams.height = screenheight - adheight - 2 * margin;
     			  layoutParams.width = (int) ((screenheight - adheight - 2 * margin) * imgrate);
     		  }
     		  else
     		  {
     			  layoutParams.width = screenwidth;
     			  layoutParams.height = (int) viewheight1;
     		  }
     		  layoutParams.setMargins(0, margin, 0, margin);
     		  imageView.setLayoutParams(layoutParams);		  
     	   }
        }
        else
        {
        	// In landscape the image is 8 px narrower than the screen. An image narrower in aspect
        	// than the pager keeps its aspect and scrolls vertically; any other takes the full
        	// height, and FIT_CENTER fits it inside.
        	layoutParams.width = screenwidth - 8;
        	if (imgrate < screenrate)
        	{
        		layoutParams.height = (int) (screenwidth / imgrate);
        		layoutParams.setMargins(0, margin, 0, margin);
        		imageView.setLayoutParams(layoutParams);
        	}
        	else
        	{
        		layoutParams.height = screenheight;
        		layoutParams.setMargins(0, margin, 0, margin);
        		imageView.setLayoutParams(layoutParams);
        	}
        }

		// onTouch measures zoom against this size.
		wh.set(layoutParams.width, layoutParams.height);	
    }
    
    /**
     * Polling step that runs every 500 ms on the main thread. It updates the visible frame's
     * progress text, puts the image in once its file is complete, then prefetches two frames ahead
     * and prepares the next one.
     */
    public void checkImage()
    {
      // There is nothing to poll before initView sets totalpage, or while currentpage lies past
      // the end.
      if ((totalpage<0)||(currentpage>totalpage))
      {
    	  return;
      }

      if ((filesize.length<2)||(loadsize.length<2)) { return; }
      
      
      View vi = (scrollMode==1)? scroll.getChildAt(0):hscroll.getChildAt(0);          
      String tag="fl" + showpage;
      FrameLayout fl = (FrameLayout) vi.findViewWithTag(tag);
      
      if (fl==null)
      {
    	return;  
      }

	  ImageView imageView = (ImageView) fl.findViewWithTag("img");
	  ProgressBar  pb =  (ProgressBar) fl.findViewWithTag("pb");
			
	  TextView status = (TextView) fl.findViewWithTag("status");
	  String strStatus = getResources().getString(R.string.loading);
				  
	  // Progress is shown in KB, so 61440 of 204800 bytes appears as 60/200k after the loading
	  // text.
	  if (filesize[showpage%filesize.length]>0)
	  {
		 strStatus = strStatus + ":" + loadsize[showpage%filesize.length]/1024 +  "/" + filesize[showpage%filesize.length]/1024 + "k";
      } 
				  
	  // Besides telling whether this frame is an ad, the call sets currentpage, which picks the
	  // URL below.
	  showfullad = getCurrentPageAndFullAD();
	  if (showfullad)
	  {
		  if (pb!=null)
		  {
			  pb.setVisibility(View.INVISIBLE); 		  
		  }
	  }
	  else
	  {
		  if ( (imageView!=null) && (imageView.getDrawable() == null))
		  {
		     status.setText(strStatus);
		     String url = urls[currentpage-1];

		     // The cache file is named after the page number in the URL, so a URL ending in /024_
		     // plus its slice maps to /024.jpg in the chapter's folder under the cache directory.
		     String tmpstr =getCacheDir() + "/" + urlcomics + "/" + itemid + "/" + chapterid + url.substring(url.lastIndexOf("/")).split("_")[0] + ".jpg";
		     pb.setVisibility(View.VISIBLE);
		     if (filesize[showpage%filesize.length]>-1)
		     {
		      // A file counts as complete once it is within 10 bytes of the expected size. The
		      // copy at the wx.getSdFile path is used when it exists, otherwise the one in the
		      // cache directory.
		      if (loadsize[showpage%filesize.length] >= filesize[showpage%filesize.length]-10)
   	          {
			     if ((new File(wx.getSdFile(tmpstr))).exists())
			     {
				    tmpstr = wx.getSdFile(tmpstr);
			     }
			     
			     if ((new File(tmpstr)).exists())
			     {
			    	 status.setText("");
					 Drawable dw = null;
					
				     String imgsize = setImage(imageView,tmpstr);
			    	 
				     fitImage(imageView,dw,imgsize,true);
			     }
			     else
			     {
			       status.setText(strStatus);
				 }				        
		       }
		  }
		  
	     }
	     else if ((imageView!=null) && (imageView.getDrawable().getIntrinsicWidth() < 10))
	     {
	    	 // A drawable under 10 px wide is treated as no image: it is dropped and the spinner
	    	 // is shown, so the next tick loads the file again.
	    	 imageView.setImageBitmap(null);
	    	 imageView.setImageDrawable(null);
		     status.setText(strStatus);	
		     if (pb!=null)
		     {	     
                if (pb.getVisibility() == View.INVISIBLE)
                {
		          pb.setVisibility(View.VISIBLE);
			    }
   		     }
	     }
	     else
	     {
	    	 // When the image is present and sized, the spinner is hidden.
	    	 if (pb!=null)
	    	 {
	    		if (pb.getVisibility() == View.VISIBLE)
	    		{
	    		 pb.setVisibility(View.INVISIBLE);
         		}
	    	 }
	    	 
	     }
	  }		
	  // These run on every tick, so downloads start as soon as the user reaches a frame.
	  preLoadImage(showpage+1);
	  preLoadImage(showpage+2);
	  showNextImage(showpage+1);

    }

    /**
     * Returns the file's size as "WxH" from a bounds-only decode, then decodes the pixels into
     * imageView.
     */
    public String setImage(ImageView imageView,String imagefile)
    {
       String imgsize="";
	   
	   BitmapFactory.Options options = new BitmapFactory.Options();
	   // RGB_565 uses 2 bytes a pixel instead of 4.
	   options.inPreferredConfig = Bitmap.Config.RGB_565;
	   options.inJustDecodeBounds = true;
	   BitmapFactory.decodeFile(imagefile, options);
	   imgsize = options.outWidth + "x" + options.outHeight;
	  
	   options.inJustDecodeBounds = false;
	   options.inTempStorage = new byte[100 * 1024];
	   options.inPurgeable = true;
	   // On OutOfMemoryError the retry below decodes at inSampleSize 2, half the width and height.
	   // If that also fails, the view is left empty; the size string is returned either way.
	   options.inSampleSize = 1;
	   options.inInputShareable = true;
		
	   try 
	   {
		FileInputStream fis = new FileInputStream(imagefile);
		try
		{
		  imageView.setImageBitmap(BitmapFactory.decodeStream(fis, null, options));
		} 
		catch (OutOfMemoryError err) 
		{
		  // the first decode has read the stream, so the retry reads the file anew
		  Log.i("comic", "setimage inSampleSize=2");
          System.gc();
		  try
		  {
              options.inSampleSize = 2;
              imageView.setImageBitmap(BitmapFactory.decodeFile(imagefile, options));
		  }
		  catch (OutOfMemoryError err1)
		  {
			imageView.setImageBitmap(null);	
		    imageView.setImageDrawable(null);
		  }
		  
	    }
		fis.close();
     } 
	 catch (IOException e) 
	 {
	 }
	   
     return imgsize;
    }
	
    /**
     * Discards the visible frame's page: clears the view, deletes the cached file at both paths,
     * resets its slot, and calls showImage, whose preLoadImage then downloads the page again.
     */
    public void reloadImage()
    {
    	int page = showpage;
    				
	  	ImageView  imageView;
	  	ProgressBar pb ;

	  	View vi = (scrollMode==1)? this.scroll.getChildAt(0):this.hscroll.getChildAt(0);           			
  	    FrameLayout fl = (FrameLayout) vi.findViewWithTag("fl" + page);
  	    if (fl!=null)
  	    {
  	    	imageView = (ImageView) fl.findViewWithTag("img");
    		TextView status = (TextView) fl.findViewWithTag("status");
    		pb =  (ProgressBar) fl.findViewWithTag("pb");
    		
    	    imageView.setImageDrawable(null);
    	    
    	    status.setText("");
    	    pb.setVisibility(View.VISIBLE);

  	    }
        String url = urls[getCurrentpage(page)-1];
	  	String tmpstr = getCacheDir() + "/" + urlcomics + "/" + itemid + "/" + chapterid + url.substring(url.lastIndexOf("/")).split("_")[0] + ".jpg";
  	  	if ((new File(tmpstr)).exists())
  	  	   {
  	  		(new File(tmpstr)).delete();
  	  	   }
	    if ((new File(wx.getSdFile(tmpstr))).exists())
        {
           (new File(wx.getSdFile(tmpstr))).delete();
        }
	        
  	  	filesize[page%filesize.length] = -1;
  	  	loadsize[page%filesize.length] = -1;
  	  	
   	    showImage(page);
   	    
    }
    
    // maps a comic page number to its position in the view, counting the inserted full ads
    public int getShowpage(int currentpage)
    {
    	// The page is clamped to 1..totalpage first, and the upper bound applies only once
    	// totalpage exceeds 1. With "5,10", page 4 stays 4 and page 5 becomes 6. Page 9 becomes
    	// 11, because passing 5 raises it to 10, which then passes 10 as well; this relies on
    	// ascending entries. The -1 entry never counts.
    	int page = currentpage;

        if (page<1) { page = 1; }
        if (page > totalpage  && totalpage > 1) { page = totalpage; }
    	
    	if (ads.isEmpty() || (adfull.isEmpty())) { return page; }
    	
        String[] fpages;
        int fulladbehind=0;

        fpages = adfull.split(",");
        for(int k=0;k<fpages.length;k++)
        {
      	  if ( (Integer.parseInt(fpages[k])>0) && (page+fulladbehind>=Integer.parseInt(fpages[k]) ) )
      	  {
      		fulladbehind = fulladbehind + 1;
      	  }
        }
        page = page + fulladbehind; 
    	
    	return page;
    }
    
    /**
     * Inverse of getShowpage: subtracts one for every positive ad position at or before the frame.
     * With "5,10", frame 6 is page 5, frame 11 is page 9, and ad frame 5 reports page 4, the page
     * before it.
     */
    public int getCurrentpage(int showpage)
    {
    	int page = showpage;
    	
    	if ((!ads.isEmpty()) && (!adfull.isEmpty()))
    	{
            String[] fpages;
            fpages = adfull.split(",");
        
            int adbehind=0;
            for(int k=0;k<fpages.length;k++)
            {
            	if ( (Integer.parseInt(fpages[k])>0) && (page>=Integer.parseInt(fpages[k]) ) )
            	{
            		adbehind = adbehind + 1;
            	}
            }
             
            page = page - adbehind; 
    	}

        if (page<1) { page = 1; }
        if (page > totalpage  && totalpage > 1) { page = totalpage; }
    	
    	return page;
    }

    /**
     * Works out whether showpage is an ad frame and sets currentpage as getCurrentpage would. With
     * 20 pages and "5,10,-1", frame 23 has two ads before it and no positive entry equals 22, so
     * the -1 frame sits at 20 + 3 = 23 and is an ad; currentpage is clamped from 21 to 20.
     */
    public Boolean getCurrentPageAndFullAD()
    {
     Boolean showad = false, showlast = false;	
     int fulladbehind=0;
    	
    	if ((!ads.isEmpty())&&(!adfull.isEmpty()))
    	{
         String[] fpages;
         fpages = adfull.split(",");
         
         for(int k=0;k<fpages.length;k++)
         {
       	  if ( (Integer.parseInt(fpages[k])>0) && (showpage>=Integer.parseInt(fpages[k]) ) )
       	  {
       		  fulladbehind = fulladbehind + 1;
       	  }
          if (Integer.parseInt(fpages[k])==showpage) 
          { 
        	  showad = true; 
          }
   	      if (Integer.parseInt(fpages[k])==-1) 
  	      { 
             showlast = true; 
  	      }
         }

         // A positive entry that already sits at the last frame position cancels the extra -1
         // frame.
         if (showlast)
         {
           for(int k=0;k<fpages.length;k++)
           {
        	     if ((Integer.parseInt(fpages[k])>0)&&(Integer.parseInt(fpages[k])==totalpage+fulladbehind)) 
        	     { 
             		showlast = false;
        	     }
           }
         }
       }

       if (fulladbehind>0)
       {
  	     currentpage = showpage- fulladbehind;
       }
       else
       {
  	     currentpage = showpage;
       }
        
       fulladbehind = (showlast) ? fulladbehind+1:fulladbehind;

       if ((showlast) && (showpage == totalpage+fulladbehind)) 
       { 
      	 showad = true; 
       }
       
       if (currentpage<1) { currentpage = 1; }	    	
       if (currentpage>totalpage  && totalpage > 1) { currentpage = totalpage; }
       
       return showad;
    }

    
    /**
     * Empties every frame except page and page + 1 and drops their bitmaps; checkFrame rebuilds a
     * frame's children when it is needed again.
     */
    public void clearLayout(int page)
    {
        FrameLayout fl;
        ImageView  imageView;

      for (int i=0;i<totalpage+fulladcount;i++)
      {
         if ((i<page)||(i>page+1))
         {
         View vi = (scrollMode==1)? this.scroll:this.hscroll;
         String tag="fl" + i;
         fl =  (FrameLayout) vi.findViewWithTag(tag);
  	     if (fl!=null)
  	     {   
    		imageView = (ImageView) fl.findViewWithTag("img");
    		if (imageView!=null)
    		{
      	      imageView.setImageDrawable(null);	
      	      imageView.setImageBitmap(null);	
    		}
    		fl.removeAllViews();
  	     }
         }
      }
      System.gc();
    }

    /**
     * With all false, slots near page survive. For page 10, slots 6 to 14 are kept and the rest
     * are set to -1; for page 2, slots 0 to 6 and 19 are kept, 19 being the wrap-around neighbour.
     */
    public void resetLoadsize(int page,boolean all)
    {
   	 int resetpage = page%filesize.length;
   	 for (int i=0;i<filesize.length;i++)
     {
   	  if (all)
   	  {
   		filesize[i] = -1;
   	    loadsize[i] = -1;  
   	  }
   	  else
   	  {
   	    // keep the slots of the pages around the current one (ring buffer)
   	    if (( i <= resetpage - 5 || i >= resetpage + 5 ) && ( resetpage >= 5 || i <= filesize.length - resetpage ) &&
   	          ( resetpage <= filesize.length - 5 || i >= filesize.length - resetpage ))
           {
   	          filesize[i] = -1;
   	          loadsize[i] = -1;
   		   }
   	  }
     }	    	
    }

    /**
     * Gives frame page its children: a status text, a spinner, and nested scrollers holding the
     * image, plus an empty ad slot if isShowBanner allows one. Each part is added only when its
     * tag is missing, so repeat calls add nothing twice. With createadstatus set, the ad slot is
     * also filled.
     */
    public void checkFrame(int page,boolean createadstatus)
    {
    	FrameLayout fl;
    	View vi;    	
    	
  	    vi = (scrollMode==1)? this.scroll.getChildAt(0):this.hscroll.getChildAt(0);       		      	    
  	    fl = (FrameLayout) vi.findViewWithTag("fl" + page);
  	    
  	    if ((fl!=null)&&(fl.findViewWithTag("status")==null))
        {
             TextView status = new TextView(this); 
             
             FrameLayout.LayoutParams vlp ;
             vlp = new FrameLayout.LayoutParams
                 (FrameLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);                                
             vlp.gravity=Gravity.CENTER;
             vlp.setMargins(0,(int)(120*density), 0, 0);            
             status.setTag("status");
             status.setTextColor(Color.GRAY);
             fl.addView(status,vlp);
 	    }
     	    
        int pw = (int) (80*density);
  	    if ((fl!=null)&&(fl.findViewWithTag("pb")==null))
  	    {                                 
   	        ProgressBar pb = new ProgressBar(this ,null, android.R.attr.progressBarStyleLargeInverse);

   	        FrameLayout.LayoutParams vlp1 = new FrameLayout.LayoutParams
               (FrameLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
   	        
   	        vlp1.gravity=Gravity.CENTER;
            // Padding of 160 dp on each side gives the spinner a large tap area that opens the
            // menu; it starts hidden.
            pb.setPadding(pw*2,pw*2,pw*2,pw*2);
            vlp1.setMargins(0, pw, 0, 0);            
   	        pb.setTag("pb");
   	        pb.setVisibility(View.INVISIBLE); 
   	        
   	        pb.setOnClickListener(new View.OnClickListener()
            {
 		      public void onClick(View v) 
 		      {
                showMenu();
 		      }
	        });
   	        
   	        fl.addView(pb,vlp1);                	         	                             	         	          
   	    }       	    


	    // The chain built below is frame, vertical scroller tagged vs, horizontal scroller tagged
	    // hs, layout tagged ll plus the frame number, then the image. fitImage and onTouch reach
	    // the scrollers by walking up the parents of the image, so this nesting must stay as it
	    // is.
	    if ((fl!=null)&&(fl.findViewWithTag("vs")==null))
	    {
            ScrollView verticalscrollview = null;
            HorizontalScrollView horizontalscrollview = null;

            final LinearLayout  imagelayout=new LinearLayout(this);
            imagelayout.setTag("ll" + page);
            imagelayout.setOrientation(LinearLayout.VERTICAL);
            
  		    FrameLayout.LayoutParams lpvs = new FrameLayout.LayoutParams
	    		(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
            
            // In vertical mode the inner vertical scroller is a Scroll linked to the outer pager,
            // and the inner HScroll is linked to it. In horizontal mode a plain ScrollView sits
            // inside, and the HScroll links to the outer horizontal pager.
            if (scrollMode==1)
            {
            	verticalscrollview = new Scroll(this);

            	((Scroll) verticalscrollview).parentScrollView = scroll;
            	verticalscrollview.setTag("vs");
            	verticalscrollview.setScrollbarFadingEnabled(false);
            	verticalscrollview.setVerticalScrollBarEnabled(false);	
            	verticalscrollview.setLongClickable(false);
            	verticalscrollview.setFillViewport(true);
      		    
      		    fl.addView(verticalscrollview,lpvs);    

      		    horizontalscrollview = new HScroll(this);                		  
        		  
      		    ((HScroll) horizontalscrollview).parentVScroll = verticalscrollview;
      		    horizontalscrollview.setTag("hs");
      		    horizontalscrollview.setLongClickable(false);
                
      		    horizontalscrollview.setScrollbarFadingEnabled(false);
              
      		    horizontalscrollview.setHorizontalScrollBarEnabled(false);	
      		    horizontalscrollview.setFillViewport(true);
              
                FrameLayout.LayoutParams lphs = null;
                lphs = new FrameLayout.LayoutParams
                       (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER_HORIZONTAL);
                
                verticalscrollview.addView(horizontalscrollview, lphs);	
                
                FrameLayout.LayoutParams lpll=new FrameLayout.LayoutParams
         	 		(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);     
                
                horizontalscrollview.addView(imagelayout,lpll);  
            }
            else
            {
           	   verticalscrollview  = new ScrollView(this);

           	   verticalscrollview.setTag("vs");
               verticalscrollview.setScrollbarFadingEnabled(false);
               verticalscrollview.setVerticalScrollBarEnabled(false);	
               verticalscrollview.setFillViewport(true);
     		   verticalscrollview.setLongClickable(false);
     		   
     		   fl.addView(verticalscrollview,lpvs);                                                
               horizontalscrollview = new HScroll(this); 
      		  
               horizontalscrollview.setLongClickable(false);
               ((HScroll) horizontalscrollview).parentScrollView = this.hscroll;
     		   horizontalscrollview.setTag("hs");
               horizontalscrollview.setScrollbarFadingEnabled(false);
               horizontalscrollview.setHorizontalScrollBarEnabled(false);	
               horizontalscrollview.setFillViewport(true);
      		   
               FrameLayout.LayoutParams lphs=new FrameLayout.LayoutParams
         		     (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER_HORIZONTAL);                    
               verticalscrollview.addView(horizontalscrollview, lphs);	
                
               FrameLayout.LayoutParams lpll=new FrameLayout.LayoutParams
         	 		(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);     
               horizontalscrollview.addView(imagelayout,lpll);  
            }

            
            ImageView  imageView=new ImageView(this);
            imageView.setTag("img");
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Long clicks stay enabled on the image, while onTouch handles zoom and taps.
            imageView.setLongClickable(true);
            imageView.setOnTouchListener(this);
                      	        
            // Reset so a frame without a banner does not keep the previous frame's value.
            adheight = 0;
            if (isShowBanner(page))
            {
               LinearLayout ll = new LinearLayout(this);                                  
               ll.setTag("ad");
                           
               // "random" puts the banner above the image when the current millisecond count is
               // even.
               if ( (adpos.equals("top")) || (adpos.equals("random") && System.currentTimeMillis()%2==0) )
               {
                 imagelayout.addView(ll,new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP)); 
                 imagelayout.addView(imageView,new LinearLayout.LayoutParams
         	 		    (LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));    		     
               }
               else
               {
                 imagelayout.addView(imageView,new LinearLayout.LayoutParams
  	 			    (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));                   
                 imagelayout.addView(ll,new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM)); 
               }
            }
            else
            {
 			  imagelayout.addView(imageView,new LinearLayout.LayoutParams
	 			     (LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER));                   
            }
            
     	}
    	    	
    	// The ad slot is filled only when requested. Each adfirst value builds its own view, and
    	// an unknown value leaves the slot empty.
    	if ((fl!=null)&&(createadstatus)&&(isShowBanner(page)) && fl.findViewWithTag("ad")!=null)
    	 {
             final LinearLayout ll = (LinearLayout) fl.findViewWithTag("ad");
             ll.setPadding(1*(int)density,0, 15*(int)density,0);
                                 
             if (adfirst.equals("admob"))
               {
                      AdView adview = new AdView(this);
                      adview.setAdUnitId(ad_banner);
                      adview.setAdSize(AdSize.BANNER);
	                  adheight=AdSize.BANNER.getHeight();
                      AdRequest adRequest = new AdRequest.Builder().build();
                      adview.loadAd(adRequest);
                      ll.addView(adview,new LinearLayout.LayoutParams
              	 		  (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));    		     
	           } 
             if (adfirst.equals("sitemaji"))
	           {            
                  XmlResourceParser parser = getResources().getXml(R.xml.sitemaji);
                  SiteMajiWebView siteMajiWebView = new SiteMajiWebView(this, Xml.asAttributeSet(parser));
                  ll.addView(siteMajiWebView, new LinearLayout.LayoutParams
                      (LinearLayout.LayoutParams.WRAP_CONTENT, (int)(50*density)));
                  Sitemaji.getInstance().init(sitemaji);
                  siteMajiWebView.run(SiteMajiWebView.MODEL.M320x50);					          
	           }	
             if (adfirst.equals("native"))
              	{
                      // A native ad shows only its title text; the listener skips callbacks from
                      // an older ad object.
                      nativeAd = new NativeAd(this,facebook);
                      nativeAd.setAdListener(new AdListener() 
                       {
           	             public void onError(Ad ad, AdError error) {}
               			 @Override
	                      public void onAdLoaded(Ad ad) 
           			     {
               				    if (ad != nativeAd) 
               				    {
               					  return;
               				    }
               	  
               			 String mNativeAdTitle = nativeAd.getAdTitle();
               			 nativeAd.getAdCoverImage();
               			 nativeAd.getAdIcon();
               			 nativeAd.getAdSocialContext();
               			 nativeAd.getAdCallToAction();
               			 nativeAd.getAdBody();
               			 nativeAd.getAdStarRating();
               	  		 LinearLayout nativeView = new LinearLayout(ContentActivity.this.getBaseContext());	  
               	  		 TextView tv1=new TextView(ContentActivity.this.getBaseContext());
               	  		 tv1.setText(mNativeAdTitle);
               	  		 nativeView.addView(tv1);
               	  		 ll.addView(nativeView);
               	  		 
                  				nativeAd.registerViewForInteraction(nativeView);
                             }
                               @Override
            				public void onAdClicked(Ad arg0)
            				{ }
                            }
                          );
                       nativeAd.loadAd();
                 }
             else if (adfirst.equals("facebook"))
                 {
                          com.facebook.ads.AdView adviewfacebook = new com.facebook.ads.AdView(this, facebook, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                          ll.addView(adviewfacebook);
                          adviewfacebook.setAdListener(new AdListener() {
                        	@Override
                        	public void onAdClicked(Ad arg0) {
                        	}

                        	@Override
                        	public void onAdLoaded(Ad arg0) {
                        	}

                        	@Override
                        	public void onError(Ad ad, AdError error) {
                        	}

                          });
                          adviewfacebook.loadAd();
            	 }
  	   
             // In portrait the banner is pushed to the right of the layout.
             if (getBaseContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
             {
               LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
               lp.gravity = Gravity.RIGHT;
               ll.setLayoutParams(lp);     		       
             }
       	 }                  
    }

    /**
     * Prepares frame nextpage ahead of time: turns the page button green when it is ready, builds
     * its full ad early, or decodes its finished file into the frame.
     */
    public void showNextImage(int nextpage)	
    {
    	if (nextpage>totalpage+fulladcount)
        {
    		return;
        }

		// An ad frame is marked with 100 in both slots so downloads skip it.
		if (filesize[nextpage%filesize.length]==-1)
		{
         	if (isShowFullAD(nextpage))
         	{
              	filesize[nextpage%filesize.length]=100;
              	loadsize[nextpage%filesize.length]=100;
            }
		}
		
		if (filesize[nextpage%filesize.length]==100)
		{
             btpage.setTextColor(Color.GREEN);
		}
		else
		{
			btpage.setTextColor(Color.LTGRAY);
		}
		
        // Runs only once the slot's file is complete; a slot still at -1 or still downloading does
        // nothing here.
        if ((loadsize[nextpage%filesize.length]>=filesize[nextpage%filesize.length]) && (filesize[nextpage%filesize.length]>=0)) 
          {
          	if (filesize[nextpage%filesize.length] == 100)
            {
          		if (loadsize[nextpage%filesize.length] <= filesize[nextpage%filesize.length])
          		{
                  View vi = (scrollMode==1)? this.scroll.getChildAt(0):this.hscroll.getChildAt(0);              
                  FrameLayout fl = (FrameLayout) vi.findViewWithTag("fl" + nextpage);
                  if (fl==null)
                  {
                	  return;
                  }

                  checkFrame(nextpage,false);
                  
                  if (fl.findViewWithTag("adfull"+nextpage)==null )
                  {
                    final LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    fl.addView(ll,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER)); 
              	    if (adfirst.equals("admob"))
                    {
 		   	           AdView adview = new AdView(this);
  	   	               adview.setAdUnitId(ad_full);
  	   	               adview.setAdSize(AdSize.MEDIUM_RECTANGLE);
  				       adview.setVisibility(View.VISIBLE); 
  				       adview.setTag("adfull"+nextpage);
  				       AdRequest adRequest = new AdRequest.Builder().build();
  				       adview.loadAd(adRequest);
  				       ll.addView(adview);
   				    }
                    else if (adfirst.equals("sitemaji"))
                    {      
                         XmlResourceParser parser = getResources().getXml(R.xml.sitemaji250);
                         SiteMajiWebView siteMajiWebView = new SiteMajiWebView(this, Xml.asAttributeSet(parser));
                         ll.addView(siteMajiWebView, (int)(300*density), (int)(250*density));
                         Log.i("comic","sitemaji2");
                         Sitemaji.getInstance().init(sitemaji);
                         siteMajiWebView.run(SiteMajiWebView.MODEL.M300x250);
                    }
  			        else if (adfirst.equals("native"))
                    {
                           nativeAd = new NativeAd(this,facebook);
                           nativeAd.setAdListener(new AdListener() 
                            {
               	                public void onError(Ad ad, AdError error) {}
                   	  			 @Override
    	                         public void onAdLoaded(Ad ad) 
               			         {
                   				    if (ad != nativeAd) 
                   				    {
                   					  return;
                   				    }
                   	  			 String mNativeAdTitle = nativeAd.getAdTitle();
                   	  			 nativeAd.getAdCoverImage();
                   	  			 nativeAd.getAdIcon();
                   	  			 nativeAd.getAdSocialContext();
                   	  			 nativeAd.getAdCallToAction();
                   	  			 nativeAd.getAdBody();
                   	  			 nativeAd.getAdStarRating();
                   	  			 LinearLayout nativeView = new LinearLayout(ContentActivity.this.getBaseContext());	  
                   	  			 TextView tv1=new TextView(ContentActivity.this.getBaseContext());
                   	  			 tv1.setText(mNativeAdTitle);
                   	  			 nativeView.addView(tv1);
                   	  			 ll.addView(nativeView);
                   	  			 nativeAd.registerViewForInteraction(nativeView);
                      }
                        @Override
                		public void onAdClicked(Ad arg0) 
                		{
                		}
                        });
                        nativeAd.loadAd();
                    }
                    else if (adfirst.equals("facebook"))
                    {
                        com.facebook.ads.AdView adviewfacebook = new com.facebook.ads.AdView(this, facebook, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
                        ll.addView(adviewfacebook);
                        adviewfacebook.loadAd();
                    }
  			     }
               }
          	}
          	else if (loadsize[nextpage%filesize.length] <= filesize[nextpage%filesize.length])
            { 
                View vi = (scrollMode==1)? this.scroll.getChildAt(0):this.hscroll.getChildAt(0);              
                FrameLayout fl = (FrameLayout) vi.findViewWithTag("fl" + nextpage);
                if (fl==null)
                {
              	  return;
                }

            	checkFrame(nextpage,false);
       	    	ImageView imageView1 = (ImageView) fl.findViewWithTag("img");
                 
       	    	if (imageView1.getDrawable() == null) 
                {              
            		String url = urls[getCurrentpage(nextpage)-1];
                    // Only the path from wx.getSdFile is checked here.
                    String tmpstr = wx.getSdFile(getCacheDir() + "/" + urlcomics + "/" + itemid + "/" + chapterid + url.substring(url.lastIndexOf("/")).split("_")[0] + ".jpg");
                            
                    if ((new File(tmpstr)).exists())
                    {
                      String imgsize = setImage(imageView1,tmpstr);
                      Drawable dw = null;
                      fitImage(imageView1,dw,imgsize,false);
                      fl.findViewWithTag("pb").setVisibility(View.INVISIBLE); 
                      ((TextView)fl.findViewWithTag("status")).setText("");
         			  // Setting loadsize one past filesize, for example from 204800 to 204801,
         			  // marks the frame as placed. Later calls then fail the <= test and only turn
         			  // the button green.
         			  loadsize[nextpage%filesize.length] = filesize[nextpage%filesize.length]+1;
                    }
                }
            }
          	else
            {
                btpage.setTextColor(Color.GREEN);  
       		}
         }
    }

    
    /**
     * One tick of the full-ad countdown, run on the main thread through message 4. With adtime 3,
     * the ticks show 3, 2, 1 and 0 while both pagers are locked. The fifth tick, at -1, unlocks
     * them and clears the text, and the timer stops on the sixth.
     */
    public void showADtime(TextView status)
    {
       if (second<0)
       {
    	  scroll.setScrollEnable(true);
    	  hscroll.setScrollEnable(true);
    	  status.setText("");
       }
       else
       {
    	  scroll.setScrollEnable(false);
    	  hscroll.setScrollEnable(false);
    	  status.setText(getResources().getString(R.string.ad) + ":" + second);
       }	  
       second--;
    }

    
    /**
     * Logs free and total heap in KB, plus the processor count, under the memory tag.
     */
    public void logMemory(String s)
    {
     Log.i("memory",s + ":" + Runtime.getRuntime().freeMemory()/1024 + "/" + Runtime.getRuntime().totalMemory()/1024 + "k - " + Runtime.getRuntime().availableProcessors());	
    }

   /**
    * Posts doShowImage to the main thread, so it can be called from any thread.
    */
   public void showImage(final int page)
   {
	runOnUiThread(new Runnable()  
	 {  
         public void run()  
         {  
        	doShowImage(page);
         }
     }); 
   }

   /**
    * Makes frame page the visible one. It frees far frames and slots, builds this frame's children
    * with the banner, and updates the page label; then it shows a full ad or starts the page
    * download.
    */
   public void doShowImage(int page)   
    {

        clearLayout(page);
        resetLoadsize(page,false);
        
    	FrameLayout fl;

  	    View vi = (scrollMode==1)? this.scroll.getChildAt(0):this.hscroll.getChildAt(0);              
  	    fl = (FrameLayout) vi.findViewWithTag("fl" + page);
        checkFrame(page,true);
  	  
        hideArr();
  	    if (fl==null)
  	    {
    	  return;  
    	}

    	ImageView  imageView = (ImageView) fl.findViewWithTag("img");
    	final TextView status = (TextView) fl.findViewWithTag("status");
    	ProgressBar  pb =  (ProgressBar) fl.findViewWithTag("pb");  
		
    	
    	showfullad = getCurrentPageAndFullAD();
    	// The label shows the comic page, not the frame, so with "5,10" frame 11 reads 9/20 plus
    	// the suffix. On the last page it turns yellow and shows the chapter-end text without the
    	// prefix.
    	btpage.setText(pageprefix + currentpage + "/" + totalpage + pagesufix);
    	
  	    btpage.setTextColor(Color.LTGRAY);
  	    if (currentpage==totalpage)
  		{
  	       btpage.setText(currentpage + "/" + totalpage + pagesufix + getResources().getString(R.string.chend));
           btpage.setTextColor(Color.YELLOW);
        }
  		
  		// An ad frame shows no page: the image and spinner are cleared, the banner slot is
  		// emptied, and a full ad is added with its countdown.
  		if (showfullad)
  		{ 
  		  status.setText(R.string.ad);
		  imageView.setImageBitmap(null);	
		  imageView.setImageDrawable(null);
		  pb.setVisibility(View.INVISIBLE); 
    	  if (fl.findViewWithTag("ad")!=null)
  		  {
  		    LinearLayout  ll = (LinearLayout)fl.findViewWithTag("ad");
  		    ll.removeAllViews();
  		  }

          
    	  if (fl.findViewWithTag("adfull"+page)==null)
         	{
        	  final LinearLayout ll = new LinearLayout(this);
  	    	  ll.setOrientation(LinearLayout.VERTICAL);

        	  fl.addView(ll,new FrameLayout.LayoutParams
        		 (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER)); 
        		             	  
        	  if (adfirst.equals("admob"))
              {
 		   	     AdView adview = new AdView(this);
  	   		     adview.setAdUnitId(ad_full);
  	   	         adview.setAdSize(AdSize.MEDIUM_RECTANGLE);
  			     adview.setVisibility(View.VISIBLE); 
  			     adview.setTag("adfull"+page);
  			     AdRequest adRequest = new AdRequest.Builder().build();
  			     adview.loadAd(adRequest);
  			     ll.addView(adview);
              }
              else if (adfirst.equals("sitemaji"))
              {      
                  XmlResourceParser parser = getResources().getXml(R.xml.sitemaji250);
                  SiteMajiWebView siteMajiWebView = new SiteMajiWebView(this, Xml.asAttributeSet(parser));
                  ll.addView(siteMajiWebView, (int)(300*density), (int)(250*density));
                  Sitemaji.getInstance().init(sitemaji);
                  siteMajiWebView.run(SiteMajiWebView.MODEL.M300x250);
              }
  			  else if (adfirst.equals("native"))
  			  {
               	     nativeAd = new NativeAd(this,facebook);
                     nativeAd.setAdListener(new AdListener() 
                	 {
                       public void onError(Ad ad, AdError error) {}
                       @Override
                       public void onAdLoaded(Ad ad) 
                       {
                			    if (ad != nativeAd) 
                			    {
                				  return;
                			    }
                      		   String mNativeAdTitle = nativeAd.getAdTitle();
                   	  		   nativeAd.getAdCoverImage();
                   	  		   nativeAd.getAdIcon();
                   	  		   nativeAd.getAdSocialContext();
                   	  		   nativeAd.getAdCallToAction();
                   	  		   nativeAd.getAdBody();
                   	  		   nativeAd.getAdStarRating();
                   	  		   LinearLayout nativeView = new LinearLayout(ContentActivity.this.getBaseContext());	  
                   	  		   TextView tv1=new TextView(ContentActivity.this.getBaseContext());
                   	  		   tv1.setText(mNativeAdTitle);
                   	  		   nativeView.addView(tv1);
                   	  		   ll.addView(nativeView);
                   	  		   nativeAd.registerViewForInteraction(nativeView);
                       }
                       @Override
                       public void onAdClicked(Ad arg0) {
                    	}
                     });
                     nativeAd.loadAd();
  			  }
  			  else if (adfirst.equals("facebook"))
 			  {
  	            com.facebook.ads.AdView adviewfacebook = new com.facebook.ads.AdView(this, facebook, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
                ll.addView(adviewfacebook);
                adviewfacebook.loadAd();
              }
       		
        	  // second drives showADtime. A one-second timer posts message 4 with this frame's
        	  // status view, and stops once the tick that unlocks the scrollers has run. A new
        	  // countdown replaces the one before it.
        	  if (!adtime.isEmpty())
        	  {
        		 second = Integer.parseInt(adtime);
        		 if (adtimer != null) adtimer.cancel();
        		 adtimer = new Timer();
                 adtimer.schedule(
            	     new TimerTask() {
            		 public void run() 
            		   {
            		     if (second < -1)
            		     {
            		       cancel();
            		       return;
            		     }
            		     Message msg = new Message();
            			 msg.what = 4;
            			 msg.obj = status;						
            			 handler.sendMessage(msg);
            		   }
                 }, 0, 1000);			        	  

        	  }
         	}      
	      
  		}
  		else
  		{
  			// Starts or resumes this page's download; checkImage puts the file in once it is
  			// complete.
  			preLoadImage(page);
		   	 // In vertical portrait mode, an image wider in aspect than the pager gets the arrow
		   	 // hint.
		   	 if ((scrollMode==1) && (imageView.getDrawable()!=null) && (scrollWidth<scrollHeight) 
		   			 && (imageView.getWidth()!=imageView.getHeight()) && 
		   			 ((float)imageView.getWidth() / imageView.getHeight() > (float)scrollWidth / (float)scrollHeight))
		   	 {
		   		 showArr();
		   	 }
  		}
  		
  	    db.addHistory(this,itemid,itemname,chapterid,currentpage + "/" + totalpage);        
       }
	
    /**
     * Starts a background download of frame loadpage's image, unless the frame is past the end,
     * already counted, an ad frame, or already on disk. The file is stored at the wx.getSdFile
     * path of its cache name, with folders created as needed.
     */
    public final void preLoadImage(final int loadpage)
    {  	
      if ( ( totalpage < 1 ) || (loadpage > totalpage + fulladcount) ) { return; }			

      // Any positive loadsize means a download for this slot has begun or finished.
      if ( loadsize[loadpage%filesize.length] > 0) { return; }
      if ( filesize[loadpage%filesize.length]==-1 )
      {
        if (isShowFullAD(loadpage))
     	{
           filesize[loadpage%filesize.length]=100;
     	}
      }
      if ( filesize[loadpage%filesize.length] == 100 ) { return; }

      final String url = urls[getCurrentpage(loadpage)-1];

  	  String tmpstr = getCacheDir() + "/" + urlcomics + "/" + itemid + "/" + chapterid + url.substring(url.lastIndexOf("/")).split("_")[0] + ".jpg";

	  final File file = new File(wx.getSdFile(tmpstr));
	  if (!file.getParentFile().exists())
	      {
	    	file.getParentFile().mkdirs();
	      } 
		  
	  if (file.exists())
	     {
	    	// A file already present is taken as complete, and both slots get its length.
	    	if (filesize[loadpage%filesize.length] == -1)
	    	{
	    	  filesize[loadpage%filesize.length] = (int) file.length();
		      loadsize[loadpage%filesize.length] = (int) file.length();
	    	}
	    	return;
	     }
		 
	  Runnable runnableFile = new Runnable()
	  {
		  public void run () 
		  {
		    try 
		    {
			  Thread.sleep(50);
		    } 
		    catch (InterruptedException e) {}
	
			try 
		    {
			   FileOutputStream fos = new FileOutputStream(file);
 					
			   try 
			   {	
			      // Downloads only while the slot is still unknown.
			      if (filesize[loadpage%filesize.length]==-1)
			      {								    
			    	URL imageUrl = new URL(url);							    		  
			    	URLConnection ucon = imageUrl.openConnection();							    		  
			    	ucon.connect();
			    	  	
			        // getContentLength is -1 when the server sends no length; checkImage's
			        // progress text then omits the sizes, because it shows them only when
			        // positive.
			        filesize[loadpage%filesize.length] = ucon.getContentLength();
			        InputStream is = ucon.getInputStream();
			        loadsize[loadpage%filesize.length] = 0;
			      	byte[] ne = new byte[1024];

			        int len;
			        while((len = is.read(ne)) != -1)
			        {
			           // loadsize is written here on the worker thread and read by checkImage on
			           // the main thread to judge completeness.
			           loadsize[loadpage%filesize.length] += len;		
			           fos.write(ne, 0, len);
			        }
			        fos.close();
					is.close(); 
					// with no length sent, the page is whole once the server has ended it
					if (filesize[loadpage%filesize.length] == -1) filesize[loadpage%filesize.length] = loadsize[loadpage%filesize.length];
			      } 
			   } 
			   catch (MalformedURLException e) 
			   {
			   	  e.printStackTrace();
			   } 
			   catch (IOException e1) 
			   {
			      e1.printStackTrace();
			      // a page that failed or was cut short is not kept as the cached page
			      file.delete();
			   }							    			  
			   finally
			   {
			      fos.close();
			   }
	 		}
		    catch (IOException e) 
		    {
			  e.printStackTrace();
		    }
	     }
	   };     
	   new Thread(runnableFile).start();
    }
		
	/**
	 * Background loader that looks for imagePath on external storage when it is mounted. If the
	 * file exists, it records the file's size in the ring; otherwise it downloads imageUrl into it
	 * while counting bytes. The method itself returns null at once, and the work goes on in the
	 * thread.
	 */
	public Drawable loadDrawable(final int loadpage,final String imageUrl,final String imagePath, final ImageCallback imageCallback) 
	{
			new Handler() 
				{
					@Override
					public void handleMessage(Message message) 
					  {
						Drawable drawable = (Drawable) message.obj;
						imageCallback.imageLoaded(drawable, imageUrl,imagePath);
					  }
				};
			new Thread() 
			    {
			    	@Override
					public void run()
			    	{
			     	  String imgpath,imgpathsd;
			     	  imgpath=imagePath;
			     	  
			     	  if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			     	   {
				     	imgpathsd = new File(Environment.getExternalStorageDirectory(), imagePath).toString();
				     	imgpath=imgpathsd;
			     	   }
						
		    		  File file = new File(imgpath);
		    		  
	    			  if (!file.getParentFile().exists())
	    			  {
	    				   file.getParentFile().mkdirs();
	    			  }

	    		      FileInputStream fis = null;

	    		      if (file.exists()) 
	    		      {
	    			    // Here filesize only ever grows, up to the file's length.
	    			    if (filesize[loadpage%filesize.length] < (int) file.length())
	    			    {
	    			      filesize[loadpage%filesize.length] = (int) file.length();
	    			    }
	  			        try 
	  				    {
					       fis = new FileInputStream(file);							     
					       Drawable.createFromStream(fis, "src");
     			           loadsize[loadpage%filesize.length] = (int) file.length();
					       fis.close();
	  				    } 
	  			        catch (IOException e) 
	  				    {									   
						   loadsize[loadpage%filesize.length] = 0;
	  				    }
	    		       }
	    		      else
	    		      {
        		            	URLConnection ucon;
        		            	java.io.InputStream input;
					            try 
							    {
            		            	if (filesize[loadpage%filesize.length]==-1)
            		            	{
							           URL imgUrl=new URL(imageUrl);
							           ucon=imgUrl.openConnection();
							           ucon.connect();
	
							           filesize[loadpage%filesize.length] = ucon.getContentLength();
	  				  
							           input=ucon.getInputStream();						  
				                	   FileOutputStream fos = new FileOutputStream(file);
   
				                	   loadsize[loadpage%filesize.length] = 0;
								       byte[] ne = new byte[1024];
								       int len;

								       while((len = input.read(ne)) != -1)
                        	           {
									      if ((loadpage<loadsize.length)&&(loadpage>=0))
									      {
       						        	    loadsize[loadpage%filesize.length] += len;									      
								          }
									      fos.write(ne, 0, len);
								       }
								       fos.close();
								       input.close(); 
								 
								       Drawable.createFromPath(file.toString());
            		            	}
							  } 
							  catch (IOException e) {
			            	  }
	    		      }
							
			     	}
			    }.start();
			 return null;
	}
	
    /**
     * Distance between the first two pointers, used as the pinch spacing.
     */
    private float spacing(MotionEvent event) 
    {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return (float)Math.sqrt(x * x + y * y);
    }
    
    /**
     * Midpoint of the first two pointers, written into point.
     */
    private void midPoint(PointF point, MotionEvent event) 
    {
       float x = event.getX(0) + event.getX(1);
       float y = event.getY(0) + event.getY(1);	
       point.set(x / 2, y / 2);
    }

    /**
     * Handles touches on a page image. A single tap opens the menu at that spot, and a two-finger
     * pinch resizes the image between half and twice its fitted size while keeping the pinch
     * centre in view. It always returns true, so the image consumes the events it receives.
     */
    @Override 
    public boolean onTouch(View v, MotionEvent event) 
    {
    	getSupportActionBar().hide();
    					
	      ImageView view = (ImageView) v;
	      int mwidth,mheight;
	      LinearLayout.LayoutParams layoutp = (LinearLayout.LayoutParams)view.getLayoutParams(); 
	      mwidth=layoutp.width;
	      mheight=layoutp.height;
	      float totalscale=1f;
	   
	      // The image sits in ll, inside hs, inside vs, as built by checkFrame.
	      ScrollView sv = (ScrollView) view.getParent().getParent().getParent();
	      HorizontalScrollView hs = (HorizontalScrollView) view.getParent().getParent();

	     
    	  switch (event.getActionMasked()) 
		  { 
               case MotionEvent.ACTION_DOWN: 
            	   // Letting the scrollers intercept again means the outer scrollers can still
            	   // take a one-finger drag.
            	   sv.requestDisallowInterceptTouchEvent(false);
            	   hs.requestDisallowInterceptTouchEvent(false);

            	   matrix.set(view.getImageMatrix());
       			   savedMatrix.set(matrix);
       			   mode = PRESS;
       			   break;
     	     
                case MotionEvent.ACTION_UP: 
                   Log.i("comic",event.getX() + "," + event.getY());
   			       if ((mode==PRESS)||(mode==DRAG))
   			       {     				    
                      // PRESS and DRAG both end here, so a drag the parents did not take also
                      // opens the menu; the coordinates are relative to the image view.
                      showMenu((int)event.getX(),(int)event.getY());
   			       }
                     
   			     break;
     	     
                case MotionEvent.ACTION_POINTER_DOWN:		  			
    	           // Once a second finger lands, the scrollers stop intercepting so the pinch
    	           // stays with the image; a spacing of 5 px or less is ignored.
    	           sv.requestDisallowInterceptTouchEvent(true);
            	   hs.requestDisallowInterceptTouchEvent(true);
            	   oldDist = spacing(event);
                   if (oldDist > 5f) 
                   {
                 	  savedMatrix.set(matrix); 
                 	  midPoint(mid, event);
                 	  mode = ZOOM;				
                   } 
                   break;
     	     
                case MotionEvent.ACTION_POINTER_UP: 
     			   mode = NONE; 
     			   sv.requestDisallowInterceptTouchEvent(false);
            	   hs.requestDisallowInterceptTouchEvent(false);
                   // Lifting one of two fingers ends the zoom and closes the menu.
                   hideMenu();
     			   break;
     	     
                case MotionEvent.ACTION_MOVE: 
					  if (mode == PRESS) 
                      { 
                        mode = DRAG;
                      }
                      if (mode == DRAG) 
                      {
     					    matrix.set(savedMatrix);   					    
    					    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                      } 
                      else if (mode == ZOOM) 
                      {				    
                         hideMenu();
                   	     float newDist = spacing(event);
                         midPoint(mid, event);
    	     		
                         if (newDist > 5f) 
                         { 
       					    // Scale is relative to the last step, so a spacing change from 200 to
       					    // 240 px gives 1.2, and the layout size grows by that factor;
       					    // totalscale is the new height over the fitted height wh.y.
       					    float scale = newDist / oldDist;
     		  				
       					    matrix.set(savedMatrix);
 		  				    matrix.postScale(scale, scale, mid.x, mid.y);
 		  				 
		     				mwidth = (int) (mwidth*scale);
		     				mheight = (int) (mheight*scale);
		     				
		     				totalscale = mheight / wh.y;
		     				
    					    oldDist = newDist;
                         } 
                      }				  
         	     }
                 
                 // A step that would leave the image below half or above twice its fitted height
                 // is dropped entirely.
                 if ((totalscale<0.5)||(totalscale>2))
                 {
                    return true;
                 }
                 
                 if (totalscale!=1)
                 {
                	layoutp.width = mwidth;
    	    	    layoutp.height = mheight;
    		    
    	    	    view.setLayoutParams(layoutp);
  
    		        // Scrolls so the pinch centre keeps its share of the image: width 1296 in a
    		        // scroller 1080 wide with mid.x 540 scrolls to (1296 - 1080) * 540 / 1296 =
    		        // 90.
    		        int smwidth = (int) ((mwidth-hs.getWidth())*mid.x/mwidth);
        		    int smheight = (int) ((mheight-sv.getHeight())*mid.y/mheight);
    				  
    		        hs.scrollTo(smwidth,0);
    	 		    sv.scrollTo(0,smheight); 
                 }
    	            return true;
    	}
         
      /**
       * Form used by the page button and the spinner; (0, 0) always opens the menu when it is
       * closed.
       */
      private void showMenu()
      {
    	  showMenu(0,0); 
      }
    	
      /**
       * Toggles the menu, and closing it restores the page label. Opening needs y within the
       * middle half of the screen height, 480 to 1439 for a 1920 px screen, since the x that is
       * tested is the fixed value 1. Opening also moves the seek bar to the current page.
       */
      private void showMenu(int x,int y)
      {

          	LinearLayout comics_menu = (LinearLayout) this.findViewById(R.id.comics_menu);
            LinearLayout comics_top = (LinearLayout) findViewById(R.id.comics_top);
    	  
    	    if (comics_menu.getVisibility() == View.VISIBLE)
    	    {
              comics_menu.setVisibility(View.INVISIBLE);
              comics_top.setVisibility(View.INVISIBLE);
    		  menuon = false;
    		  
    		  btpage.setText(pageprefix +  currentpage + "/" + totalpage + pagesufix);
    		  btpage.setTextColor(Color.LTGRAY);
    	  	  if (currentpage ==totalpage)
    		  {
    		    btpage.setText(pageprefix +  currentpage + "/" + totalpage + pagesufix + getResources().getString(R.string.chend));
                btpage.setTextColor(Color.YELLOW);
               }

    	    }
           	else if ((new Rect(0,screenHeight/4,screenWidth,screenHeight*3/4)).contains(1, y) || ((x==0) && (y==0)))
            {
             Log.i("comic","x:"+x+",y:"+y+" " + screenWidth + "/"+screenHeight);     	      
    	     menuon = true;
    	      
    	     seekbar = (SeekBar) menuView.findViewById(R.id.seekbar);
         		  
     	     // Progress maps pages 1..totalpage onto 0..100, so page 8 of 20 gives 700 / 19 = 36.
     	     int seekprogess = (totalpage>1) ? (currentpage-1)*100/(totalpage-1):0;
    	     seekprogess = seekprogess>100 ? 100:seekprogess;
    	     seekprogess = seekprogess<1 ? 0:seekprogess;
        	      
         	 seekbar.setProgress(seekprogess);
    		  
    		 btpage.setText(pageprefix +  currentpage + "/" + totalpage + pagesufix);
    		 btpage.setTextColor(Color.LTGRAY);
    		 if (currentpage ==totalpage)
    		 {
    		    btpage.setText(pageprefix +  currentpage + "/" + totalpage + pagesufix + getResources().getString(R.string.chend));
                btpage.setTextColor(Color.YELLOW);
             }
    		  
             comics_menu.setVisibility(View.VISIBLE);
             comics_top.setVisibility(View.VISIBLE);
        	  
    	    }
     }
      
     /**
      * Closes the menu and leaves the page label showing the comic page, yellow on the last page.
      */
     private void hideMenu()
     {
         LinearLayout comics_menu = (LinearLayout) this.findViewById(R.id.comics_menu);
         LinearLayout comics_top = (LinearLayout) findViewById(R.id.comics_top);

 		 comics_menu.setVisibility(View.INVISIBLE);
         comics_top.setVisibility(View.INVISIBLE);
         menuon = false;
         
         btpage.setText(pageprefix + showpage + "/" + (totalpage+fulladcount) + pagesufix);
     	 
         btpage.setText(pageprefix +  currentpage + "/" + totalpage + pagesufix);
		 btpage.setTextColor(Color.LTGRAY);
		 if (currentpage ==totalpage)
		 {
		    btpage.setText(pageprefix +  currentpage + "/" + totalpage + pagesufix + getResources().getString(R.string.chend));
            btpage.setTextColor(Color.YELLOW);
         }

      }
     
      /**
       * Fills the bottom menu with a 7-column grid whose icons and labels share an index, and
       * wires up the seek bar. The grid position decides the action below.
       */
      private void initMenu()
      {
        LinearLayout comics_menu = (LinearLayout) this.findViewById(R.id.comics_menu);
        menuView = View.inflate(this, R.layout.layout_option, null);          
        comics_menu.addView(menuView);

    	int[] menurses  = {R.drawable.menu_back,R.drawable.menu_rotate,R.drawable.menu_left,R.drawable.menu_reload,
    			           R.drawable.menu_right,(nightmode) ? R.drawable.menu_daymode:R.drawable.menu_nightmode,R.drawable.menu_more};

        menuGrid = (GridView) menuView.findViewById(R.id.gridview_option);
            			
	    menuGrid.setAdapter(getMenuAdapter(new int[]{R.string.backtolist,R.string.rotate,R.string.prevch,
          R.string.reload,R.string.nextch,R.string.nightmode,R.string.more}
            ,menurses));					  				
										                        
		menuGrid.setNumColumns(7);			
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
	       {

 		     @Override
		     public void onItemClick(AdapterView<?> adapter, View chview, int position, long arg3) 
		     {
			if (position==0)
			   {
				end();
			   }
			if (position==1)
		       {  
				// The requested orientation is the opposite of the current one.
				if (getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
				}
				else
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}    			
             }					
		    if (position==2)
		    { 
		    	prevnextch(-1);    			
		    } 
			if (position==3)
			{  
				   reloadImage();
		    } 
			if (position==4)
			{  
				prevnextch(1);
			} 		   
		// Night mode flips the mask, the saved setting, and the cell's own icon and label.
		if (position==5)
		{
			LinearLayout comics_mask = (LinearLayout) findViewById(R.id.comics_mask);
			ImageView option_img=(ImageView) chview.findViewById(R.id.option_img);
			TextView tv_text = (TextView) chview.findViewById(R.id.option_text);

			if (nightmode)
			{  																			 	 	                                   	     		 	 	                                   	     	
				nightmode = false;
				comics_mask.setAlpha(0f);						
				wx.saveSetting(chview.getContext(),"NightMode", "0");				
				tv_text.setText(R.string.nightmode);
				option_img.setImageResource(R.drawable.menu_nightmode);
			}
			else
			{
				nightmode = true;
				comics_mask.setAlpha(0.6f);													           															
				wx.saveSetting(chview.getContext(),"NightMode", "1");				
				tv_text.setText(R.string.daymode);
				option_img.setImageResource(R.drawable.menu_daymode);
			}
        }
        // The overflow popup repeats the options menu's actions; its scroll-mode item is titled
        // with the mode it would switch to.
        if (position==6)
        {

        	PopupMenu mPopMenu = new PopupMenu(ContentActivity.this,menuView,Gravity.BOTTOM | Gravity.RIGHT );

        	mPopMenu.getMenuInflater().inflate(R.menu.comics, mPopMenu.getMenu());

        	final MenuItem mi1 = mPopMenu.getMenu().findItem(R.id.scrollmode);
        	if (mi1!=null)
        	{
        	  if (scrollMode==1)
        	  {
        	    mi1.setTitle(R.string.leftrights);
        	    comics_nextpage.setImageResource(R.drawable.ar);
        	  }
        	  else
              {
          	    mi1.setTitle(R.string.updowns);  
         	    comics_nextpage.setImageResource(R.drawable.ad);
        	  }
        	  
        	}
        	
        	mPopMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        	{
            public boolean onMenuItemClick(MenuItem item) {
            
	  	    int curritemId = item.getItemId();
	  	    if (curritemId == android.R.id.home) 
            {
            	timer.cancel();
            	timer = null;
            	task = null;
            	finish();                	
            }
            if (curritemId == R.id.help) 
            {
               	showhelp();
            }
            if (curritemId ==  R.id.backtolist) 
            {
            	end();
            }
            if (curritemId ==  R.id.reload) 
    	    {
    	        reloadImage();
    	    }
            
    	    // Switching the mode saves LeftRight ("1" means horizontal), re-arms the pagers, and
    	    // rebuilds the frames at the current showpage.
    	    if (curritemId ==  R.id.scrollmode) 
            {
               	if (scrollMode==1)
        	    {
        	      scrollMode = 0;
        	      wx.saveSetting(ContentActivity.this, "LeftRight", "1");
    		    }
                else
        	    {
        		  scrollMode = 1;
        		  wx.saveSetting(ContentActivity.this, "LeftRight", "0");
        		}

               	initScroll();
               	initView();
            }
                
	  	    return true;
        	}
			
           }
           );
		   mPopMenu.show();
		 }
                     	    			     
         }	
          }
        );
		
		
	    seekbar = (SeekBar) menuView.findViewById(R.id.seekbar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
          {
             public void onStopTrackingTouch(SeekBar arg0) 
			  {
               // Converts progress back to a page. The +1 offsets integer truncation so the round
               // trip from showMenu lands on the same page: progress 36 with 20 pages gives 37 *
               // 19 / 100 + 1 = 8.
               int seekpage = (arg0.getProgress()+1)*(totalpage-1)/100+1;
			   seekpage = seekpage<1 ? 1:seekpage;
			   seekpage = seekpage>totalpage ? totalpage:seekpage;
		       jumppage(seekpage);
			  }
			  public void onStartTrackingTouch(SeekBar arg0) 
			  { }
              public void onProgressChanged(SeekBar arg0, int arg1,boolean arg2) 
              {
				  // During a drag only the label follows, in cyan, and the bar snaps to that
				  // page's own position, so 40 becomes page 8 and then 36. That setProgress call
				  // is not from the user, so this branch does not run again.
				  if (arg2)
				  {                        				   
					   int seekpage = arg1*(totalpage-1)/100+1;
					   seekpage = seekpage<1 ? 1:seekpage;
					   seekpage = seekpage>totalpage ? totalpage:seekpage;
					   
                       btpage.setText(pageprefix +  seekpage + "/" + totalpage + pagesufix);
                       btpage.setTextColor(Color.CYAN);
                       seekpage = totalpage>1 ? (seekpage-1)*100/(totalpage-1) : 0;
                       seekpage = (seekpage<=1) ? 0:seekpage;
                       seekpage = (seekpage>100) ? 100:seekpage;
				       arg0.setProgress(seekpage);
				  }
              }
          }
        );


      }
      
      /**
       * Leaves the chapter: stops polling, opens the item screen unless the reader came from it,
       * and closes this screen.
       */
      private void end()
      {
    	timer.cancel();
  	    timer=null;
  	    task=null;
  	    Log.i("comic","fromactivity:"+fromActivity);

  	    if (!fromActivity.equals("item"))
  	    {
          Intent  intent=new Intent(ContentActivity.this,ItemActivity.class);  					
          intent.putExtra("itemid",itemid);	
          intent.putExtra("itemname",itemname);	
          intent.putExtra("itemupdate","");
          startActivity(intent);
            
        }
  	    finish();
      }

      /**
       * Reads the item's chapter page off the main thread, which it may fetch from the network.
       * Back on the main thread, finds chapterid among the "<!--ch-->"-separated entries and
       * switches to the entry before or after it in page order. Each entry starts with a chapter
       * id followed by a space.
       */
      private void prevnextch(final int nextprev)
      {
       new Thread() { public void run() {
    	final String page = wx.gethtml(wx.baseUrl+"/"+urlcomic+"/"+itemid+".html", 
				 getCacheDir()+"/"+urlcomic+"/"+itemid+".html");    			
       runOnUiThread(new Runnable() { public void run() {
    	String html = page;
   		// Header lines in front of the entries are removed so they do not become part of the first
   		// entry's id.
   		if (html.startsWith("<!DOCTYPE html>")) { html = html.substring("<!DOCTYPE html>".length()); }  		
   		
    	String strch[]; 
  		String preseqid="",nextseqid="";
   		int i=0;
   		
   		if (html.startsWith("<META http-equiv=\"Content-Type\" content=\"text/html; charset=big5\">"))
   		     { html = html.substring("<META http-equiv=\"Content-Type\" content=\"text/html; charset=big5\">".length()); }
   		strch =  html.replace("<!--ch-->","|").split("\\|");
   		
   		for (i=0;i<strch.length;i++)
  		   {
   			  // An entry's id is its text before the first space; the neighbours are those of the
   			  // match, with leftover markers and spaces trimmed.
   			  if (strch[i].split(" ")[0].equals(chapterid))
  			     {
                 if (i>0)
  			        {
  				      preseqid = strch[i-1].split(" ")[0];
                    }
  			       if (i<strch.length-1)
  			          {
  				         nextseqid = strch[i+1].split(" ")[0];
  			          }
                 
                  preseqid = preseqid.replace("<!--ch-->","").trim();
                  nextseqid = nextseqid.replace("<!--ch-->","").trim();
  			    }
  		    }
  		    
  		Boolean IsGo = false;
  	    String strAlert = "";
  		
  	   	if (nextprev>0)
  	    {
  	       	if (!nextseqid.isEmpty())
   	        {
  	           chapterid = nextseqid;
  	       	   // Only forward steps use chfan, for ids that wx.Int reads as 8000 or more; backward
  	       	   // steps always title with the id.
  	       	   if (wx.Int(chapterid)>=8000)                         
  	       	   {
  	       		 chaptertitle = itemname + "[" + chfan + "]";
  	       	   }
  	       	   else
  	       	   {
  	       		 chaptertitle = itemname + "[" + chapterid + "]";
  	       	   }
  	       	   
 		       IsGo = true;
        	}
        	else
        	{
   	           strAlert = getResources().getString(R.string.nonextch);
        	}
    	}
    	else    			    	
        {
        	if (!preseqid.isEmpty())
            {
 	           chapterid = preseqid;
 	           chaptertitle = itemname + "[" + chapterid + "]";
 	       	   IsGo = true;
         	}
         	else
         	{
    	        strAlert = getResources().getString(R.string.noprevch);   			            
         	}
        }

   	    if (IsGo)
  	    {
   	    	// The new chapter opens at page 1. The intent is updated to carry this chapter and no
   	    	// page, and initView rebuilds from allcodes, which must hold an entry for the new id.
   	    	gonext=false;
            goprev=false;
	        seekbar = (SeekBar) menuView.findViewById(R.id.seekbar);
	        seekbar.setProgress(0);
            currentpage = 1;
            showpage=1;
    	
            final Intent intent = getIntent();  						
  	        intent.putExtra("chapterid",chapterid);
  	        intent.putExtra("page","");
   	     	    			        
            initView();
  	    }
  	    else
  	    {
  		      Toast toast = Toast.makeText(ContentActivity.this,strAlert,Toast.LENGTH_SHORT);   
  		  	  // With no neighbour, a short toast says so, placed relative to the menu.
  		  	  toast.setGravity(Gravity.BOTTOM, 0, (int) (menuView.getY()+160*density) ); 
  		      toast.show();									    			
  	    }
       }});
       }}.start();
      }
      
	  /**
	   * Jumps to comic page seekpage through its frame position. A jump of 20 or more frames
	   * resets every ring slot, since slot numbers would otherwise point at other pages' progress.
	   * Zoom state is reset before scrolling and showing.
	   */
	  private void jumppage(int seekpage)
	  { 
		  int dest = getShowpage(seekpage);
		  if ( (dest-showpage>=filesize.length) || ( showpage-dest>=filesize.length ) )
		  {
			  resetLoadsize(dest,true);
		  }
		  
		  if ((dest>totalpage+fulladcount) || (dest<0))
		  {
			return;  
		  }
		  
		  showpage = dest;

		  totalscale=1f;
		  getrect=0;

		  scrollPage(showpage);
		  showImage(showpage);
	  }

      /**
       * Builds grid rows of image and label, mapped to option_img and option_text in the item
       * layout.
       */
      private SimpleAdapter getMenuAdapter(int[] menuStrings, int[] menuImages)
      {
    	  ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
          for (int i = 0; i < menuStrings.length; i++) 
          {
           HashMap<String, Object> map = new HashMap<String, Object>();
           map.put("itemImage", menuImages[i]);
           map.put("itemText", getResources().getString(menuStrings[i]));
	       data.add(map);
 	      }
         
          return new SimpleAdapter(this, data, R.layout.layout_optionitem,
       	  new String[]{"itemImage", "itemText"},new int[]{R.id.option_img, R.id.option_text});
      }
      
	  /**
	   * Titles the scroll-mode item with the other mode, as the popup does.
	   */
	  @Override
	  public boolean onPrepareOptionsMenu(Menu menu)
  	  {
  		final MenuItem mi1 = menu.findItem(R.id.scrollmode);
  		if (mi1!=null)
  		{
  		  if (scrollMode==1)
  		  {
  		    mi1.setTitle(R.string.leftrights);      	    
  		  }
  		  else
  		  {
  		    mi1.setTitle(R.string.updowns);
 		  }
  		  
  		}
  		  
  		return super.onPrepareOptionsMenu(menu);
  	  }

  	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) 
  	  {
      getMenuInflater().inflate(R.menu.comics,menu);
	  return true;  	
	  }
			
	/**
	 * Same actions as the overflow popup; the home item stops polling and closes without opening
	 * the item screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 
	  
	  int id = item.getItemId();

  	  if (id == android.R.id.home) 
      {
      	this.timer.cancel();
      	this.timer = null;
      	this.task = null;
      	this.finish();                	
      }
      if (id == R.id.help) 
      {
      	showhelp();
      }
      if (id ==  R.id.backtolist) 
      {
      	end();
      }
      if (id ==  R.id.reload) 
      {
          reloadImage();
      }
      
      
      if (id ==  R.id.scrollmode) 
      {
     	  if (scrollMode==1)
    	  {
    	    scrollMode = 0;
    	    wx.saveSetting(ContentActivity.this, "LeftRight", "1");
		  }
          else
    	  {
    		scrollMode = 1;
    		wx.saveSetting(ContentActivity.this, "LeftRight", "0");
    	  }
          
         	initScroll();
     		initView();

      }

      return super.onOptionsItemSelected(item);
	}

    /**
     * This helper and the ones below slide a view in or out of one side by its parent's full size,
     * over 300 ms with acceleration.
     */
    protected Animation inFromLeftAnimation() {
	 Animation inFromLeft = new TranslateAnimation(
	 Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	 );
	 inFromLeft.setDuration(300);
	 inFromLeft.setInterpolator(new AccelerateInterpolator());
	 return inFromLeft;
    }

   protected Animation inFromRightAnimation() {
 	 Animation inFromRight = new TranslateAnimation(
	 Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	 );
	 inFromRight.setDuration(300);
	 inFromRight.setInterpolator(new AccelerateInterpolator());
	 return inFromRight;
    }
  
   protected Animation inFromTopAnimation() {
	 Animation inFromTop = new TranslateAnimation(
 	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	 Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	 );
	 inFromTop.setDuration(300);
	 inFromTop.setInterpolator(new AccelerateInterpolator());
	 return inFromTop;
   }

   protected Animation inFromBottomAnimation() {
	 Animation inFromBottom = new TranslateAnimation(
	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	 Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	 );
	 inFromBottom.setDuration(300);
	 inFromBottom.setInterpolator(new AccelerateInterpolator());
	 return inFromBottom;
  }

  protected Animation outToTopAnimation() {
	 Animation outToTop = new TranslateAnimation(
 	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   -1.0f
	 );
	 outToTop.setDuration(300);
	 outToTop.setInterpolator(new AccelerateInterpolator());
	 return outToTop;
	}

  protected Animation outToBottomAnimation() {
	 Animation outToBottom = new TranslateAnimation(
	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   1.0f
	 );
	 outToBottom.setDuration(300);
	 outToBottom.setInterpolator(new AccelerateInterpolator());
	 return outToBottom;
  }

  protected Animation outToLeftAnimation() {
	 Animation outToLeft = new TranslateAnimation(
	 Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
	 Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
	 );
	 outToLeft.setDuration(300);
	 outToLeft.setInterpolator(new AccelerateInterpolator());
	 return outToLeft;
  }

  
  protected Animation outToRightAnimation() {
	 Animation outtoRight = new TranslateAnimation(
	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	 );
	 outtoRight.setDuration(300);
	 outtoRight.setInterpolator(new AccelerateInterpolator());
	 return outtoRight;
  }

  @Override
  public void onStart()
   {
	   super.onStart();
   }
   
  @Override
  public void  onStop()
    { 
	  super.onStop();
    }

  @Override
  protected void onDestroy()
    {
	  // the polling and the ad countdown end with the screen, however it is left
	  if (timer != null) timer.cancel();
	  if (adtimer != null) adtimer.cancel();
	  super.onDestroy();
    }
    
   /**
    * On screens larger than large, the configuration reports large for the duration of the super
    * call and is then restored.
    */
   @Override
   public void openOptionsMenu() 
    {
    	Configuration config = getResources().getConfiguration();
    	if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) 
    	{
    		Log.i("comic","option1");
    		int originalScreenLayout = config.screenLayout;
    		config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
    		
            super.openOptionsMenu();
    		config.screenLayout = originalScreenLayout;
    	} 
    	else 
    	{
    		Log.i("comic","option2``");
            super.openOptionsMenu();
    	}
    }

    public void initTracker()
    {
    }

	/**
	 * Returning true lets any menu panel open; super is not consulted.
	 */
	@Override
	public boolean onMenuOpened(int featureId, final Menu menu)
	{
	  return true;
	}

   /**
    * Callback for a loaded image, with its source URL and path.
    */
   public interface ImageCallback 
   {
	  public void imageLoaded(Drawable drawable, String imageUrl,String imagePath);
   }   

}
