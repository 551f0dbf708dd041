/*
 * Drives ItemActivity under Robolectric against the server set up by ServerTest, checking the
 * item's info, chapter grids, volume groups, bookmark heart, resume button, share and cache
 * deletion. Most tests go through open, which sets up MainFragmentActivity, starts ItemActivity
 * with list-style extras, and waits until the load view is gone and iteminfo is set. Only then are
 * text views read. History, bookmark and queue records go through the db helper, and tests both
 * seed them before a step and read them back after it.
 */
package com.Calnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The item screen, started with the extras a cover on the list gives, on the replacement server. */
public class ItemScreenTest extends ServerTest {
    /**
     * The screen under test; each call to open replaces it, so after a second open the helpers
     * read the new screen.
     */
    ItemActivity a;

    /** Opens an item the way a cover on the list does, after the main screen has started. */
    ActivityController<ItemActivity> open(String id, String name) {
        // The main screen is set up before the item screen, as when an item is opened from the
        // list.
        Robolectric.buildActivity(MainFragmentActivity.class).setup();
        // The same three extras a list cover passes; itemupdate carries a two-digit year, which
        // the info check expects back with a four-digit year.
        Intent i = new Intent().putExtra("itemid", id).putExtra("itemname", name).putExtra("itemupdate", "26-12-10");
        ActivityController<ItemActivity> c = Robolectric.buildActivity(ItemActivity.class, i).setup();
        a = c.get();
        // Both conditions are checked, because the load view being gone does not by itself prove
        // iteminfo is filled.
        until(() -> a.findViewById(R.id.item_load).getVisibility() == View.GONE && a.iteminfo != null);
        return c;
    }

    /**
     * Reads the text of a TextView on the current screen by resource id.
     */
    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void infoAndChaptersOpenTheReader() {
        open("104", "名偵探日記");
        // The title is the name followed by the item's chapter range.
        assertEquals("名偵探日記 1-12", text(R.id.item_name));
        assertEquals("偵探類", text(R.id.item_category));
        assertEquals("李明", text(R.id.item_author));
        assertEquals("2026-12-10", text(R.id.item_lastupdate));
        assertEquals("高中生偵探用推理解開城市裡的各種謎團。", text(R.id.item_info));
        assertEquals(View.GONE, a.findViewById(R.id.item_showinfo).getVisibility());
        // Opening the item alone records chapter 0 in its history; commas are stripped from the
        // list getHistorys returns.
        assertEquals("0", db.getHistorys(a, "104").replace(",", ""));
        ImageView cover = (ImageView) a.findViewById(R.id.item_img);
        // The placeholder cover counts as replaced once the drawable no longer comes from
        // R.drawable.cover.
        until(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.cover);

        GridView chapters = (GridView) a.findViewById(R.id.item_chlist);
        assertEquals(12, chapters.getAdapter().getCount());
        // Position 4 is the fifth chapter, so its cell reads 第5話 and tapping it must pass
        // chapterid 5.
        View cell = chapters.getAdapter().getView(4, null, chapters);
        assertEquals("第5話", ((TextView) cell.findViewById(R.id.chsname)).getText().toString());
        chapters.performItemClick(cell, 4, 4);
        // getNextStartedActivity takes the intent off Robolectric's record of started activities.
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("5", reader.getStringExtra("chapterid"));
        assertEquals("第5話", reader.getStringExtra("chaptername"));
        // itemname is the bare name passed in, without the chapter range shown in item_name.
        assertEquals("名偵探日記", reader.getStringExtra("itemname"));
    }

    @Test
    public void longChapterListsComeInGroupsOfTenAndManyVolumesFold() {
        // Item 101 has three volumes, numbered chapters up to 75 and a group of specials.
        open("101", "劍影江湖");
        GridView vols = (GridView) a.findViewById(R.id.item_vollist);
        assertEquals(3, vols.getAdapter().getCount());
        // one row of four columns, each cell 50dp high
        drawUntil(a, () -> vols.getChildCount() == 3);
        assertEquals(4, vols.getNumColumns());
        // Equal tops for cells 0 and 2 show the three volumes share one row.
        assertEquals(vols.getChildAt(0).getTop(), vols.getChildAt(2).getTop());
        // 50dp converted with the activity's density field and truncated to int; at density 1.5
        // that is 75 pixels.
        assertEquals((int) (50 * a.density), vols.getChildAt(2).getHeight());
        LinearLayout groups = (LinearLayout) a.findViewById(R.id.item_chlists);
        // Numbered groups bt1 to bt5 step by ten from chapter 31, so bt5 holds only chapters 71 to
        // 75; bt6 is the specials.
        assertEquals("第31 - 40話", ((Button) groups.findViewWithTag("bt1")).getText().toString());
        assertEquals("第71 - 75話", ((Button) groups.findViewWithTag("bt5")).getText().toString());
        assertEquals("番外篇", ((Button) groups.findViewWithTag("bt6")).getText().toString());
        // the latest numbered group is opened, the others stay shut
        GridView latest = (GridView) groups.findViewWithTag("gridview5");
        assertEquals(5, latest.getAdapter().getCount());
        // A shut group is a grid with no adapter set.
        assertNull(((GridView) groups.findViewWithTag("gridview1")).getAdapter());
        // Opening the specials shuts the group that was open, so gridview5 loses its adapter.
        groups.findViewWithTag("bt6").performClick();
        GridView special = (GridView) groups.findViewWithTag("gridview6");
        // The first special chapter's id is 8001, not a running number.
        assertEquals("8001", ((TextView) special.getAdapter().getView(0, null, special).findViewById(R.id.chsid)).getText().toString());
        assertNull(latest.getAdapter());
        // item_lastch names the latest numbered chapter, not a special.
        assertEquals("第75話 →", text(R.id.item_lastch));

        // Opening item 108 replaces a; this item has ten volumes.
        open("108", "戰國風雲");
        Button expand = (Button) a.findViewById(R.id.item_expand);
        GridView many = (GridView) a.findViewById(R.id.item_vollist);
        assertEquals(View.VISIBLE, expand.getVisibility());
        // With this many volumes the grid starts with no adapter until item_expand is pressed.
        assertNull(many.getAdapter());
        expand.performClick();
        assertEquals(10, many.getAdapter().getCount());
    }

    @Test
    public void resumeBookmarkShareAndDeleteCache() throws Exception {
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<ItemActivity> c = open("104", "名偵探日記");
        Button resume = (Button) a.findViewById(R.id.item_bt1);
        // With no chapter read yet, the resume button isn't shown.
        assertNotEquals(View.VISIBLE, resume.getVisibility());
        // back from the reader at page 3 of chapter 7, on mobile data, its pictures are cleared
        File read = new File(a.getCacheDir(), "comics/104/7/002.jpg");
        read.getParentFile().mkdirs();
        assertTrue(read.createNewFile());
        // The page is saved as current over total, here page 3 of 12.
        db.addHistory(a, "104", "名偵探日記", "7", "3/12");
        // Pausing and resuming makes the screen reread the history; the resume label and the
        // removed file checked below both depend on this.
        c.pause().resume();
        assertFalse(read.exists());
        // The label is the resume string, a CRLF line break, then chapter 7 page 3.
        assertEquals(a.getString(R.string.item_bt1) + "\r\n第7話3頁", resume.getText().toString());
        // The first tap starts no activity, so the reader opens only on the second tap.
        resume.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        resume.performClick();
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals("7", reader.getStringExtra("chapterid"));
        assertEquals("1", reader.getStringExtra("golast"));

        ImageView heart = (ImageView) a.findViewById(R.id.item_bookmark);
        // The heart toggles: the first tap stores the bookmark and the second removes it, each
        // with its own toast.
        heart.performClick();
        assertTrue(db.checkBookmark(a, "104"));
        assertEquals(a.getString(R.string.bookmarked), ShadowToast.getTextOfLatestToast());
        // The stored bookmark name is the item name, a dash and the latest chapter number, 12
        // here.
        assertEquals("名偵探日記-12", db.getBookmark(a).get(0).get("itemname"));
        heart.performClick();
        assertFalse(db.checkBookmark(a, "104"));
        assertEquals(a.getString(R.string.bookmarkdel), ShadowToast.getTextOfLatestToast());

        // The share button is found by its btshare tag inside the action bar's custom view.
        a.getSupportActionBar().getCustomView().findViewWithTag("btshare").performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The started intent is a chooser; the send intent itself is its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("名偵探日記", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("高中生偵探"));

        File page = new File(a.getCacheDir(), "comics/104/7/001.jpg");
        page.getParentFile().mkdirs();
        assertTrue(page.createNewFile());
        // A queued download for chapter 7 is added so that the delete button can be seen clearing
        // both the queue entry and the cached file.
        db.addQueue(a, "104", "名偵探日記", "7", "7 5 12 12 key");
        a.findViewById(R.id.item_deletecache).performClick();
        assertFalse(page.exists());
        // getQueues gives an empty string once no entry is left for the item.
        assertEquals("", db.getQueues(a, "104"));
        assertEquals(a.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longIntroFoldsReadChaptersAreMarkedAndTheBookmarkFollows() {
        // The records below are written only after the main screen is set up and until has run
        // once.
        Robolectric.buildActivity(MainFragmentActivity.class).setup();
        until(() -> true);
        // The application context is used because no item screen exists yet.
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        db.addHistory(c, "107", "魔法少女小櫻桃", "3", "2/11");
        // The bookmark is saved at chapter 5; once the item loads, it is expected to read chapter
        // 9.
        db.addBookmark(c, "107", "魔法少女小櫻桃-5");
        Intent i = new Intent().putExtra("itemid", "107").putExtra("itemname", "魔法少女小櫻桃").putExtra("itemupdate", "26-12-12");
        a = Robolectric.buildActivity(ItemActivity.class, i).setup().get();
        until(() -> a.findViewById(R.id.item_load).getVisibility() == View.GONE && a.iteminfo != null);

        // This item's score shows the four-star drawable.
        assertEquals(R.drawable.star4, shadowOf(((ImageView) a.findViewById(R.id.item_score)).getDrawable()).getCreatedFromResId());
        assertEquals("魔法少女小櫻桃-9", db.getBookmark(a).get(0).get("itemname"));
        // The heart is filled because the bookmark was stored before the screen opened.
        assertEquals(R.drawable.heart1, shadowOf(((ImageView) a.findViewById(R.id.item_bookmark)).getDrawable()).getCreatedFromResId());

        TextView intro = (TextView) a.findViewById(R.id.item_info);
        TextView link = (TextView) a.findViewById(R.id.item_showinfo);
        // The folded height is kept so the second tap can be shown to restore it exactly.
        int folded = intro.getMaxHeight();
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        // Unfolding sets the max height to 99999, far beyond any intro.
        assertEquals(99999, intro.getMaxHeight());
        assertTrue(link.getText().toString().contains(a.getString(R.string.hideinfo)));
        link.performClick();
        assertEquals(folded, intro.getMaxHeight());

        GridView chapters = (GridView) a.findViewById(R.id.item_chlist);
        // Position 2 is chapter 3, the one in history; position 3 is chapter 4, which was never
        // read.
        TextView read = (TextView) chapters.getAdapter().getView(2, null, chapters).findViewById(R.id.chsname);
        TextView unread = (TextView) chapters.getAdapter().getView(3, null, chapters).findViewById(R.id.chsname);
        assertEquals(a.getResources().getColor(R.color.color_chread), read.getCurrentTextColor());
        assertNotEquals(a.getResources().getColor(R.color.color_chread), unread.getCurrentTextColor());
    }
}
