/*
 * Watches content changes and compares the music stream volume with the last value seen, telling a
 * listener when sound goes to or comes back from zero.
 */
package com.longtailvideo.jwplayer.events.listeners;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {

    public interface VolumeListener {
        void onMuteChanged(boolean muted);
    }

    private Context context;
    private VolumeListener listener;
    private int lastVolume;

    public VolumeObserver(Context context, VolumeListener listener) {
        // The no-argument Handler binds to the constructing thread's Looper, so onChange is
        // delivered on that thread.
        super (new Handler());
        this.context = context;
        this.listener = listener;
        this.lastVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Only transitions through zero notify: 5 to 3 just updates lastVolume, 3 to 0 reports
        // muted, and 0 to 4 reports unmuted.
        if (lastVolume - currentVolume != 0) {
            if (lastVolume == 0) {
                listener.onMuteChanged(false);
            }
            else if (currentVolume == 0) {
                listener.onMuteChanged(true);
            }
            lastVolume = currentVolume;
        }
    }
}
