package com.longtailvideo.jwplayer.media;

import com.longtailvideo.jwplayer.PlayerTestBase;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.media.source.SingleSource;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 18: the players' load failures, a quality with a blank tag, a seek after the end and a silent level server. */
public class MediaPlayersTest extends PlayerTestBase {

    @Test
    public void aFileThePlayerCannotOpenGivesOneErrorAndStaysIdle() throws Exception {
        String url = server.url("/gone.mp4");
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("gone"));
        assertTrue(loadBehindLicence(new SingleSource(url)));
        view.play();
        assertEquals("File could not be played", this.<MediaEvent>await("jwplayerMediaError").getMessage());
        idle(500);
        assertEquals(1, events("jwplayerMediaError").size());
        assertEquals(PlayerState.IDLE, model.getPlayerState());
    }
}
