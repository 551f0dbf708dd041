/*
 * Base class of the app's Robolectric tests. Before each test it sets touch mode, moves the
 * emulated clock to local noon and starts a ComicServer on the data files, and after each test it
 * stops that server. The helpers run the paused main looper in 50 ms steps of emulated time, while
 * the app's threads and the server run in real time. They poll a condition until it holds or 15
 * real seconds pass.
 */
package com.Calnelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.format.Time;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import server.ComicServer;

/** Runs each test against a fresh replacement server, reached through the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * ComicServer.answer synchronizes on this object, so a subclass holding its monitor stalls
     * every reply.
     */
    protected ComicServer server;

    @Before
    public void startServer() throws Exception {
        // a phone is used by touch: no view takes the focus by itself
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // DownloadService's Time reads Robolectric's clock, which starts at the epoch: move it to
        // noon in this time zone, outside the download window, whatever the zone and the hour
        Time now = new Time();
        now.setToNow();
        // floorMod keeps the advance between 0 and 23 hours: at hour 15 it moves 21 hours, to noon
        // the next day, and at hour 0 it moves 12.
        ShadowSystemClock.advanceBy(Duration.ofHours(Math.floorMod(12 - now.hour, 24)));
        server = ComicServer.start(new File("stubs/server/data"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Like until, drawing the activity's window each time, so that its scrollers and drawers move. */
    public static void drawUntil(Activity a, BooleanSupplier done) {
        // The bitmap is tiny because only the drawing pass matters, not its pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        until(() -> {
            a.getWindow().getDecorView().draw(canvas);
            return done.getAsBoolean();
        });
    }

    /** Logs in on the server and keeps the user record the way the login screen does. */
    public static void login(String name, String password) {
        String user;
        try {
            // The name is URL-encoded as UTF-8, which the server's Query decodes by default. The
            // password goes in the POST body, which the server reads as part of the query.
            user = wx.geturl(wx.baseUrl + "/user/applogin.aspx?id=" + URLEncoder.encode(name, "UTF-8"), "Big5", "pw=" + password);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        wx.saveSetting(RuntimeEnvironment.getApplication(), "User", user);
    }

    /** Lets the app's threads and messages run for the given time. */
    public static void idle(int ms) {
        long end = System.currentTimeMillis() + ms;
        // This is built on until, so a wait over 15000 ms fails with the timeout instead of
        // returning.
        until(() -> System.currentTimeMillis() > end);
    }

    /** Lets the app's threads, timers and main-thread messages run until the condition holds. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round advances the looper's clock by 50 ms and runs the messages due, then
            // sleeps 20 real ms so background threads and the server can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
