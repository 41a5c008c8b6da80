/*
 * Checks that VolumeObserver reports a mute change only when the music stream's volume crosses
 * zero. It ignores every other volume step. Each change is followed by a direct onChange call, and
 * the callback's values are collected in order.
 */
package com.longtailvideo.jwplayer.events.listeners;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VolumeObserverTest {

    @Test
    public void muteChangesOnlyWhenMusicVolumeReachesOrLeavesZero() {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The stream starts at 5, so it is unmuted before the observer exists.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        List<Boolean> muted = new ArrayList<>();
        VolumeObserver observer = new VolumeObserver(app, muted::add);
        // The steps 5→3 and 2→4 stay non-zero, and the second 0 repeats, so only 3→0 (true) and
        // 0→2 (false) are reported.
        for (int volume : new int[] {3, 0, 0, 2, 4}) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            observer.onChange(false);
        }
        assertEquals(Arrays.asList(true, false), muted);
    }
}
