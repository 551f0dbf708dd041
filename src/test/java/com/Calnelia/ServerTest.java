package com.Calnelia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ComicServer;

/** Runs each test against a fresh replacement server, reached through the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected ComicServer server;

    @Before
    public void startServer() throws Exception {
        server = ComicServer.start(new File("stubs/server/data"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the app's threads, timers and main-thread messages run until the condition holds. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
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
