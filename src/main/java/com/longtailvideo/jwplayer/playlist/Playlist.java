/*
 * Contract for an indexed list of media sources with navigation, a finished flag and three
 * callbacks; in DefaultPlaylist the navigation methods return false when nothing was loaded or
 * played.
 */
package com.longtailvideo.jwplayer.playlist;

import com.longtailvideo.jwplayer.media.source.JWMediaSource;

public interface Playlist {
   public int getLastIndex();

   public int getCurrentIndex();

   public JWMediaSource getCurrent();

   public boolean first();

   public boolean last();

   public boolean next();

   public boolean previous();

   public boolean skipTo(int index);

   public int getSize();

   public boolean isFinished();

   public void setFinished(boolean isFinished);

   public boolean isFirst();

   public boolean isLast();

   public void setOnItemLoadedListener(OnItemLoadedListener listener);

   public void setOnBeforeAutoRepeatPlaylistListener(OnBeforeAutoRepeatPlaylistListener listener);

   public void setOnPlaylistCompleteListener(OnPlaylistCompleteListener listener);

   public void removeListeners();

   /**
    * prevIndex is the index held before the load, which is -1 on the first load.
    */
   public interface OnItemLoadedListener {
      public void onItemLoaded(Playlist playlist, int index, boolean firstItem, boolean lastItem, int prevIndex);

   }

   public interface OnPlaylistCompleteListener {
      public void onPlaylistComplete(Playlist playlist);
   }

   /**
    * Returning false stops the automatic restart after the last item; DefaultPlaylist calls this
    * only when repeat is on.
    */
   public interface OnBeforeAutoRepeatPlaylistListener {
      public boolean onBeforeAutoRepeatPlaylist(Playlist playlist);
   }
}
