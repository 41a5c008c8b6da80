package com.longtailvideo.jwplayer;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;

import com.longtailvideo.jwplayer.controller.PlaybackController;
import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.media.AndroidVideoPlayer;
import com.longtailvideo.jwplayer.media.HlsProxyPlayer;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.media.source.JWMediaSource;
import com.longtailvideo.jwplayer.media.source.MultipleQualityMediaSource;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.longtailvideo.jwplayer.media.streaming.StreamingServer;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.torsarel.subject.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A JWPlayerView built as the app builds it (activity_videoplay) on fresh library singletons, its model and
 * controller, a local media server, the model's events recorded, and helpers for media, clock and exit.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    protected Activity activity;
    protected JWPlayerView view;
    protected PlaybackManager model;
    protected PlaybackController controller;
    protected MediaServer server;
    private final List<Event> events = new ArrayList<>();

    @Before
    public void buildPlayer() throws Exception {
        for (String s : new String[] {"model.PlaybackManager.instance", "media.AdManager.instance",
                "media.source.captions.CaptionCache.INSTANCE", "tracking.TrackingSession.instance",
                "utils.license.LicenseManager.instance"}) {
            Field f = field(Class.forName("com.longtailvideo.jwplayer." + s.substring(0, s.lastIndexOf('.'))),
                    s.substring(s.lastIndexOf('.') + 1));
            f.set(null, null);
        }
        server = new MediaServer();
        System.setProperty("jwplayer.tracking.base", server.url("/tracking/"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_videoplay);
        view = (JWPlayerView) activity.findViewById(R.id.jwplayer);
        model = PlaybackManager.getInstance();
        controller = Dimens.getPlayerView(view).getController();
        model.addEventListener(new EventListener<Event>() {
            public void onEvent(Event e) {
                synchronized (events) { events.add(e); }
            }
        });
    }

    @After
    public void releasePlayers() throws Exception {
        Method m = PlaybackManager.class.getDeclaredMethod("releasePlayers");
        m.setAccessible(true);
        m.invoke(model);
        server.stop();
    }

    /** What the playlist does after the licence check: makes the items the playlist and loads item 0. */
    protected boolean loadBehindLicence(JWMediaSource... items) throws Exception {
        controller.createPlaylistFromList(Arrays.asList(items));
        field(model.getPlaylist().getClass(), "currentIndex").set(model.getPlaylist(), 0);
        return model.loadMedia(model.getPlaylist().getCurrent());
    }

    /** Serves a video of the length at the path (see media), loads it behind the licence and plays it. */
    protected void playVideo(String path, int durationMs, int preparationDelayMs) throws Exception {
        String url = server.url(path);
        media(url, durationMs, preparationDelayMs);
        assertTrue(loadBehindLicence(new SingleSource(url)));
        view.play();
    }

    /** Loads and plays one item of three qualities, /q0.mp4 to /q2.mp4 (360p, 720p the default, 1080p), of the length. */
    protected void playQualities(int durationMs) throws Exception {
        MultipleQualityMediaSource item = new MultipleQualityMediaSource();
        for (int i = 0; i < 3; i++) {
            String url = server.url("/q" + i + ".mp4");
            media(url, durationMs, 0);
            item.addMediaSource(new SingleSource(url, new String[] {"360p", "720p", "1080p"}[i], i == 1));
        }
        assertTrue(loadBehindLicence(item));
        view.play();
    }

    /** The MediaPlayer of the current (progressive) player. */
    protected MediaPlayer mediaPlayer() {
        return ((AndroidVideoPlayer) model.getCurrentPlayer()).getMediaPlayer();
    }

    /** The address of the current HLS player's loopback server, which its MediaPlayer reads. */
    protected String loopbackUrl() throws Exception {
        return ((StreamingServer) field(HlsProxyPlayer.class, "streamSource").get(model.getCurrentPlayer())).getUrl();
    }

    /** A video at the url for the MediaPlayer shadow, showing its first frame at 1 ms; schedule more on the result. */
    protected static ShadowMediaPlayer.MediaInfo media(String url, int durationMs, int preparationDelayMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, preparationDelayMs);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        infoOnce(info, 1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        return info;
    }

    /**
     * An info at the offset (ms > 0), once per MediaPlayer: the shadow reschedules its next playback event after each
     * event it handles, so one scheduled with MediaInfo.scheduleInfoAtOffset runs twice when start() is called in onPrepared.
     */
    protected static void infoOnce(ShadowMediaPlayer.MediaInfo info, int offsetMs, final int what, final int extra) {
        final Set<MediaPlayer> done = Collections.newSetFromMap(new IdentityHashMap<MediaPlayer, Boolean>());
        info.scheduleEventAtOffset(offsetMs, (mp, smp) -> {
            if (done.add(mp)) smp.invokeInfoListener(what, extra);
        });
    }

    /** Lists a video/avc decoder, so Dimens.isExoPlayerEnabled() chooses the engine family. */
    protected static void listVideoDecoder() {
        ShadowMediaCodecList.reset(); // also drops MediaCodecList's cached list
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[] {21}).build()).build());
    }

    /** The model's events of the type, in order. */
    @SuppressWarnings("unchecked")
    protected <T extends Event> List<T> events(String type) {
        List<T> list = new ArrayList<>();
        synchronized (events) {
            for (Event e : events) if (e.getType().equals(type)) list.add((T) e);
        }
        return list;
    }

    /** Waits for the model's first event of the type and returns it. */
    protected <T extends Event> T await(final String type) throws Exception {
        waitFor(() -> !events(type).isEmpty());
        return this.<T>events(type).get(0);
    }

    /** Runs the main looper with the clock moving about as fast as real time until the condition holds (10 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    protected void waitForState(PlayerState state) throws Exception {
        waitFor(() -> model.getPlayerState() == state);
    }

    /** Runs the main looper with the clock moved on by ms. */
    protected static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A task that may throw. */
    protected interface Task {
        void run() throws Exception;
    }

    /** Runs the task with System.exit trapped; true when it tried to end the process. */
    protected static boolean exits(Task task) {
        final boolean[] exited = {false};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {}
            public void checkExit(int status) {
                exited[0] = true;
                throw new ExitTrapped();
            }
        });
        try {
            task.run();
        } catch (ExitTrapped e) {
            // the process would have ended here
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            System.setSecurityManager(before);
        }
        return exited[0];
    }

    private static class ExitTrapped extends SecurityException {}

    /** The named field of o, declared in c. */
    @SuppressWarnings("unchecked")
    protected static <T> T part(Class<?> c, Object o, String name) throws Exception {
        return (T) field(c, name).get(o);
    }

    protected static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
