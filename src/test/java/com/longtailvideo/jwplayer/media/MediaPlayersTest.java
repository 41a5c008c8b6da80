/*
 * Drives single-file, multi-quality and HLS items through the harness's player and checks the
 * errors, state and source each leaves behind. listVideoDecoder switches a test to the engine
 * family; the metadata retriever shadow then supplies each file's duration. Without it, the media
 * player shadow's registrations are used. Each test loads its item with loadBehindLicence and then
 * plays the view.
 */
package com.longtailvideo.jwplayer.media;

import android.media.MediaMetadataRetriever;

import com.longtailvideo.jwplayer.PlayerTestBase;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.media.source.MultipleQualityMediaSource;
import com.longtailvideo.jwplayer.media.source.SingleSource;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The players' load failures, a quality with a blank tag, a seek after the end and a silent level server. */
public class MediaPlayersTest extends PlayerTestBase {

    @Test
    public void aFileThePlayerCannotOpenGivesOneErrorAndStaysIdle() throws Exception {
        String url = server.url("/gone.mp4");
        // The media player shadow throws this exception when the URL is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("gone"));
        assertTrue(loadBehindLicence(new SingleSource(url)));
        view.play();
        assertEquals("File could not be played", this.<MediaEvent>await("jwplayerMediaError").getMessage());
        // Waiting 500 ms gives any later error the time to arrive before the count is checked.
        idle(500);
        assertEquals(1, events("jwplayerMediaError").size());
        assertEquals(PlayerState.IDLE, model.getPlayerState());
    }

    @Test
    public void aQualityWithABlankTagPlaysItsOwnFileInBothFamilies() throws Exception {
        String sd = server.url("/sd.mp4"), hd = server.url("/hd.mp4");
        MultipleQualityMediaSource item = new MultipleQualityMediaSource();
        item.addMediaSource(new SingleSource(sd, "SD", true));
        // The HD quality has an empty tag and is not marked as the default.
        item.addMediaSource(new SingleSource(hd, "", false));
        media(sd, 5000, 0);
        media(hd, 5000, 0);
        assertTrue(loadBehindLicence(item));
        view.play();
        model.setQualityLevelIndex(1);
        // Switching to index 1 must set the HD file as the media player's data source.
        assertEquals(DataSource.toDataSource(hd), shadowOf(mediaPlayer()).getDataSource());

        // The same item is loaded again, this time on the engine family.
        listVideoDecoder();
        for (String url : new String[] {sd, hd})
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        assertTrue(loadBehindLicence(item));
        view.play();
        assertEquals(MultiQualityMedia.class, model.getCurrentPlayer().getClass());
        model.setQualityLevelIndex(1);
        // The engine's private sourceUrl field must now hold the HD file.
        assertEquals(hd, part(MediaPlayerBase.class, model.getCurrentPlayer(), "sourceUrl"));
    }

    @Test
    public void aSeekAfterTheEngineFamilysFileEndedIsIgnored() throws Exception {
        listVideoDecoder();
        String url = server.url("/e.mp4");
        // The file is 800 ms long, so it completes quickly.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "800");
        assertTrue(loadBehindLicence(new SingleSource(url)));
        view.play();
        await("jwplayerMediaComplete");
        // A seek after completion leaves the player idle instead of restarting it.
        model.getCurrentPlayer().seek(400);
        assertEquals(PlayerState.IDLE, model.getPlayerState());
    }

    @Test
    public void aLevelPlaylistServerThatStopsAnsweringEndsTheHlsLoadWithAnError() throws Exception {
        // The socket is bound but never accepts, so a request to it gets no answer;
        // try-with-resources closes it at the end.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The master playlist's only variant points at the silent port.
            String master = server.put("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000\nhttp://127.0.0.1:"
                    + silent.getLocalPort() + "/lo.m3u8\n");
            // Every data source reports a duration of 8000 ms.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(8000, 0));
            assertTrue(loadBehindLicence(new SingleSource(master)));
            view.play();
            URLConnection manifest = new URL(loopbackUrl()).openConnection();
            // The 30 s read timeout bounds this request so it cannot hang the test.
            manifest.setReadTimeout(30000);
            try {
                manifest.getInputStream().close();
            } catch (IOException expected) {
                // the loopback server has nothing to serve
            }
            // The unanswered level playlist ends the load with the player's generic error.
            assertEquals("File could not be played", this.<MediaEvent>await("jwplayerMediaError").getMessage());
        }
    }
}
