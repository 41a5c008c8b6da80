/*
 * Holds an ordered list of media sources and a current index, loads items into the player
 * controller on request, and moves through them as each item finishes. A handler registered on the
 * event dispatcher at construction reacts to each media-complete event. It either advances with
 * next(), or on the last item marks the playlist finished, dispatches the playlist-complete event,
 * tells the listener, and may restart from the first item when repeat is on. Every navigation
 * method funnels through loadAndPlay, which updates the index, asks the controller to load the
 * source and optionally starts playback; removeListeners undoes the registration.
 */
package com.longtailvideo.jwplayer.playlist;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.Dimens;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.PlayerEvent;
import com.longtailvideo.jwplayer.media.source.JWMediaSource;
import com.longtailvideo.jwplayer.model.PlaybackManager;

import java.util.ArrayList;
import java.util.List;

public class DefaultPlaylist implements Playlist {

   private int currentIndex;
   private boolean finished;

   private List<JWMediaSource> mediaSources;

   private PlaybackManager eventDispatcher;
   private JWPlayerView playerView;

   private OnPlaylistCompleteListener playlistCompleteListener = null;
   private OnItemLoadedListener itemLoadedListener = null;
   private OnBeforeAutoRepeatPlaylistListener beforeRepeatListener = null;

   private EventListener<PlayerEvent> itemCompleteHandler = new EventListener<PlayerEvent>() {
      @Override
      public void onEvent(PlayerEvent event) {
         // With an empty list both indices are -1, so a completion event is treated as the end of
         // the playlist.
         if (getCurrentIndex() == getLastIndex()) {
            setFinished(true);

            eventDispatcher.dispatchEvent(new PlayerEvent("jwplayerPlaylistComplete"));

            if (playlistCompleteListener != null)
               playlistCompleteListener.onPlaylistComplete(DefaultPlaylist.this);

            if (shouldRepeat()) {
               // A null before-repeat listener allows the repeat; otherwise its return value
               // decides.
               if (beforeRepeatListener == null || beforeRepeatListener.onBeforeAutoRepeatPlaylist(DefaultPlaylist.this))
                  first();
            }
         } else {
            next();
         }
      }
   };

   public DefaultPlaylist(List<JWMediaSource> mediaSources, PlaybackManager eventDispatcher, JWPlayerView playerView) {
      this.eventDispatcher = eventDispatcher;
      this.playerView = playerView;
      this.mediaSources = new ArrayList<JWMediaSource>();

      // Sources that are null or lack a non-empty default URL are dropped, so indices count only
      // the kept sources.
      if (mediaSources != null)
         for (JWMediaSource source : mediaSources) {
            if (source != null && source.getDefaultURL() != null && !source.getDefaultURL().isEmpty())
               this.mediaSources.add(source);
         }

      // -1 means nothing has been loaded yet, and getCurrent returns null until an item loads.
      this.currentIndex = -1;
      this.eventDispatcher.addEventListener("jwplayerPlaylistMediaComplete", itemCompleteHandler);

   }

   public DefaultPlaylist(JWMediaSource mediaSource, PlaybackManager eventDispatcher, JWPlayerView playerView) {
      // An anonymous ArrayList subclass whose initializer adds the single source, or adds nothing
      // when it is null, which gives an empty playlist.
      this(new ArrayList<JWMediaSource>() {
         private static final long serialVersionUID = 1L;

         // Initialisation block
         {
            if (mediaSource != null)
               add(mediaSource);
         }
      }, eventDispatcher, playerView);
   }

   @Override
   public JWMediaSource getCurrent() {
      JWMediaSource source = null;
      if (mediaSources.size() > 0 && currentIndex >= 0)
         source = mediaSources.get(currentIndex);
      return source;
   }

   @Override
   public int getCurrentIndex() {
      return this.currentIndex;
   }

   @Override
   public int getLastIndex() {
      return getSize() - 1;
   }

   @Override
   public int getSize() {
      return this.mediaSources.size();
   }

   /**
    * An index outside 0..getLastIndex() returns null and leaves currentIndex and finished
    * untouched; for example, next() on the last of three items asks for index 3 and gets null.
    */
   private JWMediaSource loadItem(int index) {
      JWMediaSource source = null;

      if (index >= 0 && index <= getLastIndex()) {
         finished = false;
         currentIndex = index;
         source = mediaSources.get(getCurrentIndex());
      }

      return source;
   }

   public boolean loadFirst(boolean play) {
      return loadAndPlay(0, play);
   }

   @Override
   public boolean first() {
      // first and last start playback only when the view autostarts; next, previous and skipTo
      // always request play.
      return loadFirst(shouldAutoStart());
   }

   @Override
   public boolean last() {
      return loadAndPlay(getLastIndex(), shouldAutoStart());
   }

   @Override
   public boolean next() {
      return loadAndPlay(getCurrentIndex() + 1, true);
   }

   @Override
   public boolean previous() {
      return loadAndPlay(getCurrentIndex() - 1, true);
   }

   @Override
   public boolean skipTo(int index) {
      return loadAndPlay(index, true);
   }

   private boolean loadAndPlay(int itemIndex, boolean play) {
      boolean result = false;
      // Captured before loadItem moves the index, so the listener can be told which index the
      // playlist came from.
      int previousIndex = getCurrentIndex();
      JWMediaSource source = loadItem(itemIndex);

      // loadItem has already set currentIndex by this point, so the index stays on the new item
      // even if the controller refuses the source and false is returned.
      if (source != null && Dimens.getInstance(playerView).getPlayer().getController().loadSource(source)) {
         setFinished(false);

         if (itemLoadedListener != null)
            itemLoadedListener.onItemLoaded(this, itemIndex, itemIndex == 0, itemIndex == getLastIndex(), previousIndex);

         if (play) {
            result = playerView.play(true);
         } else {
            result = true;
         }
      }

      return result;
   }

   @Override
   public boolean isFinished() {
      return this.finished;
   }

   @Override
   public void setFinished(boolean isFinished) {
      this.finished = isFinished;
   }

   private boolean shouldAutoStart() {
      return playerView.isAutoStart();
   }

   private boolean shouldRepeat() {
      return playerView.isRepeat();
   }

   @Override
   public boolean isFirst() {
      return getCurrentIndex() == 0;
   }

   @Override
   public boolean isLast() {
      return getCurrentIndex() == getLastIndex();
   }

   @Override
   public void removeListeners() {
      this.eventDispatcher.removeEventListener("jwplayerPlaylistMediaComplete", itemCompleteHandler);
      this.setOnBeforeAutoRepeatPlaylistListener(null);
      this.setOnItemLoadedListener(null);
      this.setOnPlaylistCompleteListener(null);
   }

   @Override
   public void setOnItemLoadedListener(OnItemLoadedListener listener) {
      this.itemLoadedListener = listener;
   }

   @Override
   public void setOnBeforeAutoRepeatPlaylistListener(OnBeforeAutoRepeatPlaylistListener listener) {
      this.beforeRepeatListener = listener;
   }

   @Override
   public void setOnPlaylistCompleteListener(OnPlaylistCompleteListener listener) {
      this.playlistCompleteListener = listener;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Playlist: ");
      builder.append("Size='" + getSize() + "', ");
      builder.append("AutoStart='" + shouldAutoStart() + "', ");
      builder.append("Repeat='" + shouldRepeat() + "'");
      return builder.toString();
   }

}
