package com.torsarel.subject;

import android.os.Looper;

import com.torsarel.stubserver.StudyHubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server replacement in stubs/ once and points the app's server setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected static StudyHubServer server;
    protected MainApplication app;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null)
            server = StudyHubServer.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        setServer(server.baseUrl());
    }

    protected void setServer(String address) {
        app.getSharedPreferences(MainApplication.PREF_NAME, 0).edit().putString("server_addr", address).commit();
    }

    /**
     * Runs the main looper, moving the clock on, until the condition holds: HttpHelper and Picasso
     * answer from their own threads, Picasso after a delay.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
