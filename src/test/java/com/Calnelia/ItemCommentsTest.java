/*
 * Opens the comment page of an item screen and drives its RecyclerViews of hot and new comments
 * inside a Scroll. It covers paging by scrolling to the bottom, posting, liking and deleting,
 * blocking by an administrator, the login prompt when logged out, and the ad banner kind. Rows are
 * read by creating and binding view holders directly, as the list would, so positions off screen
 * can be checked. Server effects are checked by fetching the item's comment URL.
 */
package com.Calnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The comment page of the item screen, on the replacement server. */
public class ItemCommentsTest extends ServerTest {
    ItemActivity a;

    void openComments(String id) {
        // The main activity is built once, before a test's first item screen.
        if (a == null) Robolectric.buildActivity(MainFragmentActivity.class).setup();
        Intent i = new Intent().putExtra("itemid", id).putExtra("itemname", "名偵探日記").putExtra("itemupdate", "26-12-10");
        a = Robolectric.buildActivity(ItemActivity.class, i).setup().get();
        until(() -> a.iteminfo != null);
        a.findViewById(R.id.item_commenttxt).performClick();
        drawUntil(a, () -> list(R.id.newcomments).getAdapter() != null);
    }

    RecyclerView list(int id) {
        return (RecyclerView) a.findViewById(id);
    }

    View row(int position) {
        return bind(null, position).itemView;
    }

    /** Binds a comment to a row's view, a new one when h is null, as the list does when it scrolls. */
    RecyclerView.ViewHolder bind(RecyclerView.ViewHolder h, int position) {
        RecyclerView rv = list(R.id.newcomments);
        if (h == null) {
            h = rv.getAdapter().createViewHolder(rv, 0);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            h.itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        }
        // Passing an existing h rebinds the same view, which is how a recycled row is tested
        // below.
        rv.getAdapter().bindViewHolder(h, position);
        return h;
    }

    String field(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    void post(String text) {
        EditText edit = (EditText) a.findViewById(R.id.item_edit);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void loadMorePagesPostLikeAndDeleteOwn() {
        login("reader01", "reader01pw");
        openComments("104");
        // Item 104 shows two hot comments and a first page of five new ones, out of 17.
        assertEquals(2, list(R.id.hotcomments).getAdapter().getItemCount());
        assertEquals(5, list(R.id.newcomments).getAdapter().getItemCount());
        assertEquals(a.getString(R.string.newcomment) + " (17)", ((TextView) a.findViewById(R.id.newcommentxt)).getText().toString());
        assertEquals("追到最新了", field(row(0), R.id.commenttext));
        // The newest comment comes first, numbered by its floor, 17.
        assertEquals("17樓", field(row(0), R.id.commentlv));

        // reaching the bottom of the comment page loads the next one
        Scroll comments = (Scroll) a.findViewById(R.id.comment_scrollview);
        // The content must be taller than the view before a scroll can reach a bottom.
        until(() -> comments.getChildAt(0).getHeight() > comments.getHeight());
        comments.scrollTo(0, 100000);
        // Scrolling far past the end lands at the bottom and loads five more.
        until(() -> list(R.id.newcomments).getAdapter().getItemCount() == 10);
        assertEquals("最喜歡偵探助手", field(row(7), R.id.commenttext));
        assertEquals("原來如此", field(row(9), R.id.commenttext));

        // a blank comment sends nothing and leaves the box usable
        post("  ");
        assertTrue(a.findViewById(R.id.item_edit).isEnabled());
        post("推理, 好看αbc");
        // The new comment goes in at position 0, and the heading count rises to 18.
        until(() -> list(R.id.newcomments).getAdapter().getItemCount() == 11);
        RecyclerView.ViewHolder h = bind(null, 0);
        View mine = h.itemView;
        assertEquals("推理, 好看αbc", field(mine, R.id.commenttext));
        assertEquals("reader01", field(mine, R.id.commentusername));
        assertEquals(a.getString(R.string.newcomment) + " (18)", ((TextView) a.findViewById(R.id.newcommentxt)).getText().toString());

        // a like is kept here and sent to the server a moment later
        View other = row(1);
        other.findViewById(R.id.commentlike).performClick();
        // Comment 20 is the one at row 1.
        assertEquals(",20,", db.getLikes(a, "104"));
        until(() -> wx.geturl(wx.baseUrl + "/comment/104.html").contains(",20,1004,阿華,追到最新了,2026-12-10 17:00:00,1,"));

        assertEquals(View.VISIBLE, mine.findViewById(R.id.commentdel).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.commentdel).getVisibility());
        mine.findViewById(R.id.commentdel).performClick();
        // Deleting hides the row at once, before the server replies.
        assertEquals(View.GONE, mine.getVisibility());
        // the same view, bound to another's comment, shows it with no delete; the deleted one stays hidden
        bind(h, 1);
        assertEquals(View.VISIBLE, mine.getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.commentdel).getVisibility());
        // Position 0 stays hidden when bound to a new view, so the hiding follows the comment, not
        // the view.
        assertEquals(View.GONE, row(0).getVisibility());
        // The server drops the comment too.
        until(() -> !wx.geturl(wx.baseUrl + "/comment/104.html").contains("推理"));
    }

    @Test
    public void theListGrowsWithALaterPage() {
        openComments("105");
        Scroll comments = (Scroll) a.findViewById(R.id.comment_scrollview);
        RecyclerView rv = list(R.id.newcomments);
        drawUntil(a, () -> comments.getChildAt(0).getHeight() > comments.getHeight());
        comments.scrollTo(0, 100000);
        // After the scroll, item 105's list holds seven rows.
        until(() -> rv.getAdapter().getItemCount() == 7);
        // the last row, 1樓, is laid out inside the list and shows at the bottom of the page
        drawUntil(a, () -> rv.findViewHolderForAdapterPosition(6) != null);
        // The scroll is repeated after layout, since the list has grown taller.
        comments.scrollTo(0, 100000);
        View last = rv.findViewHolderForAdapterPosition(6).itemView;
        assertEquals("1樓", field(last, R.id.commentlv));
        assertTrue(last.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    @Test
    public void adminBlocksAUserWhosePostIsThenRefused() {
        login("manager01", "manager01pw");
        openComments("101");
        View row = row(1);
        assertEquals("阿華", field(row, R.id.commentusername));
        // An administrator sees the delete and block controls on another user's row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.commentdels).getVisibility());
        row.findViewById(R.id.commentblock).performClick();
        // Blocking removes that user's comments from the item's page.
        until(() -> !wx.geturl(wx.baseUrl + "/comment/101.html").contains("阿華"));
        // the administrator's password went in the request body, never in a URL
        assertFalse(server.requests().stream().anyMatch(u -> u.contains("pw=")));

        login("阿華", "ahua000001");
        // The reset ensures the dialog awaited below can only come from this post.
        ShadowAlertDialog.reset();
        openComments("101");
        post("還能留言嗎");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.error), shadowOf(d).getTitle().toString());
        // The refusal text comes from the server as sent.
        assertEquals("您已被禁止留言", shadowOf(d).getMessage().toString());
    }

    @Test
    public void loggedOutTheCommentBoxOpensTheLogin() {
        openComments("104");
        // Focusing the box while logged out is enough to start LoginRegActivity.
        a.findViewById(R.id.item_edit).requestFocus();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginRegActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void bannerOfTheChosenKind() {
        // The last field, adfirst, picks which banner kind is built.
        String admob = "admob=pub-0000/1001/1002/1003;adfirst=";
        openComments("104");
        // The setting is saved after a first open and takes effect when the screen is built again.
        wx.saveSetting(a, "ADS", admob + "admob");
        openComments("104");
        LinearLayout ad = (LinearLayout) a.findViewById(R.id.item_ad);
        assertTrue(ad.getChildAt(0) instanceof com.google.android.gms.ads.AdView);

        wx.saveSetting(a, "ADS", admob + "facebook");
        openComments("104");
        ad = (LinearLayout) a.findViewById(R.id.item_ad);
        assertTrue(ad.getChildAt(0) instanceof com.facebook.ads.AdView);
    }
}
