/*
 * Runs a background timer that downloads queued chapter images, one chapter at a time. onCreate
 * picks ranmin and starts the timer, which calls loop on the timer thread every interval
 * milliseconds after a 100 ms delay. loop checks the time window, the daily limit for non-VIP
 * users and the wifi rule. It then takes the first queue entry from db and starts a thread running
 * startDownload. The downloading flag is set by loop and cleared by startDownload, so a second
 * chapter cannot start while one is in progress. onDestroy cancels the timer.
 */
package com.Calnelia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadService extends Service {

    private final ServiceBinder binder = new ServiceBinder();
    private boolean downloading = false;
    public int interval = 2000;
    public Timer timer;
    public TimerTask task;
    /**
     * loop stops for non-VIP users once db.getTodayDownload exceeds maxdownload, so a count of 30
     * still allows downloads.
     */
    static int maxdownload = 30, maxqueue = 100;
    public static int ranmin = 10;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Math.random()*10 truncates to 0..9, so ranmin is 5 to 14 minutes; before onCreate it is
        // 10.
        ranmin = (int)(Math.random()*10) + 5;
        startTimer();
    }

    public void startTimer() {
        // Any earlier timer is cancelled first, so repeated calls leave only one schedule running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                loop();
            }
        };

        timer.schedule(task, 100, interval);

    }

    // Outside manga app and VIP, downloads only run from 1:ranmin to 9:59.
    public static boolean isDownloadTime(Context ctx){
        if(wx.isMangaApp(ctx))
            return true;

        if(wx.isVip(ctx)>0)
            return true;

        Time t = new Time();
        t.setToNow();
        boolean dtime = true;
        // With ranmin 8, 1:07 returns false and 1:08 returns true.
        if(t.hour<1 || t.hour>9)
            dtime = false;
        else if (t.hour<2 && t.minute<ranmin)
        dtime = false;

        return dtime;
    }
    public void loop() {
        if (wx.isVip(this)==0) {
            if (!isDownloadTime(this))
                return;
            if (db.getTodayDownload(this)>maxdownload)
                return;
        }
        boolean wifi = true;
        // An empty wifi setting or '1' means wifi only, and any other value allows any network.
        // Under the default, a tick without wifi does nothing.
        if (!wx.getSetting(this, "wifi").isEmpty() &&!wx.getSetting(this, "wifi").equals("1"))
            wifi=false;
        if (wifi && !wx.checkWifi(this))
            return;

        // Checked after the other gates, so an active chapter is never joined by a second thread.
        if (downloading)
            return;
        Log.i("service","download service go");
        List<Map<String, ?>> downloadqueue = db.getOneQueue(this);
        if (downloadqueue.size() > 0) {
            downloading = true;
            // Only the first entry is taken; the rest wait for later ticks after downloading is
            // cleared.
            Map x = downloadqueue.get(0);
            final String itemid = (String) x.get("itemid");
            final String itemname = (String) x.get("itemname");
            final String ch = (String) x.get("ch");
            final String code = (String) x.get("code");
            Log.i("service","service download start");
            new Thread() {
                @Override
                public void run() {
                    startDownload(itemid, itemname, ch, code);
                }
            }.start();
        }
    }

    public void startDownload(final String itemid, final String itemname, final String ch, final String code) {
        String web="8comic.com",path="comics";
        if(wx.isMangaApp(this)){
            web="8manga.com";
            path="mangas";
        }

        String dir = this.getCacheDir() + "/"+path+"/" + itemid + "/" + ch;
        File base = new File(dir);
        // The code is space-separated. Field 0 is not used; fields 1 to 4 give the image server
        // number, the type folder, the page count and the key.
        String[] imgpara = code.split(" ");
        // A code that can't be read marks its chapter failed, so the next one can be taken.
        if (imgpara.length < 5) {
            db.updateDownload(this, itemid, ch, 4, -1, -1);
            downloading = false;
            return;
        }
        final String channel = imgpara[1];
        final String type = imgpara[2];
        final String piccount = imgpara[3];
        final String key = imgpara[4];
        final int pages = Integer.parseInt(piccount);
        for (int i = 0; i < pages; i++) {
            int j = i % 10;
            int k = i / 10 % 10;
            // For page index i=23, j=3 and k=2, so ikey=11 and the key is characters 11 to 13.
            // Index ikey can reach 36, so key needs 39 characters.
            int ikey = j * 3 + k;
            // Page numbers are zero-padded to three digits, so index 0 becomes 001 in both the URL
            // and the file name.
            String url = "http://img" + channel + "." + web + "/"+type+"/" + itemid + "/" + ch + "/" + String.format("%03d", i + 1) + "_" + key.substring(ikey, ikey + 3) + ".jpg";
            String dfile = wx.getSdFile(base + "/"+String.format("%03d", i+1)+".jpg");
            // Status is read again for each page. If it leaves 0 or 1 mid-chapter, the remaining
            // pages are skipped, but the loop still runs to its end.
            int state = db.getDownloadStatus(this, itemid, ch);
            if (state == 0 || state == 1) {
                wx.downloadImage(url, dfile);
                // The row stays at status 0 while the pages-done count rises, and moves to 3 only
                // after the last page.
                db.updateDownload(this, itemid, ch, (i < pages-1) ? 0 : 3, pages, i + 1);
            }
            boolean wifi = true;
            if (!wx.getSetting(this, "wifi").isEmpty() &&!wx.getSetting(this, "wifi").equals("1"))
                wifi=false;
            // Losing wifi under the wifi-only rule ends the chapter early, with status 0 and the
            // pages-done count as last saved.
            if (wifi && !wx.checkWifi(this))
                break;

        }
        // Cleared on both exits, so the next timer tick can start another chapter.
        downloading = false;

    }

    @Override
    public void onDestroy() {
        // the timer that drives loop() stops with the service
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public class ServiceBinder extends Binder {
        public void startDownload() {

        }

        public void downLoadFile(String x) {
            Log.i("service", "runing");
        }
    }
}
