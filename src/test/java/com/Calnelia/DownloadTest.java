/*
 * Opens item 104 on Wi-Fi and follows chapter downloads end to end. It covers the login and VIP
 * prompts, queueing, DownloadService writing pages into the cache, and progress in chapter cells
 * and in the my-page lists. It also covers removal from the queue and the downloads page, and
 * reading offline. The service's methods are called directly instead of waiting for its timer.
 */
package com.Calnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Chapter downloads: queued as the item screen does past its login and VIP checks, fetched by DownloadService. */
public class DownloadTest extends ServerTest {
    /**
     * Both activities stay open for the whole test; the downloads and queue lists live on main.
     */
    MainFragmentActivity main;
    ItemActivity item;

    void openItem() {
        // the phone is on Wi-Fi, which downloads need unless the settings allow otherwise
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // TYPE_WIFI is connected, so the network check before a download passes.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Intent i = new Intent().putExtra("itemid", "104").putExtra("itemname", "名偵探日記").putExtra("itemupdate", "26-12-10");
        item = Robolectric.buildActivity(ItemActivity.class, i).setup().get();
        // The item screen is ready once its chapter codes and info are in and its load view is
        // gone.
        until(() -> item.allcodes != null && item.iteminfo != null && item.findViewById(R.id.item_load).getVisibility() == View.GONE);
    }

    String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void downloadModeAsksForALoginThenForVip() {
        openItem();
        View download = item.getSupportActionBar().getCustomView().findViewWithTag("btdownload");
        download.performClick();
        // Logged out, the download button only shows a login prompt.
        assertEquals(item.getString(R.string.pleaselogin), dialogTitle());
        login("reader01", "reader01pw");
        download.performClick();
        // Logged in without VIP, it asks to upgrade, and the download panel stays hidden.
        assertEquals(item.getString(R.string.pleaseupgrade), dialogTitle());
        assertEquals(View.GONE, item.findViewById(R.id.item_download).getVisibility());
    }

    @Test
    public void queueDownloadProgressAndReadOffline() {
        openItem();
        // addDownloadTop(1) leaves chapters 1 and 2 queued, kept as ",1,2," with commas at both
        // ends.
        item.addDownloadTop(1);
        assertEquals(",1,2,", db.getQueues(item, "104"));
        // outside the download window the service takes nothing
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // The clock is outside the download window, so loop leaves chapter 1 at status 1.
        assertFalse(DownloadService.isDownloadTime(item));
        service.loop();
        assertEquals(1, db.getDownloadStatus(item, "104", "1"));

        Map<String, ?> next = db.getOneQueue(item).get(0);
        assertEquals("1", next.get("ch"));
        // Called directly, startDownload skips the window check. Status 3 afterwards goes with 12
        // page files in the cache and one download counted today.
        service.startDownload("104", "名偵探日記", "1", (String) next.get("code"));
        assertEquals(3, db.getDownloadStatus(item, "104", "1"));
        assertEquals(12, new File(item.getCacheDir(), "comics/104/1").list().length);
        assertEquals(",1,", db.getDownloads(item, "104"));
        assertEquals(1, db.getTodayDownload(item));

        // half way through chapter 2, its cell shows how far it has come
        db.updateDownload(item, "104", "2", 0, 12, 4);
        GridView chapters = (GridView) item.findViewById(R.id.item_chlist);
        until(() -> "第2話(4/12)".equals(((TextView) chapters.getAdapter().getView(1, null, chapters).findViewById(R.id.chsname)).getText().toString()));

        ((RadioButton) main.findViewById(R.id.tab3)).setChecked(true);
        until(() -> main.findViewById(R.id.my_queue) != null);
        ListView downloads = (ListView) main.findViewById(R.id.my_download);
        ListView queue = (ListView) main.findViewById(R.id.my_queue);
        until(() -> downloads.getAdapter().getCount() == 1 && queue.getAdapter().getCount() == 1);
        assertEquals(main.getString(R.string.havedownloaded).replace("{0}", "1"),
                ((TextView) downloads.getAdapter().getView(0, null, downloads).findViewById(R.id.my_downloadpage)).getText().toString());
        ((android.widget.LinearLayout) main.findViewById(R.id.my_tabs)).getChildAt(3).performClick();
        View row = queue.getAdapter().getView(0, null, queue);
        assertEquals("[2]", ((TextView) row.findViewById(R.id.my_queuech)).getText().toString());
        // The date text is checked only by its opening characters.
        assertTrue(((TextView) row.findViewById(R.id.my_queuedate)).getText().toString().startsWith("將於"));
        row.findViewById(R.id.my_queuedel).performClick();
        until(() -> queue.getAdapter().getCount() == 0);

        // the downloaded chapter reads with the server gone
        server.stop();
        Intent read = new Intent().putExtra("itemid", "104").putExtra("itemname", "名偵探日記").putExtra("chapterid", "1").putExtra("chaptername", "第1話");
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, read).setup().get();
        until(() -> reader.totalpage == 12);
        // Frame fl1 holds the first page, whose image must appear from the file alone.
        View frame = reader.scroll.getChildAt(0).findViewWithTag("fl1");
        until(() -> ((android.widget.ImageView) frame.findViewWithTag("img")).getDrawable() != null);
    }

    @Test
    public void queueLimitAndAnUnreadableCodeDoNotStopTheQueue() {
        openItem();
        // a chapter tapped before the chapter codes have come queues nothing
        String codes = item.allcodes;
        item.allcodes = null;
        TextView chapter = new TextView(item);
        chapter.setText("5");
        item.addDownload(chapter, new TextView(item));
        assertEquals("", db.getQueues(item, "104"));
        item.allcodes = codes;

        // Filling the queue to wx.maxqueue with another item makes addDownloadAll refuse, so
        // nothing is queued for 104.
        for (int i = 0; i < wx.maxqueue; i++) db.addQueue(item, "103", "爆笑一家人", "" + (i + 100), "bad");
        item.addDownloadAll();
        assertEquals(item.getString(R.string.maxqueue), ShadowToast.getTextOfLatestToast());
        assertEquals("", db.getQueues(item, "104"));

        db.clearQueue(item);
        // The code "1 4" cannot be read as a chapter code. The download ends at status 4, and the
        // queue moves on to item 104.
        db.addQueue(item, "103", "爆笑一家人", "1", "1 4");
        item.addDownloadTop(0);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.startDownload("103", "爆笑一家人", "1", "1 4");
        assertEquals(4, db.getDownloadStatus(item, "103", "1"));
        assertEquals("104", db.getOneQueue(item).get(0).get("itemid"));

        // fetched while the server is away, a chapter leaves no empty pages behind
        String code = "3 5 12 12 zfqgq8nxp8a8yfh2n8m5xf373fkkibj7j8yjibag";
        db.addQueue(item, "104", "名偵探日記", "3", code);
        server.stop();
        service.startDownload("104", "名偵探日記", "3", code);
        // Zero files means pages that failed to arrive are not left in the folder.
        assertEquals(0, new File(item.getCacheDir(), "comics/104/3").list().length);

        // a stopped service stops the timer that drives it
        ServiceController<DownloadService> stopped = Robolectric.buildService(DownloadService.class).create().destroy();
        assertThrows(IllegalStateException.class, () -> stopped.get().timer.schedule(new java.util.TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void clearingTheDownloadsPage() {
        openItem();
        // Chapter 3 is downloaded with the server up, giving one entry on the downloads page.
        db.addQueue(item, "104", "名偵探日記", "3", "3 5 12 12 zfqgq8nxp8a8yfh2n8m5xf373fkkibj7j8yjibag");
        Robolectric.buildService(DownloadService.class).create().get()
                .startDownload("104", "名偵探日記", "3", "3 5 12 12 zfqgq8nxp8a8yfh2n8m5xf373fkkibj7j8yjibag");
        ((RadioButton) main.findViewById(R.id.tab3)).setChecked(true);
        until(() -> main.findViewById(R.id.my_tabs) != null);
        ((android.widget.LinearLayout) main.findViewById(R.id.my_tabs)).getChildAt(2).performClick();
        ListView downloads = (ListView) main.findViewById(R.id.my_download);
        until(() -> downloads.getAdapter().getCount() == 1);
        Button clear = (Button) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_bt);
        // The action bar button turns to clear only once that page shows.
        until(() -> main.getString(R.string.clear).equals(clear.getText().toString()));
        clear.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> downloads.getAdapter().getCount() == 0);
        // Clearing the page leaves today's download count at 1.
        assertEquals(1, db.getTodayDownload(main));
    }
}
