/*
 * Drives ContentActivity, the comic reader, through scrolling, the seek bar, the option menu,
 * chapter moves, scroll modes, night mode and ad frames. read starts it with the extras a chapter
 * tap gives and waits for totalpage. settle then waits for layout and for the reader's own first
 * scroll. After that, page returns the image inside frame fl plus n of whichever scroller
 * scrollMode selects. Fields such as currentpage, showpage, scrollHeight, filesize and loadsize
 * are read straight off the activity.
 */
package com.Calnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The reader, started as a chapter tapped on the item screen starts it, on the replacement server. */
public class ReaderTest extends ServerTest {
    ContentActivity a;
    /**
     * Kept so a test can take the reader through pause, stop and destroy.
     */
    ActivityController<ContentActivity> c;

    ContentActivity read(String item, String chapter) {
        // itemname stays the same whatever item is read; only the title check depends on it.
        Intent i = new Intent().putExtra("itemid", item).putExtra("itemname", "名偵探日記")
                .putExtra("chapterid", chapter).putExtra("chaptername", "第" + chapter + "話");
        c = Robolectric.buildActivity(ContentActivity.class, i).setup();
        a = c.get();
        // A totalpage above zero means the chapter's page list has arrived.
        until(() -> a.totalpage > 0);
        return a;
    }

    /** Waits for the frames to be laid out and for the reader's own scroll to its first page, 100 ms after it builds them. */
    void settle() {
        // 400 ms covers the reader's 100 ms delayed scroll with time to spare.
        long end = System.currentTimeMillis() + 400;
        until(() -> System.currentTimeMillis() > end && page(a.showpage) != null && page(a.showpage).getDrawable() != null);
    }

    ImageView page(int frame) {
        // scrollMode 1 is the vertical scroller and any other value the horizontal one; the image
        // inside each frame is tagged img.
        View frames = a.scrollMode == 1 ? a.scroll.getChildAt(0) : a.hscroll.getChildAt(0);
        FrameLayout fl = (FrameLayout) frames.findViewWithTag("fl" + frame);
        return (ImageView) fl.findViewWithTag("img");
    }

    String button() {
        return ((Button) a.findViewById(R.id.btpage)).getText().toString();
    }

    @Test
    public void readsAChapterPageByPage() {
        read("104", "5");
        assertEquals(12, a.totalpage);
        assertEquals("1/12頁", button());
        assertEquals("名偵探日記[5] ", ((TextView) a.findViewById(R.id.comics_title)).getText().toString());
        until(() -> page(1) != null && page(1).getDrawable() != null);
        // Showing page 1 records 1/12 in the latest history row.
        assertEquals("1/12", db.getHistory(a).get(0).get("page"));

        // a vertical scroll that comes to rest on frame 3 shows page 3
        settle();
        // Frames are scrollHeight tall, so an offset of two heights rests on frame 3.
        a.scroll.scrollTo(0, 2 * a.scrollHeight);
        assertEquals(3, a.currentpage);
        until(() -> page(3).getDrawable() != null);
        assertEquals("3/12頁", button());
        assertEquals("3/12", db.getHistory(a).get(0).get("page"));

        // the seek bar jumps to the last page; with the server gone, the page that can't come
        // leaves no file in the cache
        server.stop();
        SeekBar seek = (SeekBar) a.menuView.findViewById(R.id.seekbar);
        // Progress 100 is the end of the bar, page 12; onStopTrackingTouch is called by hand
        // because setProgress does not fire it.
        seek.setProgress(100);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // On the last page, the chapter-end label is added to the page button.
        until(() -> button().equals("12/12頁" + a.getString(R.string.chend)));
        idle(1000);
        assertFalse(new File(a.getCacheDir(), "comics/104/5/012.jpg").exists());
        // the page scrolls ran on the main thread: no timer thread is left looping
        assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(frames -> Arrays.stream(frames).anyMatch(f -> f.getClassName().equals("java.util.TimerThread"))
                && Arrays.stream(frames).anyMatch(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop"))));
    }

    @Test
    public void aOnePageChapterSeeksAndTheClosedReaderPollsNoMore() throws Exception {
        read("106", "8001");
        assertEquals(1, a.totalpage);
        SeekBar seek = (SeekBar) a.menuView.findViewById(R.id.seekbar);
        // With one page, any progress maps back to page 1 and the bar returns to 0.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        assertEquals("1/1頁", button());
        assertEquals(0, seek.getProgress());

        // left with the back key, the screen's timer posts no more polls
        a.onBackPressed();
        c.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(1200);
        // No message with what 2, the poll, may remain on the activity's handler after destroy.
        assertFalse(a.handler.hasMessages(2));
    }

    /**
     * Taps the option grid cell at position; 0 to 6 are back, rotate, previous, reload, next,
     * night mode and more.
     */
    void option(int position) {
        GridView options = (GridView) a.menuView.findViewById(R.id.gridview_option);
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
    }

    @Test
    public void menuHelpAndChapters() {
        read("104", "12");
        // the help overlay shows the first time, and a tap hides it
        View help = a.findViewById(R.id.comics_help);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());
        a.findViewById(R.id.bthelp).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());

        // the first pages of chapter 12 have come in before the reader moves on
        until(() -> {
            // A page counts as in when its size is known and the loaded bytes have reached it.
            for (int p = 1; p <= 3; p++) if (a.filesize[p] <= 0 || a.loadsize[p] < a.filesize[p]) return false;
            return true;
        });
        // Tapping the page button opens the menu.
        a.findViewById(R.id.btpage).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.comics_menu).getVisibility());

        option(4); // next chapter: none after the last
        until(() -> a.getString(R.string.nonextch).equals(ShadowToast.getTextOfLatestToast()));
        option(2); // previous chapter
        until(() -> "11".equals(a.chapterid));
        until(() -> page(1) != null && page(1).getDrawable() != null);
        // Moving to chapter 11 records it as the last visited chapter.
        assertEquals(11, db.getLastVisitCh(a, "104"));

        option(5); // night mode
        // Night mode sets the mask to alpha 0.6 and saves NightMode as 1.
        assertEquals(0.6f, a.findViewById(R.id.comics_mask).getAlpha(), 0.01);
        assertEquals("1", wx.getSetting(a, "NightMode"));

        File cached = new File(a.getCacheDir(), "comics/104/11/001.jpg");
        assertTrue(cached.exists());
        option(3); // reload the page
        // Reloading writes the cached file again and shows the image.
        until(() -> page(1).getDrawable() != null && cached.exists());

        option(6); // more: the scroll mode switches to left and right
        until(() -> true);
        View popup = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the list itself or a wrapper whose first child is the
        // list.
        ListView items = popup instanceof ListView ? (ListView) popup : (ListView) ((ViewGroup) popup).getChildAt(0);
        assertEquals(a.getString(R.string.leftrights), ((android.view.MenuItem) items.getAdapter().getItem(0)).getTitle().toString());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        assertEquals("1", wx.getSetting(a, "LeftRight"));
        // scrollMode 0 is left and right, and the vertical scroller is emptied.
        assertEquals(0, a.scrollMode);
        assertNull(a.scroll.getChildAt(0));
        settle();
        // Three widths across is the fourth frame, so the button reads page 4.
        a.hscroll.scrollTo(3 * a.scrollWidth, 0);
        until(() -> "4/12頁".equals(button()));

        option(1); // rotate
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        option(0); // back to the item screen
        assertTrue(a.isFinishing());
        // the next chapter opens in the kept scroll mode
        read("104", "1");
        // LeftRight was saved as 1, so a new reader starts in mode 0.
        assertEquals(0, a.scrollMode);
        until(() -> page(1).getDrawable() != null);
    }

    @Test
    public void chaptersRunOnFromTheVolumesAndTheArrowTurnsThePage() {
        // For item 101, next from chapter 3 lands on 31, and two steps back go through 3 to 2.
        read("101", "3");
        a.findViewById(R.id.comics_help).performClick();
        settle();
        // The arrow turns to page 2, which is reached as frames are drawn.
        a.findViewById(R.id.comics_nextpage).performClick();
        drawUntil(a, () -> a.showpage == 2);
        option(4);
        until(() -> "31".equals(a.chapterid));
        option(2);
        option(2);
        until(() -> "2".equals(a.chapterid));
    }

    @Test
    public void bannerAndFullPageAdFrames() {
        // The ADS setting is saved before the reader starts, so the reader builds its frames from
        // it.
        wx.saveSetting(RuntimeEnvironment.getApplication(), "ADS", "admob=pub-0000/1001/1002/1003;adfirst=admob;adbanner=1-2;adfull=3;adtime=3");
        read("104", "5");
        // twelve pages and one full-page ad after page 2
        assertEquals(13, ((ViewGroup) a.scroll.getChildAt(0)).getChildCount());
        settle();
        ViewGroup frame1 = (ViewGroup) a.scroll.getChildAt(0).findViewWithTag("fl1");
        // Frame 1 holds a banner AdView inside its ad view.
        assertTrue(((ViewGroup) frame1.findViewWithTag("ad")).getChildAt(0) instanceof com.google.android.gms.ads.AdView);

        // Frame 3 is the full-page ad, so the page stays 2 while the ad counts down.
        a.scroll.scrollTo(0, 2 * a.scrollHeight);
        TextView status = (TextView) a.scroll.getChildAt(0).findViewWithTag("fl3").findViewWithTag("status");
        until(() -> status.getText().toString().startsWith(a.getString(R.string.ad) + ":"));
        assertEquals(2, a.currentpage);
        // the countdown ends, and its timer with it
        until(() -> status.getText().toString().isEmpty());
        idle(1500);
        // The countdown left in second must not change once the ad is done, which shows its timer
        // stopped.
        int left = a.second;
        idle(2500);
        assertEquals(left, a.second);
        // Three heights down is the fourth frame, which holds page 3 because the ad frame comes
        // before it.
        a.scroll.scrollTo(0, 3 * a.scrollHeight);
        until(() -> "3/12頁".equals(button()));
        until(() -> page(4).getDrawable() != null);
    }
}
