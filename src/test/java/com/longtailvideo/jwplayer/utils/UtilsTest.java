/*
 * Unit tests for network and URL helpers and for RepeatingTask. The error-ping test installs a
 * default uncaught-exception handler to catch failures on background threads, then polls the local
 * server for the one request expected. The task tests use a Task subclass that timestamps each run
 * and can throw on a chosen run, and they stop it from a helper thread so that a hang fails the
 * test instead of blocking it.
 */
package com.longtailvideo.jwplayer.utils;

import com.longtailvideo.jwplayer.MediaServer;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilsTest {

    @Test
    public void sha256OfKnownVectors() {
        // The digest comes back as 64 lowercase hex characters.
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", NetworkUtils.sha256(""));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", NetworkUtils.sha256("abc"));
    }

    @Test
    public void errorPingFillsTheCodeAndSwallowsABadUrl() throws Exception {
        MediaServer server = new MediaServer();
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on the fetch threads, which an assertion in this thread would
        // not see.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            String url = server.put("/err", "ok");
            // The "|" left in the query makes the URL invalid; the ping must be dropped without
            // any thread throwing.
            NetworkUtils.fetchUrlWithErrorCode("t", url + "?a=|bad[ERRORCODE]", 401);
            // [ERRORCODE] is replaced by the code passed in, giving code=403.
            NetworkUtils.fetchUrlWithErrorCode("t", url + "?code=[ERRORCODE]&x=1", 403);
            // Fetches run asynchronously, so this polls for up to 10 s until a request arrives.
            for (long end = System.currentTimeMillis() + 10000; server.requests.isEmpty() && System.currentTimeMillis() < end; )
                Thread.sleep(5);
            // Only the valid ping reaches the server.
            assertEquals(Arrays.asList("/err?code=403&x=1"), server.requests);
            assertTrue(uncaught.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
            server.stop();
        }
    }

    @Test
    public void parentAndResolvedUrls() {
        String parent = UrlUtils.getParentUrl("http://h.example/a/b/c.m3u8?x=1");
        // The parent drops the last path segment and the query.
        assertEquals("http://h.example/a/b", parent);
        assertEquals("http://h.example/a/b/seg1.ts", UrlUtils.resolveUrl(parent, "seg1.ts"));
        // A path starting with / resolves against the host, and a full URL is kept as it is.
        assertEquals("http://h.example/x/y.ts", UrlUtils.resolveUrl(parent, "/x/y.ts"));
        assertEquals("https://c.example/z.ts", UrlUtils.resolveUrl(parent, "https://c.example/z.ts"));
        // A bare host gets a trailing slash.
        assertEquals("http://h.example/", UrlUtils.getParentUrl("http://h.example"));
    }

    /** Records when doWork runs; throws on the call numbered by failAt. */
    static class Task extends RepeatingTask {
        final List<Long> runs = new CopyOnWriteArrayList<>();
        final int failAt;
        volatile Thread worker;

        Task(int failAt) {
            // Runs every 20 ms; repeatsAtItsPeriodAndStops checks gaps against this value.
            super(20);
            this.failAt = failAt;
        }

        @Override
        protected void doWork() {
            // Remembered so stopWithin can join the thread that ran the work.
            worker = Thread.currentThread();
            runs.add(System.nanoTime());
            // The count is at least 1 after the add, so failAt 0 never throws.
            if (runs.size() == failAt) throw new IllegalStateException("work failed");
        }
    }

    private static void waitRuns(Task t, int n) throws InterruptedException {
        // Polls for up to 5 s, then fails if fewer than n runs were recorded.
        for (long end = System.currentTimeMillis() + 5000; t.runs.size() < n && System.currentTimeMillis() < end; )
            Thread.sleep(5);
        assertTrue(t.runs.size() >= n);
    }

    /** stop() on its own thread: a hang fails the test instead of blocking it. */
    private static void stopWithin(Task t) throws InterruptedException {
        Thread stopper = new Thread(t::stop);
        stopper.start();
        stopper.join(2000);
        assertFalse("stop() hangs", stopper.isAlive());
        // Checks that stop also ended the thread that ran doWork.
        t.worker.join(1000);
        assertFalse(t.worker.isAlive());
    }

    @Test
    public void repeatsAtItsPeriodAndStops() throws Exception {
        Task t = new Task(0);
        t.start();
        waitRuns(t, 3);
        stopWithin(t);
        int runs = t.runs.size();
        for (int i = 1; i < runs; i++)
            assertTrue(t.runs.get(i) - t.runs.get(i - 1) >= TimeUnit.MILLISECONDS.toNanos(20));
        // 40 ms is two periods, long enough for a run to show up had the task kept going.
        Thread.sleep(40);
        assertEquals(runs, t.runs.size());
    }

    @Test
    public void stopsAndRestartsAfterItsWorkThrew() throws Exception {
        Task t = new Task(1);
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Silences the exception thrown by the first run.
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> { });
        try {
            t.start();
            waitRuns(t, 1);
            // Waits for the worker to end after its work threw.
            t.worker.join(1000);
            // stop must still return when the worker has already died.
            stopWithin(t);
            // A restart must run work again; the run numbered 2 does not throw since failAt is 1.
            t.start();
            waitRuns(t, 2);
            stopWithin(t);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
