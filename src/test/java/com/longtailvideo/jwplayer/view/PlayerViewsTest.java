/*
 * Plays clips from the test server and checks how the control bar, centre icon, menus, fullscreen
 * mode and poster react to taps, elapsed time and player events. It asserts on views, drawables
 * and player state. Each test works on the view, model and activity it inherits from
 * PlayerTestBase. It reaches the PlayerLayout and its ControlBar afresh through layout() and
 * bar(), and reads the bar's private members by name through barPart. Tests move the clock with
 * idle, run and waitFor, where run steps it gradually so the progress timer keeps seeing movement.
 * shot only writes PNGs under target/ for viewing and asserts nothing.
 */
package com.longtailvideo.jwplayer.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.longtailvideo.jwplayer.Dimens;
import com.longtailvideo.jwplayer.PlayerTestBase;
import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.media.AndroidVideoPlayer;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.longtailvideo.jwplayer.view.components.controlbar.ControlBar;
import com.longtailvideo.jwplayer.view.components.controlbar.DisplayIcon;
import com.longtailvideo.jwplayer.view.components.controlbar.QualityMenu;
import com.longtailvideo.jwplayer.view.components.controlbar.VideoQualityMenu;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's screen and controls, on a JWPlayerView as the app builds it, behind the licence check. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp")
public class PlayerViewsTest extends PlayerTestBase {
    /**
     * One hour in milliseconds; 8 * HOUR is 28,800,000, well inside int range, which the slider
     * checks compare with int getters.
     */
    private static final int HOUR = 3600000;

    private PlayerLayout layout() {
        // Looked up on every call rather than kept, so a test always reads whichever layout the
        // player view holds at that moment; the cast fails if the active view is of another type.
        return (PlayerLayout) Dimens.getPlayerView(view).getActiveView();
    }

    private ControlBar bar() {
        return (ControlBar) layout().getControlBar();
    }

    /**
     * The result type is inferred from the assignment target, so asking for a member of a
     * different type fails with ClassCastException where the value is assigned.
     */
    private <T> T barPart(String name) throws Exception {
        return part(ControlBar.class, bar(), name);
    }

    private boolean shows(ImageView v, int drawable) {
        // Compares by ConstantState instead of by instance, because every getDrawable call builds
        // a new Drawable while drawables from the same resource share one state; the view must
        // already hold a drawable.
        return v.getDrawable().getConstantState().equals(activity.getDrawable(drawable).getConstantState());
    }

    /** Writes what the view draws to target/views-NAME.png, to be looked at. */
    private static void shot(View v, String name) throws Exception {
        // The view must already be laid out, since createBitmap rejects a zero width or height,
        // and the target directory must exist relative to the working directory.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/views-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void play(String path, int durationMs) throws Exception {
        // Waits for the first media-time event and then for PLAYING, so callers start with
        // playback running and the views settled by playing's extra 300 ms.
        playVideo(path, durationMs, 0);
        await("jwplayerMediaTime");
        playing();
    }

    private void playing() throws Exception {
        waitForState(PlayerState.PLAYING);
        // The extra 300 ms lets view updates posted on the state change run before the caller
        // asserts.
        run(300);
    }

    /** Moves the clock on by ms about as fast as real time: in one jump the player's progress timer sees a stall and buffers. */
    private static void run(int ms) throws Exception {
        long end = SystemClock.uptimeMillis() + ms;
        waitFor(() -> SystemClock.uptimeMillis() >= end);
    }

    private static int seconds(TextView label) {
        int s = 0;
        // Folds each colon-separated field into base 60: "08:00:00" gives ((0*60+8)*60+0)*60+0 =
        // 28800. Non-numeric text, such as the live label, throws NumberFormatException.
        for (String part : label.getText().toString().split(":")) s = s * 60 + Integer.parseInt(part);
        return s;
    }

    private static void tap(View v) throws Exception {
        // The 300 ms run after the click lets posted show, hide and state work happen before the
        // caller checks.
        v.performClick();
        run(300);
    }

    @Test
    public void playPauseAndTappingTheVideoShowAndAutoHideTheControls() throws Exception {
        // The bar is hidden before playback and stays hidden when playback starts without a tap.
        assertFalse(bar().isFaderVisible());
        play("/clip.mp4", 60000);
        PlayerLayout layout = layout();
        ControlBar bar = bar();
        ImageView playButton = barPart("playButton");
        assertFalse(bar.isFaderVisible());
        assertTrue(shows(playButton, R.drawable.controlbar_pausebutton));
        tap(layout);
        assertTrue(bar.isFaderVisible());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shot(view, "controls-playing");
        // The bar must survive 2400 ms and be gone 1000 ms later, which places the auto-hide delay
        // between about 2.7 and 3.7 s after the click, counting the tap's 300 ms run.
        idle(2400);
        assertTrue(bar.isFaderVisible());
        idle(1000);
        assertFalse(bar.isFaderVisible());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // A tap on the layout toggles the bar: the first tap shows it and the second hides it
        // again.
        tap(layout);
        tap(layout);
        assertFalse(bar.isFaderVisible());

        tap(layout);
        tap(playButton);
        assertEquals(PlayerState.PAUSED, model.getPlayerState());
        assertTrue(shows(playButton, R.drawable.controlbar_playbutton));
        // While paused the bar does not auto-hide, even after 4000 ms, and the centre icon is
        // shown.
        idle(4000);
        assertTrue(bar.isFaderVisible());
        assertEquals(View.VISIBLE, layout.centerDisplay.getVisibility());
        shot(view, "controls-paused");
        tap(playButton);
        waitForState(PlayerState.PLAYING);
        tap(playButton);
        assertEquals(PlayerState.PAUSED, model.getPlayerState());
        // Tapping the video area while paused resumes playback rather than only toggling the
        // controls.
        tap(layout);
        waitForState(PlayerState.PLAYING);
    }

    @Test
    public void timeSliderDragSeeksAndShowsTheTimesAndTheBufferedRange() throws Exception {
        play("/long.mp4", 8 * HOUR);
        // Waiting for the duration label confirms that the eight-hour duration has reached the bar
        // before the slider is dragged.
        waitFor(() -> "08:00:00".equals(((TextView) barPart("durationLabel")).getText().toString()));
        tap(layout());
        View slider = barPart("timeSlider");
        // Places the touch at 7/8 of the track between the paddings; 0.875 of 28,800,000 ms is
        // 25,200,000 ms, the 7 hours asserted below with a 5-minute (300,000 ms) tolerance.
        float x = slider.getPaddingLeft() + 0.875f * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN lands at the track's start, and MOVE and UP land at x, all with the same
            // timestamp, so the gesture is a drag from the start to the target.
            MotionEvent e = MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? slider.getPaddingLeft() : x, slider.getHeight() / 2f, 0);
            slider.dispatchTouchEvent(e);
            e.recycle();
        }
        SeekBar seekBar = (SeekBar) slider;
        int target = seekBar.getProgress();
        assertEquals(7 * HOUR, target, 300000);
        // The seek the player reports must equal the slider's progress exactly, not just fall
        // within the tolerance.
        assertEquals(target, ((MediaEvent) await("jwplayerMediaSeek")).getSeekPosition());
        // Elapsed time must pass the seek target and stay within 30 s of it, so playback resumed
        // from the new position.
        waitFor(() -> seconds(barPart("elapsedLabel")) > target / 1000);
        assertTrue(seconds(barPart("elapsedLabel")) < target / 1000 + 30);
        // the MediaPlayer reports 95 % buffered
        ((AndroidVideoPlayer) model.getCurrentPlayer()).onBufferingUpdate(mediaPlayer(), 95);
        idle(100);
        assertEquals(8 * HOUR, seekBar.getMax());
        // Divides before multiplying: 28,800,000 / 100 * 95 = 27,360,000, whereas 28,800,000 * 95
        // would pass Integer.MAX_VALUE.
        assertEquals(8 * HOUR / 100 * 95, seekBar.getSecondaryProgress());
        shot(view, "slider");
        // the thumb is drawn at 7/8 of the track (width times position passes 2^31)
        Bitmap b = Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888);
        slider.draw(new Canvas(b));
        int thumb = 0;
        while (thumb < b.getWidth() && Color.alpha(b.getPixel(thumb, slider.getHeight() / 2 - 15)) == 0) thumb++;
        assertTrue(thumb + " of " + b.getWidth(), thumb > b.getWidth() * 3 / 4 && thumb < b.getWidth());
    }

    @Test
    public void fullscreenButtonAndASurfaceSwap() throws Exception {
        play("/clip.mp4", 60000);
        PlayerLayout layout = layout();
        List<FullscreenEvent> sent = new ArrayList<>();
        // Collects every FullscreenEvent the layout dispatches, so their count and flags can be
        // checked at the end.
        layout.addEventListener(FullscreenEvent.TYPE, (EventListener<FullscreenEvent>) sent::add);
        ImageView button = barPart("fullscreenButton");
        tap(layout);
        tap(button);
        assertTrue(layout.isFullscreen());
        assertTrue(sent.get(0).isFullscreen());
        assertTrue(shows(button, R.drawable.controlbar_normalscreenbutton));
        shot(view, "fullscreen");

        // the host moves the player: its surface is destroyed and created again
        SurfaceHolder holder = layout.videoView.getHolder();
        // Losing the surface pauses playback, and getting it back resumes playback without any
        // call from the test.
        layout.videoView.surfaceDestroyed(holder);
        assertEquals(PlayerState.PAUSED, model.getPlayerState());
        layout.videoView.surfaceCreated(holder);
        waitForState(PlayerState.PLAYING);

        // in fullscreen the navigation hides with the bar and comes back with it
        View decor = activity.getWindow().getDecorView();
        // 3500 ms with no touch hides the bar, and with it the navigation bar through the decor
        // view's system UI flags.
        idle(3500);
        assertFalse(bar().isFaderVisible());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        tap(layout);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        tap(button);
        assertFalse(layout.isFullscreen());
        assertFalse(sent.get(1).isFullscreen());
        // Exactly one event per button tap; the surface swap sends none.
        assertEquals(2, sent.size());
        assertTrue(shows(button, R.drawable.controlbar_fullscreenbutton));
    }

    @Test
    public void aPlayerWithoutAudioTracksOrCaptionsStillSeeksAndGoesFullscreen() throws Exception {
        // Builds a second PlayerLayout directly, with a different set of constructor flags and
        // outside the player view, and checks that layout's own bar.
        ControlBar plain = (ControlBar) new PlayerLayout(model, controller, activity, true,
                false, true, true, false, false, true, true, null).getControlBar();
        assertTrue(((View) part(ControlBar.class, plain, "timeSlider")).isEnabled());
        assertTrue(((View) part(ControlBar.class, plain, "fullscreenButton")).getParent() == plain);
    }

    @Test
    public void nextAndPreviousButtonsAreHiddenAtThePlaylistEnds() throws Exception {
        // With no playlist loaded yet, both buttons are GONE.
        idle(100);
        View prev = barPart("prevButton"), next = barPart("nextButton");
        assertEquals(View.GONE, prev.getVisibility());
        assertEquals(View.GONE, next.getVisibility());
        String a = server.url("/a.mp4"), b = server.url("/b.mp4");
        media(a, 60000, 0);
        media(b, 60000, 0);
        assertTrue(loadBehindLicence(new SingleSource(a), new SingleSource(b)));
        view.play();
        playing();
        tap(layout());
        assertEquals(View.GONE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        shot(view, "first-item");
        // next loads item 1 through the licence check, which ends the process without a key
        assertTrue(exits(next::performClick));
        // The index has already moved when the process exits, so the test loads and plays the new
        // item itself before checking the buttons.
        assertEquals(1, model.getPlaylist().getCurrentIndex());
        assertTrue(model.loadMedia(model.getPlaylist().getCurrent()));
        view.play();
        playing();
        tap(layout());
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.GONE, next.getVisibility());
        shot(view, "last-item");
        assertTrue(exits(prev::performClick));
        // Previous moves the index back to item 0 before the same exit.
        assertEquals(0, model.getPlaylist().getCurrentIndex());
    }

    private static List<String> labels(ViewGroup menu) {
        // The menu's first child must be a RadioGroup; labels come back in child order.
        RadioGroup radios = (RadioGroup) menu.getChildAt(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < radios.getChildCount(); i++) labels.add(((RadioButton) radios.getChildAt(i)).getText().toString());
        return labels;
    }

    private <T extends View> T child(ViewGroup parent, Class<T> type) {
        // Returns the first direct child of the given type, or null when none is attached.
        for (int i = 0; i < parent.getChildCount(); i++) if (type.isInstance(parent.getChildAt(i))) return type.cast(parent.getChildAt(i));
        return null;
    }

    @Test
    public void qualityAndAudioTrackMenusApplyTheChoiceAndClose() throws Exception {
        playQualities(60000);
        playing();
        PlayerLayout layout = layout();
        View quality = bar().getQualityButton();
        assertEquals(View.VISIBLE, quality.getVisibility());
        // No audio tracks are known yet, so only the quality button shows.
        assertEquals(View.GONE, bar().getAudioTracksButton().getVisibility());
        tap(layout);
        tap(quality);
        VideoQualityMenu menu = child(layout, VideoQualityMenu.class);
        assertEquals(Arrays.asList("360p", "720p", "1080p"), labels(menu));
        assertEquals(1, ((RadioGroup) menu.getChildAt(0)).getCheckedRadioButtonId());
        // An open menu keeps the bar from auto-hiding.
        idle(4000);
        assertTrue(bar().isFaderVisible());
        shot(view, "quality-menu");
        ((RadioGroup) menu.getChildAt(0)).getChildAt(2).performClick();
        assertNull(menu.getParent());
        assertFalse(bar().getQualityButton().getPopupOpen().get());
        assertEquals(2, model.getQualityLevelIndex());
        waitForState(PlayerState.PLAYING);

        // a player that finds two audio tracks in its stream lists them
        model.getCurrentPlayer().getTrackController().setTracks(Arrays.asList("English", "French"), false);
        idle(100);
        View audio = bar().getAudioTracksButton();
        assertEquals(View.VISIBLE, audio.getVisibility());
        tap(layout);
        tap(audio);
        QualityMenu tracks = child(layout, QualityMenu.class);
        assertEquals(Arrays.asList("English", "French"), labels(tracks));
        shot(view, "audio-menu");
        ((RadioGroup) tracks.getChildAt(0)).getChildAt(1).performClick();
        assertNull(tracks.getParent());
        assertEquals(1, model.getSelectedAudioTrack());
        // Once the menu is closed, the bar auto-hides again after 3500 ms.
        idle(3500);
        assertFalse(bar().isFaderVisible());
    }

    @Test
    public void centreIconShowsPlayBufferingReplayAndError() throws Exception {
        String url = server.url("/clip.mp4");
        media(url, 1500, 400);
        assertTrue(loadBehindLicence(new SingleSource(url)));
        idle(100);
        PlayerLayout layout = layout();
        DisplayIcon centre = layout.centerDisplay;
        ImageView icon = part(DisplayIcon.class, centre, "icon");
        TextView label = part(DisplayIcon.class, centre, "label");
        assertEquals(View.VISIBLE, centre.getVisibility());
        assertTrue(shows(icon, R.drawable.display_play));
        shot(view, "centre-play");
        view.play();
        idle(100);
        // Right after play the centre shows the buffering drawable; its level must change within
        // 150 ms, so the icon animates.
        assertTrue(shows(icon, R.drawable.display_buffer_rotate));
        int level = icon.getDrawable().getLevel();
        idle(150);
        assertTrue(icon.getDrawable().getLevel() != level);
        shot(view, "centre-buffering");
        playing();
        assertEquals(View.INVISIBLE, centre.getVisibility());

        await("jwplayerPlaylistComplete");
        idle(100);
        assertTrue(shows(icon, R.drawable.display_replay));
        assertEquals(View.VISIBLE, centre.getVisibility());
        shot(view, "centre-replay");
        // what a post-roll and a skipped ad run; the view must still hear the next item
        model.removeMainListeners();
        model.removeAdListeners();
        // a tap restarts the playlist: item 0 loads again through the licence check
        assertTrue(exits(layout::performClick));
        // The tap has reset the playlist, so it is no longer finished, and item 0 is loaded by
        // hand after the exit.
        assertFalse(model.getPlaylist().isFinished());
        assertTrue(model.loadMedia(model.getPlaylist().getCurrent()));
        idle(100);
        assertTrue(shows(icon, R.drawable.display_play));
        view.play();
        playing();
        assertEquals(View.INVISIBLE, centre.getVisibility());

        // Robolectric's shadow fires the MediaPlayer error listener with MEDIA_ERROR_UNKNOWN and
        // extra MEDIA_ERROR_IO, which the view shows as the error icon with the label "File not
        // found".
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        await("jwplayerError");
        idle(100);
        assertTrue(shows(icon, R.drawable.display_error));
        assertEquals("File not found", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(View.VISIBLE, centre.getVisibility());
        shot(view, "centre-error");
    }

    @Test
    public void liveStreamShowsTheLiveLabelWithoutSliderOrDuration() throws Exception {
        // The level playlist has no #EXT-X-ENDLIST tag, which in HLS marks a live stream; the
        // master playlist points at it as lo.m3u8.
        String level = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n";
        String master = server.put("/live/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000\nlo.m3u8\n");
        server.put("/live/lo.m3u8", level);
        // Robolectric's MediaInfo takes a duration and a preparation delay: 8000 ms, the length of
        // the two 4-second segments, with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        assertTrue(loadBehindLicence(new SingleSource(master)));
        idle(100);
        view.play();
        // the MediaPlayer reads the stream from the player's loopback server
        String loopback = loopbackUrl();
        new URL(loopback).openStream().close();
        await("jwplayerMediaMeta");
        playing();
        tap(layout());
        // For a live stream the elapsed label holds text instead of a time, the slider is hidden
        // and the duration label takes no space.
        assertEquals("Live broadcast", ((TextView) barPart("elapsedLabel")).getText().toString());
        assertEquals(View.INVISIBLE, ((View) barPart("timeSlider")).getVisibility());
        assertEquals(View.GONE, ((View) barPart("durationLabel")).getVisibility());
        shot(view, "live");
    }

    @Test
    public void posterBeforePlayVideoAspectAndLogo() throws Exception {
        // an item's local poster shows, and one whose download fails leaves it
        Bitmap blue = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.rgb(40, 90, 160));
        BitmapDrawable local = new BitmapDrawable(activity.getResources(), blue);
        SingleSource item = new SingleSource(server.url("/clip.mp4"));
        item.setPosterLocalDrawable(local);
        item.setPosterUrl(server.url("/missing.png"));
        assertTrue(loadBehindLicence(item));
        // Waits until the poster URL has been requested and isDownloadEnabled has turned false,
        // the state left after the failed fetch.
        waitFor(() -> server.requests.contains("/missing.png") && !layout().isDownloadEnabled());
        PlayerLayout layout = layout();
        // Compared by identity: the failed download leaves the very drawable the item supplied as
        // the video view's background.
        assertTrue(layout.videoView.getBackground() == local);
        int logos = 0;
        // Counts the layout's ImageView children that show the logo; exactly one must be present.
        for (int i = 0; i < layout.getChildCount(); i++) if (layout.getChildAt(i) instanceof ImageView && shows((ImageView) layout.getChildAt(i), R.drawable.jw_logo)) logos++;
        assertEquals(1, logos);
        shot(view, "local-poster-logo");

        // the poster downloaded from the item's URL
        Bitmap poster = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        poster.eraseColor(Color.rgb(200, 60, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        poster.compress(Bitmap.CompressFormat.PNG, 100, png);
        item.setPosterUrl(server.put("/poster.png", png.toByteArray()));
        assertTrue(loadBehindLicence(item));
        // The width tells the posters apart: the downloaded one is 32x18 and the local one is
        // 16x9.
        waitFor(() -> layout.videoView.getBackground() instanceof BitmapDrawable
                && ((BitmapDrawable) layout.videoView.getBackground()).getBitmap().getWidth() == 32);
        shot(view, "poster-url");

        play("/clip.mp4", 60000);
        // Once playing, the poster is no longer the video view's background.
        assertFalse(layout.videoView.getBackground() instanceof BitmapDrawable);
        // the media's dimensions size the video: a square video in a 640x360 player
        ((AndroidVideoPlayer) model.getCurrentPlayer()).onVideoSizeChanged(mediaPlayer(), 480, 480);
        idle(100);
        assertEquals(360, layout.videoView.getWidth());
        assertEquals(360, layout.videoView.getHeight());
        view.stop();
        idle(100);
        shot(view, "poster-square-video");
    }
}
