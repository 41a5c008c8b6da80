/*
 * Tests loading an item's caption files into CaptionCache and parsing them into timed cues with
 * CaptionManager. A local HttpServer serves the WebVTT text for every path except /missing, which
 * gets a 404. The latch holds each response until load has returned from loadCaptions. setUp
 * clears the cache because CaptionCache is a shared singleton, and tearDown stops the server. The
 * cue test sends media time events through the shared PlaybackManager and removes the manager's
 * listener afterwards.
 */
package com.longtailvideo.jwplayer.media.source.captions;

import android.content.Context;
import android.os.Looper;

import com.longtailvideo.jwplayer.PlayerTestBase;
import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.media.source.JWMediaSource;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Caption files of an item: cached by CaptionCache, parsed into cues by CaptionManager. */
@RunWith(RobolectricTestRunner.class)
public class CaptionsTest {
    /**
     * The SRT carries a byte order mark, CRLF line ends, an italic tag, a {\an8} override and an
     * &amp; entity. The expected cues "Hello\nworld" and "Tom & Jerry" show all of these stripped
     * or decoded.
     */
    static final String SRT = "\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\n<i>Hello</i>\r\nworld\r\n\r\n"
            + "2\r\n00:00:04,000 --> 00:00:05,000\r\n{\\an8}Tom &amp; Jerry\r\n";
    /**
     * The WebVTT has text after its header, a NOTE block, a cue identifier, cue settings, a voice
     * tag and mm:ss.ttt times. Its cues are listed out of time order.
     */
    static final String VTT = "WEBVTT - demo\n\nNOTE a comment\n\nintro\n00:03.000 --> 00:06.000 align:start\n"
            + "<v Bob>Hi</v>\n\n00:00.500 --> 00:01.500\nFirst\n";
    HttpServer server;
    Context ctx;
    CaptionCache cache;
    /**
     * The latch has a count of 1, so only the first load makes the server wait; later requests are
     * answered at once.
     */
    final CountDownLatch loading = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                loading.await(5, TimeUnit.SECONDS); // answer once loadCaptions has returned
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = VTT.getBytes("UTF-8");
            // Every path except /missing gets the WebVTT body.
            boolean found = !ex.getRequestURI().getPath().equals("/missing");
            ex.sendResponseHeaders(found ? 200 : 404, found ? 0 : -1); // 0: chunked, no Content-Length
            if (found) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        ctx = RuntimeEnvironment.getApplication();
        cache = CaptionCache.getInstance();
        cache.setContext(ctx);
        cache.clearCache();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    File file(String dir, String text) throws Exception {
        // Each file goes in its own subdirectory, so several files named en.srt can coexist.
        File f = new File(ctx.getCacheDir(), dir + "/en.srt");
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The loop stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    byte[] cached(Subtitle s) throws Exception {
        String path = cache.getCachedPath(s);
        // A cached copy must lie under the files directory's captions path; the path is shown in
        // the message if it does not.
        assertTrue(path, path.startsWith(ctx.getFilesDir() + CaptionCache.CAPTIONS_PATH + "/"));
        return bytes(new FileInputStream(path));
    }

    /** Loads the item's captions and returns what the loading view was told, once it was hidden. */
    List<String> load(JWMediaSource src) throws Exception {
        final List<String> seen = new ArrayList<>();
        cache.loadCaptions(src, new CaptionView() {
            public void onShow() {
                seen.add("show");
            }

            public void onHide() {
                // The call records whether onHide ran on the main looper, so a callback from a
                // worker thread fails the expected list.
                seen.add(Looper.myLooper() == Looper.getMainLooper() ? "hide" : "hide off the main thread");
            }

            public void onText(String text) {
            }
        });
        // The server is released only once loadCaptions has returned.
        loading.countDown();
        // The method waits until both show and hide have been seen.
        PlayerTestBase.waitFor(() -> seen.size() >= 2);
        return seen;
    }

    @Test
    public void loadCaptionsCopiesEachSourceIntoTheCache() throws Exception {
        // The sources are a served URL, a 404, an asset, a raw resource and two local files; the
        // third argument is 2 for the URLs and 1 for the rest.
        Subtitle url = new Subtitle("en", url("/en"), 2), missing = new Subtitle("de", url("/missing"), 2),
                asset = new Subtitle("fr", "fonts/OpenSans-Regular.ttf", 1),
                raw = new Subtitle("es", R.drawable.controlbar_cc_on, 1),
                a = new Subtitle("it", file("a", SRT).getPath(), 1), b = new Subtitle("nl", file("b", "B").getPath(), 1);
        SingleSource src = new SingleSource("http://127.0.0.1/v.mp4");
        // A subtitle with only a language and no source is added as well and must not break the
        // load.
        for (Subtitle s : Arrays.asList(url, missing, asset, raw, a, b, new Subtitle("ja"))) src.addSubtitle(s);
        assertEquals(Arrays.asList("show", "hide"), load(src));
        assertEquals(CaptionCache.STATE_LOADED, cache.getState());
        // The served file is cached with the exact WebVTT text.
        assertEquals(VTT, new String(cached(url), "UTF-8"));
        // A source that answered 404 gets no cached path.
        assertNull(cache.getCachedPath(missing));
        assertArrayEquals(bytes(ctx.getAssets().open("fonts/OpenSans-Regular.ttf")), cached(asset));
        assertArrayEquals(bytes(ctx.getResources().openRawResource(R.drawable.controlbar_cc_on)), cached(raw));
        assertEquals(SRT, new String(cached(a), "UTF-8"));
        assertEquals("B", new String(cached(b), "UTF-8"));
        // an item without captions
        assertEquals(Arrays.asList("show", "hide"), load(new SingleSource("http://127.0.0.1/v.mp4")));
        assertEquals(CaptionCache.STATE_LOADED, cache.getState());
    }

    @Test
    public void captionManagerParsesSrtAndWebVttIntoTimedCues() throws Exception {
        Subtitle srt = new Subtitle("en", file("a", SRT).getPath(), 1), vtt = new Subtitle("de", url("/de"), 2);
        SingleSource src = new SingleSource("http://127.0.0.1/v.mp4");
        // "Help.html" is added first, yet the manager below lists only the SRT and WebVTT tracks.
        for (Subtitle s : Arrays.asList(new Subtitle("fr", "Help.html", 1), srt, vtt)) src.addSubtitle(s);
        load(src);
        PlaybackManager pm = PlaybackManager.getInstance();
        CaptionManager manager = new CaptionManager(src, pm);
        final List<String> cues = new ArrayList<>();
        manager.setListener(new CaptionListener() {
            public void onTracksChanged() {
                cues.add("tracks");
            }

            public void onCueChanged(String cue) {
                cues.add(cue);
            }
        });
        try {
            manager.reload();
            assertEquals(Arrays.asList(srt, vtt), manager.getSubtitles());
            manager.selectTrack(0);
            // With the SRT track, 0 ms has no cue and no event, 1000 shows "Hello\nworld", and
            // 2499 is unchanged with no event. At 2500 the cue has ended and gives "", and 4200
            // gives "Tom & Jerry".
            for (int ms : new int[]{0, 1000, 2499, 2500, 4200}) time(pm, ms);
            manager.selectTrack(1);
            // With the WebVTT track, 600 gives "First" and 1500 gives "", since a cue's end is
            // exclusive. 3000 gives "Hi" without the voice tag, and 6000 gives "".
            for (int ms : new int[]{600, 1500, 3000, 6000}) time(pm, ms);
            assertEquals(Arrays.asList("tracks", "Hello\nworld", "", "Tom & Jerry", "First", "", "Hi", ""), cues);
        } finally {
            // The manager is removed from the shared PlaybackManager so later tests get no cue
            // callbacks from it.
            pm.removeEventListener("jwplayerMediaTime", manager);
        }
    }

    static void time(PlaybackManager pm, int ms) {
        // A media time event at the given position is dispatched through the PlaybackManager,
        // which the caption manager listens to.
        MediaEvent e = new MediaEvent("jwplayerMediaTime");
        e.setPosition(ms);
        pm.dispatchEvent(e);
    }
}
