package com.longtailvideo.jwplayer;

import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.events.PlayerStateEvent;
import com.longtailvideo.jwplayer.media.AndroidVideoPlayer;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.media.source.SingleSource;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 5: the player's playback jobs, from behind the licence check. */
public class PlaybackTest extends PlayerTestBase {

    @Test
    public void progressiveFilePlaysToTheEndAndCompletesThePlaylistOnce() throws Exception {
        String url = server.url("/clip.mp4");
        media(url, 1500, 50);
        final int[] completes = {0};
        view.setOnCompleteListener(() -> completes[0]++);
        assertTrue(loadBehindLicence(new SingleSource(url)));
        view.play();
        await("jwplayerPlaylistComplete");

        assertTrue(model.getCurrentPlayer() instanceof AndroidVideoPlayer);
        List<PlayerState> states = new ArrayList<>();
        for (PlayerStateEvent e : this.<PlayerStateEvent>events("jwplayerPlayerState")) states.add(e.getState());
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
    public void loadWithoutKeyEndsTheProcessAndLoadsNothing() {
        String url = server.url("/clip.mp4");
        media(url, 1500, 0);
        assertTrue(exits(() -> view.load(new SingleSource(url))));
        assertNull(model.getCurrentPlayer());
        assertTrue(events("jwplayerMediaSelected").isEmpty());
        assertTrue(events("jwplayerMediaLoaded").isEmpty());
    }
}
