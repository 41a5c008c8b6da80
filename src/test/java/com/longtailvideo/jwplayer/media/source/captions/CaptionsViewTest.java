/*
 * Plays a served 3 s clip with caption tracks attached and checks, on each content time event,
 * that the caption view shows the cue due for that position and for the track picked so far. The
 * time listener reads the shared track field and posts its check to the view's queue. The check
 * adds each mismatch to wrong and each shown text to seen, and the tests assert both at the end.
 * Track changes go through tap, which pauses, clicks, updates track and resumes, so no check races
 * the change. The last test swaps in a MediaPlayer shadow that reports an embedded timed-text
 * track.
 */
package com.longtailvideo.jwplayer.media.source.captions;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.longtailvideo.jwplayer.Dimens;
import com.longtailvideo.jwplayer.PlayerTestBase;
import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.longtailvideo.jwplayer.view.PlayerLayout;
import com.longtailvideo.jwplayer.view.components.controlbar.CaptionsButton;
import com.longtailvideo.jwplayer.view.components.controlbar.CaptionsMenu;
import com.longtailvideo.jwplayer.view.components.controlbar.ControlBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callConstructor;

/** The caption text, the CC button and the captions menu of a playing item. */
public class CaptionsViewTest extends PlayerTestBase {
    /**
     * Rows follow the track number the listener compares against (0 for the first subtitle added,
     * 1 for the second), and columns follow the cue index. The ranges must match the timings
     * written into the served files.
     */
    static final String[][] CUES = {{"One", "Two"}, {"Eins", "Zwei"}}; // 500-1000 ms and 1500-2000 ms
    PlayerLayout layout;
    TextView text;
    CaptionsButton button;
    /**
     * track is the caption track the checks expect, -1 for off; the test thread writes it and the
     * event thread reads it. position is the last position whose check has run, and playTo polls
     * it.
     */
    volatile int track = -1, position;
    /**
     * Filled from posted checks on the main looper and read by the test thread, so both
     * collections are synchronized.
     */
    final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A hidden view is recorded as the string "null", so a test can prove each state was actually
     * seen, not merely never wrong.
     */
    final Set<String> seen = Collections.synchronizedSet(new HashSet<String>());

    /** Plays a 3 s clip with the caption tracks; on each time event checks the caption text shown. */
    void play(Subtitle... subtitles) throws Exception {
        String url = server.url("/clip.mp4");
        media(url, 3000, 50);
        SingleSource src = new SingleSource(url);
        for (Subtitle s : subtitles) src.addSubtitle(s);
        // Loading must succeed before the layout and its caption parts can be looked up.
        assertTrue(loadBehindLicence(src));
        layout = (PlayerLayout) Dimens.getPlayerView(view).getActiveView();
        text = part(PlayerLayout.class, layout, "captionsText");
        button = ((ControlBar) layout.getControlBar()).getCaptionsButton();
        model.addEventListener("jwplayerMediaTime", new EventListener<MediaEvent>() {
            public void onEvent(final MediaEvent e) {
                // track is copied when the event fires, so the posted check compares against the
                // selection current at that moment, not one changed by a later tap.
                final int t = track, ms = e.getPosition();
                view.post(() -> { // after the text the event set
                    // 0 inside the first cue window, 1 inside the second, -1 elsewhere; e.g. 1700
                    // ms gives 1 and 1200 ms gives -1.
                    int n = ms >= 500 && ms < 1000 ? 0 : ms >= 1500 && ms < 2000 ? 1 : -1;
                    // null when captions are off, an empty string between cues while a track is
                    // on, otherwise the cue; e.g. t 1 at 600 ms expects "Eins".
                    String want = t < 0 ? null : n < 0 ? "" : CUES[t][n];
                    // Counting a hidden view as null keeps "off" apart from "on but between cues".
                    String got = text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
                    if (!Objects.equals(want, got)) wrong.add(ms + ": " + got + " instead of " + want);
                    seen.add(String.valueOf(got));
                    // Set last, so playTo returns only after the check at that position has run.
                    position = ms;
                });
            }
        });
        view.play();
        // The button shows only once caption tracks are known, so taps made after this reach a
        // ready control.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
    }

    void playTo(int ms) throws Exception {
        // Returns once a posted check has run at a position of ms or later.
        waitFor(() -> position >= ms);
    }

    /** Taps while the clip is paused (no time event in flight), then plays on. */
    void tap(View v, int newTrack) {
        // Without time events arriving, no check can interleave with the click and the change of
        // track.
        view.onPause();
        // Runs checks that were already posted before the selection changes.
        shadowOf(Looper.getMainLooper()).idle();
        v.performClick();
        // The expected track is updated only after the click itself has been handled.
        track = newTrack;
        // Runs the UI work the click posted, so the view reflects the new choice before playback
        // resumes.
        shadowOf(Looper.getMainLooper()).idle();
        view.onResume();
    }

    int icon() {
        // The resource id behind the button's current drawable, which tells the on and off icons
        // apart.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ccButtonTurnsTheCueAtEachTimeOnAndOff() throws Exception {
        play(new Subtitle("en", server.put("/en.srt", "1\n00:00:00,500 --> 00:00:01,000\nOne\n\n"
                + "2\n00:00:01,500 --> 00:00:02,000\nTwo\n"), Subtitle.SUBTITLE_TYPE_SRT));
        assertEquals(R.drawable.controlbar_cc_off, icon());
        // Captions go on before the first cue starts at 500 ms.
        tap(button, 0);
        assertEquals(R.drawable.controlbar_cc_on, icon());
        // Runs through cue one and the gap into cue two before captions are switched off.
        playTo(1700);
        tap(button, -1);
        assertEquals(R.drawable.controlbar_cc_off, icon());
        // Past 2000 ms with captions off, every check expects the view hidden.
        playTo(2200);
        assertEquals(wrong.toString(), 0, wrong.size());
        // "" proves the gap between cues was seen, and "null" proves the hidden state after
        // switching off was seen.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("One", "", "Two", "null")));
    }

    @Test
    public void menuListsOffAndEachTrackAndTheChoiceSwitchesTheText() throws Exception {
        play(new Subtitle("en", server.put("/en.srt", "1\n00:00:00,500 --> 00:00:01,000\nOne\n\n"
                        + "2\n00:00:01,500 --> 00:00:02,000\nTwo\n"), Subtitle.SUBTITLE_TYPE_SRT),
                new Subtitle("de", server.put("/de", "WEBVTT\n\n00:00.500 --> 00:01.000\nEins\n\n"
                        + "00:01.500 --> 00:02.000\nZwei\n"), Subtitle.SUBTITLE_TYPE_WEBVTT));
        String[] labels = {"Off", "en", "de"};
        // Round i clicks radio choices[i] (0 Off, 1 en, 2 de), expects track tracks[i], then plays
        // to until[i]: de from the start to 700 ms, en to 1700 ms, then Off to 2200 ms.
        int[] choices = {2, 1, 0}, tracks = {1, 0, -1}, until = {700, 1700, 2200};
        for (int i = 0; i < 3; i++) {
            button.performClick();
            // Fetched after each click of the button, which opens the menu.
            CaptionsMenu menu = part(PlayerLayout.class, layout, "captionsMenu");
            RadioGroup radios = (RadioGroup) menu.getChildAt(0);
            assertEquals(3, radios.getChildCount());
            for (int j = 0; j < 3; j++) {
                RadioButton b = (RadioButton) radios.getChildAt(j);
                assertEquals(labels[j], b.getText().toString());
                // The checked radio is the previous round's track plus one, or Off in round 0;
                // e.g. in round 1, after de (track 1), radio 2 is checked.
                assertEquals(j == (i == 0 ? 0 : tracks[i - 1] + 1), b.isChecked());
            }
            tap(radios.getChildAt(choices[i]), tracks[i]);
            // Making a choice closes the menu by detaching it.
            assertNull(menu.getParent());
            playTo(until[i]);
        }
        assertEquals(wrong.toString(), 0, wrong.size());
        // "Eins" shows the de track was displayed in round 0, before the switch to en.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("Eins", "One", "", "Two", "null")));
    }

    @Test
    public void itemWithoutSubtitlesKeepsTheButtonHidden() throws Exception {
        playVideo("/clip.mp4", 3000, 50);
        waitForState(PlayerState.PLAYING);
        button = ((ControlBar) Dimens.getPlayerView(view).getActiveView().getControlBar()).getCaptionsButton();
        // the view hears that captions are available while the current item has none
        model.sendEvent(new MediaEvent("jwplayerMediaClosedCaptionAvailable"));
        // Runs the work the event posted before the button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, button.getVisibility());
    }

    /** A MediaPlayer whose media has a video track and a French timed-text track. */
    @Implements(MediaPlayer.class)
    public static class TextTrackPlayer extends ShadowMediaPlayer {
        /**
         * Index last passed to selectTrack; -1 until the player selects a track.
         */
        int selected = -1;

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[2];
            // i*2+1 gives type codes 1 and 3, the platform's video and timed-text track types.
            // TrackInfo is built reflectively through its (int, MediaFormat) constructor.
            for (int i = 0; i < 2; i++)
                tracks[i] = callConstructor(MediaPlayer.TrackInfo.class, ClassParameter.from(int.class, i * 2 + 1),
                        ClassParameter.from(MediaFormat.class, MediaFormat.createSubtitleFormat("text/3gpp-tt", "fr")));
            return tracks; // a video track, then a timed-text track
        }

        @Implementation
        protected void selectTrack(int index) {
            // Only records the index, so the test can check which track the player asked for.
            selected = index;
        }
    }

    @Test
    @Config(shadows = TextTrackPlayer.class)
    public void embeddedTrackIsSelectedInTheMediaPlayerAndItsTimedTextShown() throws Exception {
        // No sidecar subtitles are added; play still waits for the CC button to show.
        play();
        MediaPlayer mp = mediaPlayer();
        // The listener the player registered, read from the MediaPlayer's private field so the
        // test can deliver timed text directly.
        MediaPlayer.OnTimedTextListener timedText = part(MediaPlayer.class, mp, "mOnTimedTextListener");
        tap(button, 0);
        // Tapping on must select array index 1, the timed-text entry in the shadow's track list.
        assertEquals(1, ((TextTrackPlayer) Shadow.extract(mp)).selected);
        timedText.onTimedText(mp, new TimedText("Bonjour", null));
        // Lets playback advance before the delivered text is read back.
        playTo(1700);
        assertEquals("Bonjour", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        // A null TimedText clears the caption; the idle runs the resulting UI update.
        timedText.onTimedText(mp, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text.getText().toString());
    }
}
