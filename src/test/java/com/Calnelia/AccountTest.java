/*
 * Drives LoginRegActivity through its login and register forms, then compares wx's getters with
 * the account and scans the request URLs the server recorded. The login test tries an empty form,
 * then a wrong password, then the right one. The register test checks the validation done while
 * typing before a registration succeeds.
 */
package com.Calnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Login and register, on the replacement server. */
public class AccountTest extends ServerTest {
    /**
     * This is the activity under test; each test builds its own, and the helpers read from it.
     */
    LoginRegActivity a;

    void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loginKeepsTheUserRecordAndWrongPasswordShowsTheServersWord() {
        a = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
        a.findViewById(R.id.loginbt).performClick();
        // An empty form is refused locally with the app's own string, before any request.
        assertEquals(a.getString(R.string.erroridorpassword), text(R.id.logintv));

        type(R.id.loginuseret, "reader01");
        type(R.id.loginpasswordet, "wrong-pw");
        a.findViewById(R.id.loginbt).performClick();
        // The button being enabled again marks the end of the request. The text shown then is the
        // server's message as sent, not a resource string.
        until(() -> a.findViewById(R.id.loginbt).isEnabled());
        assertEquals("帳號或密碼錯誤", text(R.id.logintv));
        assertFalse(wx.checkLogin(a));

        type(R.id.loginpasswordet, "reader01pw");
        a.findViewById(R.id.loginbt).performClick();
        // Finishing the activity is the sign of a successful login.
        until(a::isFinishing);
        assertEquals("1002", wx.getUserID(a));
        assertEquals("reader01", wx.getUsername(a));
        assertEquals("reader01pw", wx.getUserPassword(a));
        assertEquals(0, wx.getAdmin(a));
        assertEquals(0, (int) wx.isVip(a));
        assertEquals("1", wx.getSetting(a, "LoadBookmark"));
        // the passwords went in the request bodies, never in a URL
        assertFalse(server.requests().stream().anyMatch(u -> u.contains("pw=")));
    }

    @Test
    public void registerChecksTheNameAndPasswordsWhileTyping() {
        a = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
        ImageView nameMark = (ImageView) a.findViewById(R.id.reguserimg);
        type(R.id.reguseret, "abc");
        // A three-character name is rejected at once, with no request.
        assertEquals(a.getString(R.string.errorid), text(R.id.regtv));
        assertEquals(R.drawable.no, shadowOf(nameMark.getDrawable()).getCreatedFromResId());
        type(R.id.reguseret, "reader01");
        // A taken name is reported after a request, so the test waits for the text instead of
        // asserting at once.
        until(() -> a.getString(R.string.idexist).equals(text(R.id.regtv)));
        // passwords typed after the check clear its word; the server's refusal then shows as it reads
        type(R.id.regpasswordet, "secret99");
        type(R.id.regrepasswordet, "secret99");
        a.findViewById(R.id.regbt).performClick();
        until(() -> a.findViewById(R.id.regbt).isEnabled());
        assertEquals("此帳號已被使用", text(R.id.regtv));
        type(R.id.reguseret, "newreader");
        until(() -> shadowOf(nameMark.getDrawable()).getCreatedFromResId() == R.drawable.yes);

        type(R.id.regpasswordet, "secret99");
        type(R.id.regrepasswordet, "secret98");
        assertEquals(a.getString(R.string.errorrepassword), text(R.id.regtv));
        a.findViewById(R.id.regbt).performClick();
        // With mismatched passwords the click sends nothing, so the button stays enabled.
        assertTrue(a.findViewById(R.id.regbt).isEnabled());
        type(R.id.regrepasswordet, "secret99");
        assertEquals("", text(R.id.regtv));
        a.findViewById(R.id.regbt).performClick();
        until(a::isFinishing);
        assertEquals("newreader", wx.getUsername(a));
        assertFalse(server.requests().stream().anyMatch(u -> u.contains("pw=")));
        // The new account is confirmed by a direct login whose reply starts with |1|. This URL
        // carries pw= itself, so it comes after the request list was checked.
        assertTrue(wx.geturl(wx.baseUrl + "/user/applogin.aspx?id=newreader&pw=secret99").startsWith("|1|"));
    }
}
