/*
 * Tests ChatActivity's loading, sending, footer pull, header pull for older pages and clearing. It
 * then covers the CommentActivity and MessageActivity feedback forms, including a resend after the
 * server restarts. The helpers read list rows by asking the adapter for fresh views, and drag
 * replays a vertical gesture through dispatchTouchEvent.
 */
package com.Calnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ComicServer;

/** Chat with the administrator, and the two feedback screens, on the replacement server. */
public class ChatAndFeedbackTest extends ServerTest {
    /**
     * Builds a new view for the position, so rows off screen can be read too.
     */
    static String row(ListView list, int position, int id) {
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int rows(ListView list) {
        // Counts only the wrapped rows, leaving out header and footer views.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void chatLoadsSendsClearsAndReloads() {
        login("reader01", "reader01pw");
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.chat_list);
        // The thread starts with two messages: position 0 from the user and 1 from the
        // administrator.
        until(() -> rows(list) == 2);
        assertEquals("下載功能需要VIP會員，可以在設定中查看", row(list, 1, R.id.chat_text));
        assertTrue(row(list, 1, R.id.chat_user).startsWith(a.getString(R.string.admin)));
        assertTrue(row(list, 0, R.id.chat_user).startsWith(a.getString(R.string.me)));

        EditText edit = (EditText) a.findViewById(R.id.chat_edit);
        edit.setText("謝謝");
        // Sending is triggered by the keyboard's send action.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        until(() -> rows(list) == 3);
        assertEquals("謝謝", row(list, 2, R.id.chat_text));

        // the thread comes back from the server when reloaded
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.chat_list);
        until(() -> rows(list2) == 3 && "謝謝".equals(row(list2, 2, R.id.chat_text)));
        // pulling the footer up reloads the thread
        String chat = wx.baseUrl + "/user/chat.aspx?app=x&userid=1002&imei=1";
        // This message is added straight on the server, so list2 does not see it until it reloads.
        wx.geturl(chat + "&submit=1&text=%A4%40");
        list2.setSelection(list2.getCount() - 1);
        until(() -> list2.getLastVisiblePosition() == list2.getCount() - 1);
        // Going from y 170 to 10 is an upward drag at the end of the list, which pulls the footer.
        drag(list2, 170, 10);
        until(() -> rows(list2) == 4);

        // a long thread comes a page at a time: pulling its top down puts the older messages in front
        for (int i = 0; i < 20; i++) wx.geturl(chat + "&submit=1&text=" + i);
        ChatActivity third = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView list3 = (ListView) third.findViewById(R.id.chat_list);
        until(() -> rows(list3) == 20);
        list3.setSelection(0);
        until(() -> list3.getFirstVisiblePosition() == 0 && list3.getChildCount() > 0);
        // A downward pull on the refresh view from y 10 to 400, at the top, brings in the earlier
        // 4.
        drag(third.findViewById(R.id.chat_refreshview), 10, 400);
        until(() -> rows(list3) == 24);
        assertEquals("請問下載要怎麼用？", row(list3, 0, R.id.chat_text));
        assertEquals("19", row(list3, 23, R.id.chat_text));

        // a tap in the box between a clear and its reply leaves the screen standing
        ((android.view.ViewGroup) third.getSupportActionBar().getCustomView()).getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        // Posting runs the tap on the main looper after the clear is confirmed but before its
        // reply arrives.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> third.findViewById(R.id.chat_edit).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        until(() -> rows(list3) == 1);
        assertEquals("有任何問題請留言給管理員", row(list3, 0, R.id.chat_text));
        // An empty reply from the chat URL shows the server holds no messages after the clear.
        assertEquals("", wx.geturl(chat));
    }

    static void drag(View v, int from, int to) {
        // All events share one time, and the 10 moves step evenly. For example, 170 to 10 goes
        // 154, 138 and so on down to 10.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, from + (to - from) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, to, 0));
    }

    void feedback(android.app.Activity a) {
        EditText box = (EditText) a.findViewById(R.id.commenttext);
        // The box starts with a text that a click clears.
        assertEquals(a.getString(R.string.commenttext), box.getText().toString());
        box.performClick();
        assertEquals("", box.getText().toString());
        box.setText("希望增加夜間模式");
        a.findViewById(R.id.commentbt).performClick();
        until(() -> a.getString(R.string.commentok).equals(ShadowToast.getTextOfLatestToast()));
        // A second send from the same screen is refused locally with the commented toast.
        a.findViewById(R.id.commentbt).performClick();
        assertEquals(a.getString(R.string.commented), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bothFeedbackScreensSendTheirText() throws Exception {
        login("小明", "xiaoming01");
        feedback(Robolectric.buildActivity(CommentActivity.class).setup().get());
        ShadowToast.reset();
        feedback(Robolectric.buildActivity(MessageActivity.class).setup().get());
        // There is one entry per screen. The second starts with user id 1003 and has " - Android"
        // appended to the text.
        assertEquals(2, server.feedback().size());
        assertTrue(server.feedback().get(1).startsWith("1003|") && server.feedback().get(1).contains("希望增加夜間模式 - Android"));

        // With the server stopped, the send ends with commentfail.
        server.stop();
        MessageActivity m = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ((EditText) m.findViewById(R.id.commenttext)).setText("伺服器不在");
        m.findViewById(R.id.commentbt).performClick();
        until(() -> m.getString(R.string.commentfail).equals(ShadowToast.getTextOfLatestToast()));
        // once the server is back, the same text is sent again
        server = ComicServer.start(new java.io.File("stubs/server/data"));
        m.findViewById(R.id.commentbt).performClick();
        until(() -> m.getString(R.string.commentok).equals(ShadowToast.getTextOfLatestToast()));
    }
}
