/*
 * Checks the rows of the settings tab: the Wi-Fi and cache switches and the settings they write,
 * and a queued chapter downloading once Wi-Fi is not required. It also checks the account row
 * showing the stored user, clearing the cache after the confirm dialog, and which screen or
 * browser intent each other row starts. The helpers row and click read lists of the activity in a,
 * so a is set first.
 */
package com.Calnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings tab. */
public class SettingsTest extends ServerTest {
    MainFragmentActivity a;

    /**
     * Builds the row with no view to reuse, so each call returns a fresh view bound to the
     * adapter's current data.
     */
    View row(int list, int position) {
        ListView l = (ListView) a.findViewById(list);
        return l.getAdapter().getView(position, null, l);
    }

    void click(int list, int position) {
        ListView l = (ListView) a.findViewById(list);
        l.performItemClick(row(list, position), position, 0);
    }

    @Test
    public void switchesClearCacheUserAndScreens() throws Exception {
        a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        ((RadioButton) a.findViewById(R.id.tab4)).setChecked(true);
        // The settings lists exist only after the fourth tab has been inflated.
        until(() -> a.findViewById(R.id.set2) != null);

        // "set_" rows start on and "set-" rows start off
        Switch wifi = (Switch) row(R.id.set2, 0).findViewById(R.id.setswitch);
        Switch cache = (Switch) row(R.id.set2, 1).findViewById(R.id.setswitch);
        assertTrue(wifi.isChecked());
        assertFalse(cache.isChecked());
        // Toggling is expected to write the settings at once, as the strings "0" and "1".
        wifi.setChecked(false);
        cache.setChecked(true);
        assertEquals("0", wx.getSetting(a, "wifi"));
        assertEquals("1", wx.getSetting(a, "cache"));
        // with Wi-Fi no longer required, a chapter downloads on the mobile network
        db.addQueue(a, "106", "星際機甲", "1", "1 1 3 7 4nywfzbx76b2xuehqgfstcmti5s3j9wftdm5etbf");
        Robolectric.buildService(DownloadService.class).create().get()
                .startDownload("106", "星際機甲", "1", "1 1 3 7 4nywfzbx76b2xuehqgfstcmti5s3j9wftdm5etbf");
        assertEquals(3, db.getDownloadStatus(a, "106", "1"));

        assertEquals(a.getString(R.string.loginreg), ((TextView) row(R.id.set1, 0).findViewById(R.id.setname)).getText().toString());
        login("reader01", "reader01pw");
        // The row is built again after login writes the User setting, so it shows the stored name.
        assertEquals("reader01", ((TextView) row(R.id.set1, 0).findViewById(R.id.setname)).getText().toString());

        // back on the tab, clear cache shows what is used, then empties it after the confirm
        ((RadioButton) a.findViewById(R.id.tab1)).setChecked(true);
        ((RadioButton) a.findViewById(R.id.tab4)).setChecked(true);
        until(() -> a.findViewById(R.id.set2) != null);
        String used = ((TextView) row(R.id.set2, 2).findViewById(R.id.settext)).getText().toString();
        assertTrue(used.startsWith(a.getString(R.string.use)) && !used.endsWith(" 0KB"));
        click(R.id.set2, 2);
        // button1 is the dialog's positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        until(() -> (a.getString(R.string.use) + "0KB").equals(((TextView) row(R.id.set2, 2).findViewById(R.id.settext)).getText().toString()));
        // This is the page the download above saved.
        assertFalse(new File(a.getCacheDir(), "comics/106/1/001.jpg").exists());

        Class<?>[] screens = {LoginRegActivity.class, ChatActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Rows 1 and 2 of the account list open the login and chat screens.
            click(R.id.set1, i + 1);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // Row 0 of this list starts a version check, so clicking starts at row 1.
        click(R.id.set3, 1);
        assertEquals(CommentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(R.id.set3, 2);
        assertEquals(MessageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(R.id.set3, 3);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.examplesite.example", web.getDataString());
    }
}
