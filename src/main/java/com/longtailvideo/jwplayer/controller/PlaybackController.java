/*
 * Turns load, play, pause, stop and seek requests into calls on a PlaybackManager and its current
 * player, choosing each action from the Player's reported state. A playlistReady flag, set by the
 * load methods and by setPlaylistReady, gates togglePlayback and setPlaying. Each load method
 * stops the current player first. Starting from IDLE requests audio focus, and the focus listener
 * pauses playback when focus is lost.
 */
package com.longtailvideo.jwplayer.controller;

import android.content.Context;
import android.media.AudioManager;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.media.source.JWMediaSource;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.playlist.DefaultPlaylist;
import com.longtailvideo.jwplayer.playlist.Playlist;
import com.longtailvideo.jwplayer.Player;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.utils.license.LicenseManager;

import java.util.List;

public class PlaybackController {
    private static final String TAG = Logger.decrypt("");
    private boolean hasAudioFocus = false;
    private final Player player;
    private final PlaybackManager model;
    private boolean playlistReady = false;

    /**
     * Abandoning focus here keeps the system's focus state in line with hasAudioFocus starting as
     * false.
     */
    public PlaybackController(Player player, PlaybackManager model) {
        this.player = player;
        this.model = model;
        AudioManager audioManager = (AudioManager) player.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * When the license check fails this returns false without loading, though stop has already run
     * and playlistReady keeps its previous value.
     */
    public boolean loadSource(JWMediaSource source) {
        stop();
        boolean success = false;
        if (!LicenseManager.getInstance(player.getContext()).isEnterpriseOrAds()) {
            return success;
        }
        success = model.loadMedia(source);
        if (success) {
            Logger.debug(player.getContext().getString(R.string.jwplayerview_class_name),
                    player.getContext().getString(R.string.media_loaded_event) + source.toString());
            playlistReady = true;
        }
        return success;
    }

    public Playlist createPlaylistFromSource(JWMediaSource source) {
        stop();
        // A null playlist leaves playlistReady at its previous value, whereas
        // createPlaylistFromList resets it to false.
        Playlist playlist = model.setSingleItemPlaylist(source);
        if (playlist != null) {
            playlistReady = true;
            Logger.debug(player.getContext().getString(R.string.jwplayerview_class_name),
                    player.getContext().getString(R.string.playlist_created_event) + playlist.toString());
        }
        return playlist;
    }

    public Playlist createPlaylistFromList(List<JWMediaSource> sources) {
        stop();
        Playlist playlist = model.setPlaylist(sources);
        // A null or empty playlist clears playlistReady, so later play requests return false.
        if (playlist != null && playlist.getSize() > 0) {
            playlistReady = true;
            Logger.debug(player.getContext().getString(R.string.jwplayerview_class_name),
                    player.getContext().getString(R.string.playlist_created_event) + playlist.toString());
        } else {
            playlistReady = false;
        }

        return playlist;
    }

    /**
     * Returns true whenever the playlist is ready, even for a state the switch does not handle,
     * where nothing happens.
     */
    public boolean togglePlayback() {
        boolean success = false;
        if (playlistReady) {
            switch (player.getState()) {
                case IDLE:
                    setPlaying(true);
                    break;
                case PAUSED:
                    setPlaying(true);
                    break;
                case PLAYING:
                case BUFFERING:
                    setPlaying(false);
                    break;
            }
            success = true;
        }
        return success;
    }

    public void setPlaylistReady(boolean isReady) {
        playlistReady = isReady;
    }

    /**
     * When no playlist is ready, a play request fails but a pause request returns true with no
     * effect; otherwise the result is always true.
     */
    public boolean setPlaying(boolean play) {
        boolean success = true;
        if (!playlistReady) {
            if (play) {
                success = false;
            }
            return success;
        }
        if (play) {
            switch (player.getState()) {
                case IDLE:
                    // If the player was previously stopped, get rolling.
                    requestAudioFocus();

                    DefaultPlaylist playlist = model.getPlaylist();
                    // A finished playlist restarts from its first item; otherwise the finished
                    // flag is cleared and the current item plays.
                    if (playlist.isFinished()) {
                        playlist.loadFirst(true);
                    } else {
                        playlist.setFinished(false);
                        model.play();
                    }
                    break;
                case PAUSED:
                    // If the player was previously paused, resume.
                    model.getCurrentPlayer().play();
                    break;
            }
        } else {
            // A pause request while already PAUSED matches no case and does nothing.
            switch (player.getState()) {
                case PLAYING:
                case BUFFERING:
                    // If we're playing, pause.
                    model.getCurrentPlayer().pause();
                    break;
                case IDLE:
                    // Ignore, do nothing, we're already stopped.
                    break;
            }
        }
        return success;
    }

    /**
     * Logs a pause event and toggles playback.
     */
    public boolean pausePlayback() {
            // Because this toggles, calling it while paused or idle starts playback instead of
            // pausing.
            Logger.debug(player.getContext().getString(R.string.jwplayerview_class_name),
            player.getContext().getString(R.string.jw_player_event) + player.getContext().getString(
                    R.string.pause_event));
            return togglePlayback();
    }

    /**
     * setPaused(true) maps to setPlaying(false), the path the focus listener uses.
     */
    public boolean setPaused(boolean pause) {
            Logger.debug(player.getContext().getString(R.string.jwplayerview_class_name),
            player.getContext().getString(R.string.jw_player_event) + player.getContext().getString(
                    R.string.pause_event) + " State='" + pause + "'");

            return setPlaying(!pause);
    }

    /**
     * Acts only when the current player is PLAYING, BUFFERING or PAUSED, and returns false when
     * there is no current player or it is in another state.
     */
    public boolean stop() {
        boolean success = false;
        if (model.getCurrentPlayer() != null) {
            Logger.debug(player.getContext().getString(R.string.jwplayerview_class_name),
                    player.getContext().getString(R.string.jw_player_event) + player.getContext().getString(
                            R.string.stop_event));
            switch (model.getCurrentPlayer().getPlayerState()) {
                case PLAYING:
                case BUFFERING:
                case PAUSED:
                    model.getCurrentPlayer().stop();
                    success = true;
                    break;
            }
        }

        return success;
    }

    /**
     * Live streams are not seekable, so this returns false for them. A position of zero or less
     * restarts through stop and model.play instead of seeking, and PAUSED or BUFFERING also resume
     * playback afterwards.
     */
    public boolean seek(int pos) {
        boolean result = false;

        if (!model.getCurrentPlayer().isLive()) {
            Logger.debug(player.getContext().getString(R.string.jwplayerview_class_name),
                    player.getContext().getString(R.string.seek_event)
                            + " Position='" + pos + "'");

            switch (model.getCurrentPlayer().getPlayerState()) {
                case IDLE:
                    stop();
                    setPlaying(true);
                    // From IDLE playback is started first, and the seek is applied only for a
                    // positive position.
                    if (pos > 0) model.getCurrentPlayer().seek(pos);
                    result = true;
                    break;
                case PLAYING:
                    if (pos > 0) {
                        model.getCurrentPlayer().seek(pos);
                    } else {
                        stop();
                        model.play();
                    }
                    result = true;
                    break;
                case PAUSED:
                case BUFFERING:
                    if (pos > 0)
                        model.getCurrentPlayer().seek(pos);
                    else {
                        stop();
                        model.play();
                    }
                    result = true;
                    setPlaying(true);
                    break;
            }
        }
        return result;
    }

    /**
     * Returns early while focus is held; otherwise it asks for lasting focus on the music stream
     * and records whether it was granted.
     */
    private boolean requestAudioFocus() {
        if (this.hasAudioFocus) {
            return true;
        }
        Logger.trace(player.getContext().getString(R.string.jwplayerview_class_name), "");
        AudioManager audioManager = (AudioManager) player.getContext().getSystemService(Context.AUDIO_SERVICE);

        int status = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        this.hasAudioFocus = status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return this.hasAudioFocus;
    }
    /**
     * Both transient and permanent loss abandon focus, clear the flag and pause; regaining focus
     * only sets the flag and does not resume playback, and any other change is ignored.
     */
    final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            AudioManager audioManager = (AudioManager) player.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Pause playback
                audioManager.abandonAudioFocus(audioFocusListener);
                PlaybackController.this.hasAudioFocus = false;
                setPaused(true);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                PlaybackController.this.hasAudioFocus = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.abandonAudioFocus(audioFocusListener);
                PlaybackController.this.hasAudioFocus = false;
                // Pause playback
                setPaused(true);
            }
        }
    };
}
