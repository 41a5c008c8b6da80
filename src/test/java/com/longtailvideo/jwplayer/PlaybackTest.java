package com.longtailvideo.jwplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.longtailvideo.jwplayer.controller.PlaybackController;
import com.longtailvideo.jwplayer.events.ErrorEvent;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.events.PlayerEvent;
import com.longtailvideo.jwplayer.events.PlayerStateEvent;
import com.longtailvideo.jwplayer.media.AndroidVideoPlayer;
import com.longtailvideo.jwplayer.media.ExoPlayerMedia;
import com.longtailvideo.jwplayer.media.HlsMedia;
import com.longtailvideo.jwplayer.media.HlsProxyPlayer;
import com.longtailvideo.jwplayer.media.MultiQualityMedia;
import com.longtailvideo.jwplayer.media.MultipleQualityMediaPlayer;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.media.source.JWMediaSource;
import com.longtailvideo.jwplayer.media.source.MultipleQualityMediaSource;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.longtailvideo.jwplayer.metadata.MediaInfo;
import com.longtailvideo.jwplayer.playlist.DefaultPlaylist;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's playback, from behind the licence check. */
public class PlaybackTest extends PlayerTestBase {
    private static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720\nhi/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360\nlo/index.m3u8\n";

    private List<PlayerState> states() {
        List<PlayerState> states = new ArrayList<>();
        for (PlayerStateEvent e : this.<PlayerStateEvent>events("jwplayerPlayerState")) states.add(e.getState());
        return states;
    }

    private static String get(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            return in.next();
        }
    }

    /** Plays an HLS master playlist whose levels end (or not) with ENDLIST; returns the loopback URL given to MediaPlayer. */
    private String playHls(boolean vod) throws Exception {
        String level = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n" + (vod ? "#EXT-X-ENDLIST\n" : "");
        String master = server.put("/hls/master.m3u8", MASTER);
        server.put("/hls/hi/index.m3u8", level);
        server.put("/hls/lo/index.m3u8", level);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        assertTrue(loadBehindLicence(new SingleSource(master)));
        view.play();
        HlsProxyPlayer player = (HlsProxyPlayer) model.getCurrentPlayer();
        String loopback = loopbackUrl();
        assertEquals(DataSource.toDataSource(loopback), shadowOf(player.getMediaPlayer()).getDataSource());
        return loopback;
    }

    @Test
    public void progressiveFilePlaysToTheEndAndCompletesThePlaylistOnce() throws Exception {
        final int[] completes = {0};
        view.setOnCompleteListener(() -> completes[0]++);
        playVideo("/clip.mp4", 1500, 50);
        await("jwplayerPlaylistComplete");

        assertTrue(model.getCurrentPlayer() instanceof AndroidVideoPlayer);
        List<PlayerState> states = states();
        assertTrue(states.toString(), states.indexOf(PlayerState.BUFFERING) < states.indexOf(PlayerState.PLAYING));
        List<MediaEvent> times = events("jwplayerMediaTime");
        assertTrue(times.size() > 3);
        for (int i = 1; i < times.size(); i++) {
            assertEquals(1500, times.get(i).getDuration());
            assertTrue(times.get(i).getPosition() > times.get(i - 1).getPosition());
        }
        assertEquals(1, events("jwplayerMediaDuration").size());
        assertEquals(1500, ((MediaEvent) await("jwplayerMediaDuration")).getDuration());
        assertEquals(1, events("jwplayerMediaImpression").size());
        assertEquals(1, events("jwplayerMediaComplete").size());
        assertEquals(1, events("jwplayerPlaylistComplete").size());
        assertEquals(1, completes[0]);
    }

    @Test
    public void hlsServesTheChosenLevelThroughTheLoopbackServer() throws Exception {
        String loopback = playHls(true);
        String served = get(loopback);
        assertTrue(served, served.contains("\n" + server.url("/hls/lo/index.m3u8") + "\n"));
        assertEquals("[Auto, 720p, 360p]", Arrays.toString(model.getQualityLevels()));
        waitFor(() -> model.getCurrentPlayer().getPosition() > 1000);

        int position = model.getCurrentPlayer().getPosition();
        model.setQualityLevelIndex(2);
        served = get(loopback);
        assertTrue(served, served.contains("#EXTINF:4.0,\n" + server.url("/hls/lo/seg1.ts") + "\n#EXT-X-ENDLIST"));
        waitForState(PlayerState.PLAYING);
        assertTrue(model.getCurrentPlayer().getPosition() >= position);
        assertFalse(model.getCurrentPlayer().isLive());
    }

    @Test
    public void hlsWithoutEndlistIsLiveAndResumesNoPosition() throws Exception {
        String loopback = playHls(false);
        get(loopback);
        MediaEvent meta = await("jwplayerMediaMeta");
        assertTrue(((MediaInfo.LiveMeta) meta.getMetadata()).isLive());
        assertTrue(model.getCurrentPlayer().isLive());
        waitFor(() -> model.getCurrentPlayer().getPosition() > 1000);
        assertFalse(controller.seek(500));
        model.setQualityLevelIndex(1);
        get(loopback);
        waitForState(PlayerState.PLAYING);
        assertTrue(model.getCurrentPlayer().getPosition() < 500);
    }

    @Test
    public void severalQualitiesOfOneFileSwitchAtTheSamePositionAndKeepAPause() throws Exception {
        playQualities(5000);
        MultipleQualityMediaPlayer player = (MultipleQualityMediaPlayer) model.getCurrentPlayer();
        waitFor(() -> player.getPosition() > 500);
        assertEquals("[360p, 720p, 1080p]", Arrays.toString(model.getQualityLevels()));
        assertEquals(1, model.getQualityLevelIndex());
        assertEquals(DataSource.toDataSource(server.url("/q1.mp4")), shadowOf(player.getMediaPlayer()).getDataSource());

        controller.setPaused(true);
        int position = player.getPosition();
        model.setQualityLevelIndex(2);
        waitFor(() -> shadowOf(player.getMediaPlayer()).getState() == ShadowMediaPlayer.State.PREPARED);
        assertEquals(DataSource.toDataSource(server.url("/q2.mp4")), shadowOf(player.getMediaPlayer()).getDataSource());
        assertEquals(PlayerState.PAUSED, model.getPlayerState());
        controller.setPlaying(true);
        waitForState(PlayerState.PLAYING);
        assertTrue(player.getPosition() >= position);
    }

    @Test
    public void controllerPausesResumesTogglesStopsAndSeeks() throws Exception {
        playVideo("/clip.mp4", 3000, 200);
        assertEquals(PlayerState.BUFFERING, model.getPlayerState());
        assertTrue(controller.seek(1500));
        waitForState(PlayerState.PLAYING);
        assertTrue(model.getCurrentPlayer().getPosition() >= 1500);

        controller.setPaused(true);
        assertEquals(PlayerState.PAUSED, model.getPlayerState());
        int position = model.getCurrentPlayer().getPosition();
        idle(500);
        assertEquals(position, model.getCurrentPlayer().getPosition());
        controller.setPlaying(true);
        waitForState(PlayerState.PLAYING);
        assertTrue(controller.togglePlayback());
        assertEquals(PlayerState.PAUSED, model.getPlayerState());
        controller.togglePlayback();
        waitForState(PlayerState.PLAYING);

        assertTrue(controller.seek(0));
        waitForState(PlayerState.PLAYING);
        assertTrue(model.getCurrentPlayer().getPosition() < 1000);
        assertTrue(controller.stop());
        assertEquals(PlayerState.IDLE, model.getPlayerState());
        view.play();
        waitForState(PlayerState.PLAYING);
        controller.seek(3000);
        await("jwplayerPlaylistComplete");
        assertEquals(PlayerState.IDLE, model.getPlayerState());
    }

    @Test
    public void playlistLoadsItemsInOrderAndRepeatsUnlessTheListenerSaysNo() throws Exception {
        String a = server.url("/a.mp4"), b = server.url("/b.mp4");
        media(a, 300, 0);
        media(b, 300, 0);
        view.setRepeat(true);
        assertTrue(loadBehindLicence(new SingleSource(a), new SingleSource(""), new SingleSource(b)));
        DefaultPlaylist playlist = model.getPlaylist();
        assertEquals(2, playlist.getSize());
        final int[] asked = {0};
        playlist.setOnBeforeAutoRepeatPlaylistListener(p -> asked[0]++ > 0);
        view.play();
        // at the end of a the playlist loads b, through the licence check (which ends the process)
        assertTrue(exits(() -> waitFor(() -> false)));
        assertEquals(b, playlist.getCurrent().getDefaultURL());

        assertTrue(model.loadMedia(playlist.getCurrent()));
        view.play();
        assertFalse(exits(() -> await("jwplayerPlaylistComplete")));
        assertEquals(1, asked[0]);
        assertTrue(exits(() -> model.onPlaylistEvent(new PlayerEvent("jwplayerPlaylistMediaComplete"))));
        assertEquals(a, playlist.getCurrent().getDefaultURL());

        assertTrue(exits(playlist::next));
        assertTrue(exits(playlist::previous));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(exits(playlist::last));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(exits(() -> playlist.skipTo(2)));
    }

    @Test
    public void missingHlsFileGivesOneMediaErrorAndTheModelsError() throws Exception {
        String master = server.url("/missing.m3u8");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        assertTrue(loadBehindLicence(new SingleSource(master)));
        view.play();
        String loopback = loopbackUrl();
        try {
            get(loopback);
        } catch (FileNotFoundException expected) {
            // the loopback server has nothing to serve
        }
        assertEquals("File not found", ((ErrorEvent) await("jwplayerError")).getMessage());
        assertEquals("File not found", ((MediaEvent) await("jwplayerMediaError")).getMessage());
        assertEquals(1, events("jwplayerMediaError").size());
        assertEquals(1, events("jwplayerError").size());
    }

    @Test
    public void errorPaths() throws Exception {
        assertFalse(loadBehindLicence(new SingleSource("ftp://127.0.0.1/clip.mp4")));
        assertEquals("File not found", ((MediaEvent) await("jwplayerMediaError")).getMessage());
        assertTrue(events("jwplayerMediaSelected").isEmpty());

        playVideo("/clip.mp4", 3000, 5000);
        shadowOf(mediaPlayer())
                .invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("File not found", ((ErrorEvent) await("jwplayerError")).getMessage());
        assertEquals(PlayerState.IDLE, model.getPlayerState());
    }

    @Test
    public void losingAudioFocusAndTheActivityPausingPausePlayback() throws Exception {
        playVideo("/clip.mp4", 5000, 0);
        waitForState(PlayerState.PLAYING);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // a second player's controller asks for the focus itself while the first one holds it
        controller.stop();
        PlaybackController second = new PlaybackController(Dimens.getPlayerView(view), model);
        second.setPlaylistReady(true);
        second.setPlaying(true);
        assertSame(part(PlaybackController.class, second, "audioFocusListener"), shadowOf(audio).getLastAudioFocusRequest().listener);
        waitForState(PlayerState.PLAYING);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayerState.PAUSED, model.getPlayerState());
        view.play();
        waitForState(PlayerState.PLAYING);
        view.onPause();
        assertEquals(PlayerState.PAUSED, model.getPlayerState());
        view.onResume();
        waitForState(PlayerState.PLAYING);
    }

    @Test
    public void engineFamilyPlaysFilesHlsAndQualitiesThroughTheStandIn() throws Exception {
        listVideoDecoder();
        String mp4 = server.url("/e.mp4"), hls = server.put("/hls/master.m3u8", MASTER), hi = server.url("/hi.mp4");
        for (String url : new String[] {mp4, hls, hi})
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "800");
        MultipleQualityMediaSource qualities = new MultipleQualityMediaSource();
        qualities.addMediaSource(new SingleSource(server.url("/lo.mp4"), "lo", false));
        qualities.addMediaSource(new SingleSource(hi, "hi", true));
        Class<?>[] players = {ExoPlayerMedia.class, HlsMedia.class, MultiQualityMedia.class};
        JWMediaSource[] items = {new SingleSource(mp4), new SingleSource(hls), qualities};
        for (int i = 0; i < 3; i++) {
            int before = events("jwplayerMediaComplete").size();
            assertTrue(loadBehindLicence(items[i]));
            view.play();
            assertEquals(players[i], model.getCurrentPlayer().getClass());
            waitFor(() -> events("jwplayerMediaComplete").size() > before);
            List<MediaEvent> times = events("jwplayerMediaTime");
            MediaEvent time = times.get(times.size() - 1);
            assertEquals(800, time.getDuration());
            assertTrue(time.getPosition() > 0);
        }
        assertTrue(states().containsAll(Arrays.asList(PlayerState.BUFFERING, PlayerState.PLAYING, PlayerState.IDLE)));
    }

    @Test
    public void loadWithoutKeyEndsTheProcessAndLoadsNothing() {
        String url = server.url("/clip.mp4");
        media(url, 1500, 0);
        assertTrue(exits(() -> view.load(new SingleSource(url))));
        assertNull(model.getCurrentPlayer());
        assertTrue(events("jwplayerMediaSelected").isEmpty());
        assertTrue(events("jwplayerMediaLoaded").isEmpty());
    }
}
