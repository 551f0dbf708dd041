/*
 * Exercises the app's version check against the version that ComicServer.setVersion publishes. The
 * same version shows no dialog, and the settings row then reports none. A newer version is offered
 * at start, downloaded and handed to the package installer, then downloaded again on demand. A
 * skipped version stays silent until a newer one appears. The version is set before each activity
 * starts, since the check runs while it starts.
 */
package com.Calnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The version check: automatic from the list tab, on demand from the settings' version row. */
public class VersionCheckTest extends ServerTest {
    /**
     * Reads the title the shadow recorded for the dialog.
     */
    static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    @Test
    public void sameVersionShowsNothingAndTheSettingsRowSaysThereIsNone() {
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The test expects ADS to be filled from the start-up replies. Waiting for it gives the
        // check time to answer before the test asserts that no dialog appeared.
        until(() -> !wx.getSetting(a, "ADS").isEmpty());
        assertEquals("admob=pub-0000/1001/1002/1003;adfirst=admob", wx.getSetting(a, "ADS"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((RadioButton) a.findViewById(R.id.tab4)).setChecked(true);
        until(() -> a.findViewById(R.id.set3) != null);
        ListView rows = (ListView) a.findViewById(R.id.set3);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.version_none), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        // Published before the activity starts, so the start-up check sees version 1.1 with type
        // 1.
        server.setVersion("1.1", 1);
        // External storage is marked as mounted so the app has somewhere to save the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.version_new) + "1.1", title(d));
        // a version that may be skipped is offered once
        assertEquals("1.1", wx.getSetting(a, "SkipVersion"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> {
            // peek leaves the intent queued, so getNextStartedActivity below takes the same one.
            Intent i = shadowOf(a).peekNextStartedActivity();
            return i != null && Intent.ACTION_VIEW.equals(i.getAction());
        });
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The server's apk reply is a small zip archive, so the saved file is non-empty.
        assertTrue(apk.getName().startsWith("comic") && apk.length() > 0);

        // asked again from the settings' version row, it downloads once more
        ((RadioButton) a.findViewById(R.id.tab4)).setChecked(true);
        until(() -> a.findViewById(R.id.set3) != null);
        ListView rows = (ListView) a.findViewById(R.id.set3);
        // Drops the start-up dialog, so the wait below finds only the dialog this click opens.
        ShadowAlertDialog.reset();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The second download must be saved under a different file than the first.
        assertNotEquals(apk, new File(shadowOf(a).getNextStartedActivity().getData().getPath()));
    }

    @Test
    public void skippedVersionIsNotOfferedAgainButANewerOneIs() {
        server.setVersion("1.1", 1);
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // The version is marked as skipped before start, as an earlier offer would have left it.
        wx.saveSetting(c, "SkipVersion", "1.1");
        Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        until(() -> !wx.getSetting(c, "ADS").isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // These asserts fix how dotted versions become numbers: 1.1 counts as 1.1.0, giving 110,
        // and 1.2.3 gives 123.
        assertEquals(110, wx.versionInt("1.1"));
        assertEquals(123, wx.versionInt("1.2.3"));

        // A version newer than the skipped one must still be offered.
        server.setVersion("1.2", 1);
        Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }
}
