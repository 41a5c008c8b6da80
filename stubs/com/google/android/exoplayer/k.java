// Stand-in for the ExoPlayer media engine as the player library names it (own code, only what the library calls).
// The player: it decodes nothing. prepare reports preparing then ready, with the duration and video size the
// platform's MediaMetadataRetriever gives for the media's URI; the position runs with the clock while playing.
package com.google.android.exoplayer;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class k {
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<c> listeners = new CopyOnWriteArrayList<c>();
    private final Runnable end = () -> state(5);
    private int state = 1;
    private boolean playWhenReady;
    private long position, anchor, duration = -1;

    /** Listener of the player's state: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended. */
    public interface c {
        void a(boolean playWhenReady, int playbackState);

        void a();

        void a(j error);
    }

    public static final class b {
        public static k a(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new k();
        }
    }

    public void a(c listener) {
        listeners.add(listener);
    }

    /** Prepares the renderers. */
    public synchronized void a(E... renderers) {
        state(2);
        handler.post(() -> {
            for (E renderer : renderers) {
                if (renderer != null && renderer.a != null && renderer.a.a != null) {
                    read(renderer.a.a, renderers);
                    break;
                }
            }
            state(4);
        });
    }

    public synchronized void a(boolean playWhenReady) {
        if (playWhenReady != this.playWhenReady) {
            anchor();
            this.playWhenReady = playWhenReady;
            if (state == 4) {
                state(4);
            }
        }
    }

    /** Seeks to a position in ms. */
    public synchronized void a(long positionMs) {
        anchor();
        position = positionMs;
        if (state >= 4) {
            state(4);
        }
    }

    public void a(Object target, int messageType, Object message) {
    }

    public void b(Object target, int messageType, Object message) {
    }

    public void a(int rendererIndex, boolean enabled) {
    }

    public Looper a() {
        return handler.getLooper();
    }

    public synchronized int b() {
        return state;
    }

    public synchronized boolean c() {
        return playWhenReady;
    }

    /** Duration in ms, -1 if unknown. */
    public synchronized long d() {
        return duration;
    }

    /** Position in ms. */
    public synchronized long e() {
        long p = position + (playWhenReady && state == 4 ? SystemClock.elapsedRealtime() - anchor : 0);
        return duration > 0 ? Math.min(p, duration) : p;
    }

    /** Releases the player: no more callbacks. */
    public synchronized void f() {
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private synchronized void anchor() {
        position = e();
        anchor = SystemClock.elapsedRealtime();
    }

    private synchronized void state(int newState) {
        anchor();
        state = newState;
        handler.removeCallbacks(end);
        if (playWhenReady && state == 4 && duration > 0) {
            handler.postDelayed(end, Math.max(0, duration - position));
        }
        final boolean ready = playWhenReady;
        handler.post(() -> {
            for (c listener : listeners) {
                listener.a(ready, newState);
            }
        });
    }

    private void read(String uri, E[] renderers) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            retriever.release();
            synchronized (this) {
                duration = ms != null ? Long.parseLong(ms) : -1;
            }
            for (E renderer : renderers) {
                if (renderer instanceof u && ((u) renderer).c != null && w != null && h != null) {
                    ((u) renderer).c.a(Integer.parseInt(w), Integer.parseInt(h), 1f);
                }
            }
        } catch (Exception e) {
            // the media stays of unknown duration and size
        }
    }
}
