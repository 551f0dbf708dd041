/*
 * Exercises the My tab of MainFragmentActivity: the history list, bookmarks imported after login,
 * syncing them with the server, and the action bar button that clears history or opens the login.
 * Records are seeded through db, the tab is shown with openMyTab, and row builds list rows
 * straight from the adapters. The action bar's custom view holds one button whose label shows its
 * current job. Tests wait for that label before clicking the button.
 */
package com.Calnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The My tab's history and bookmarks, on the replacement server. */
public class MyTabTest extends ServerTest {
    MainFragmentActivity a;

    /**
     * Checks the third radio tab and waits until the My tab's layout exists.
     */
    void openMyTab() {
        ((RadioButton) a.findViewById(R.id.tab3)).setChecked(true);
        until(() -> a.findViewById(R.id.my_tabs) != null);
    }

    /**
     * Builds the row at position from the adapter of the list with the given id.
     */
    View row(int list, int position) {
        ListView l = (ListView) a.findViewById(list);
        return l.getAdapter().getView(position, null, l);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    Button actionButton() {
        return (Button) a.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_bt);
    }

    @Test
    public void historyOpensTheItemAndResumesAtTheSavedPage() {
        a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        until(() -> true);
        // the item was opened, then chapters 5 and 7 read: its row is the last one read
        db.addHistory(a, "104", "名偵探日記", "0", "");
        db.addHistory(a, "104", "名偵探日記", "5", "2/12");
        db.addHistory(a, "104", "名偵探日記", "7", "3/12");
        openMyTab();
        ListView history = (ListView) a.findViewById(R.id.my_history);
        View row = row(R.id.my_history, 0);
        assertEquals("名偵探日記", text(row, R.id.my_historyname));
        // The row shows the last chapter added, 7, and the resume button shows its page, 3 of 12.
        assertEquals("[7]", text(row, R.id.my_historych));
        assertEquals(a.getString(R.string.resume) + " 第3/12頁", text(row, R.id.my_historybt));

        // Tapping the row opens the item screen, while the button inside the row opens the reader.
        history.performItemClick(row, 0, 0);
        Intent item = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("104", item.getStringExtra("itemid"));
        row.findViewById(R.id.my_historybt).performClick();
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("7", reader.getStringExtra("chapterid"));
        assertEquals("3/12", reader.getStringExtra("page"));
        // The reader is built from the same intent the button sent, to show that its page extra is
        // used.
        ContentActivity c = Robolectric.buildActivity(ContentActivity.class, reader).setup().get();
        until(() -> c.totalpage == 12);
        // The saved 3/12 puts the reader on page 3.
        assertEquals(3, c.currentpage);
    }

    @Test
    public void bookmarksImportedAfterLoginMarkedSyncedAndDeleted() {
        a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Two local bookmarks exist before the login.
        db.addBookmark(a, "101", "劍影江湖-70");
        db.addBookmark(a, "105", "熱血球場-48");
        LoginRegActivity login = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.loginuseret)).setText("reader01");
        ((TextView) login.findViewById(R.id.loginpasswordet)).setText("reader01pw");
        // A successful login finishes the login screen.
        login.findViewById(R.id.loginbt).performClick();
        until(login::isFinishing);

        openMyTab();
        ((LinearLayout) a.findViewById(R.id.my_tabs)).getChildAt(1).performClick();
        ListView marks = (ListView) a.findViewById(R.id.my_bookmark);
        // the server's 104 is added once; 101 was already here
        until(() -> db.getBookmark(a).size() == 3 && wx.getSetting(a, "LoadBookmark").isEmpty());

        // syncing saves the local bookmarks on the server and marks the ones with newer chapters
        until(() -> a.getString(R.string.sync).equals(actionButton().getText().toString()));
        actionButton().performClick();
        until(() -> a.getString(R.string.synced).equals(ShadowToast.getTextOfLatestToast()) && marks.getAdapter().getCount() == 3);
        // geturl fetches the user's bookmark page from the server; 105 appears there once synced.
        assertTrue(wx.geturl(wx.baseUrl + "/user/appbookmark.aspx?id=1002").contains("105|熱血球場-48"));
        View first = row(R.id.my_bookmark, 0);
        assertEquals("劍影江湖-70", text(first, R.id.my_bookmarkname));
        // Saved at chapter 70 while the item now has 75, the row reads update-to 75, shown in red.
        assertEquals(a.getString(R.string.updateto) + "75 (2026-12-14)", text(first, R.id.my_bookmarkdate));
        assertEquals(Color.RED, ((TextView) first.findViewById(R.id.my_bookmarkdate)).getCurrentTextColor());
        // The third row has no newer chapter, so it shows the last-visit label instead.
        assertTrue(text(row(R.id.my_bookmark, 2), R.id.my_bookmarkdate).startsWith(a.getString(R.string.lastvisit)));

        // Deleting removes the bookmark locally at once, and from the server after a wait.
        first.findViewById(R.id.my_bookmarkdel).performClick();
        assertFalse(db.checkBookmark(a, "101"));
        until(() -> !wx.geturl(wx.baseUrl + "/user/appbookmark.aspx?id=1002").contains("101|"));
    }

    @Test
    public void aBookmarkWithANewerChapterIsListedOnceAndTheTabRestsWhileAway() throws Exception {
        // Logged in as a second user, through ServerTest's login, before the screen starts.
        login("阿華", "ahua000001");
        a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        db.addBookmark(a, "101", "劍影江湖-70");
        openMyTab();
        ((LinearLayout) a.findViewById(R.id.my_tabs)).getChildAt(1).performClick();
        until(() -> a.getString(R.string.sync).equals(actionButton().getText().toString()));
        actionButton().performClick();
        until(() -> a.getString(R.string.synced).equals(ShadowToast.getTextOfLatestToast()));

        // while another tab shows, the My tab's refresh ticks stop
        MyFragment my = (MyFragment) a.getSupportFragmentManager().findFragmentByTag("2");
        ((RadioButton) a.findViewById(R.id.tab1)).setChecked(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Real time passes so any pending tick would be due; no message with what 2 may be left on
        // the fragment's handler.
        Thread.sleep(1200);
        assertFalse(my.handler.hasMessages(2));
        // shown again, the bookmark with a newer chapter is listed once
        openMyTab();
        ListView marks = (ListView) a.findViewById(R.id.my_bookmark);
        until(() -> marks.getAdapter() != null);
        // Only one row is listed, although that bookmark was both stored and synced.
        assertEquals(1, marks.getAdapter().getCount());
    }

    @Test
    public void loggedOutTheBookmarksButtonOpensTheLoginAndHistoryClears() {
        a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        until(() -> true);
        // One history row, which the button will clear.
        db.addHistory(a, "103", "爆笑一家人", "2", "1/6");
        openMyTab();
        ListView history = (ListView) a.findViewById(R.id.my_history);
        assertEquals(1, history.getAdapter().getCount());
        // Logged out on the history tab, the button asks first, and the dialog's positive button
        // clears the history.
        actionButton().performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        until(() -> history.getAdapter().getCount() == 0);

        ((LinearLayout) a.findViewById(R.id.my_tabs)).getChildAt(1).performClick();
        until(() -> a.getString(R.string.loginsync).equals(actionButton().getText().toString()));
        actionButton().performClick();
        assertEquals(LoginRegActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
