/*
 * Collects caption tracks for a media item and delivers the cue for the current playback time.
 * reload rebuilds subtitles from MediaPlayer timed-text tracks (API 16 and up) and from the item's
 * subtitle files, read from CaptionCache paths and kept in parsedTracks. Embedded tracks are
 * selected on the MediaPlayer, which sends their text through its timed-text listener. File tracks
 * are queried on each jwplayerMediaTime event using the event position. selectedIndex indexes
 * subtitles and survives reload, so a reload reselects the same position.
 */
package com.longtailvideo.jwplayer.media.source.captions;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;

import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.media.source.JWMediaSource;
import com.longtailvideo.jwplayer.model.PlaybackManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class CaptionManager implements EventListener<MediaEvent> {

	public static final int NO_SELECTION = -1;
	private MediaPlayer mediaPlayer;
	private int itemType;
	private List<Subtitle> subtitles;
	/**
	 * Each file-based Subtitle's trackInfoIndex points into this list, while an embedded one
	 * points into the MediaPlayer track array.
	 */
	private List<main.java.subtitleFile.l> parsedTracks;
	private CaptionListener listener;
	private int selectedIndex;
	
	private PlaybackManager eventDispatcher = null;
	private main.java.subtitleFile.a_2 currentCue = null;
	private JWMediaSource mediaSource;
	
	public CaptionManager(JWMediaSource mediaSource, PlaybackManager eventDispatcher) {
		subtitles = new ArrayList<Subtitle>();
		parsedTracks = new ArrayList<main.java.subtitleFile.l>();
		
		selectedIndex = NO_SELECTION;
		
		this.mediaSource = mediaSource;
		this.eventDispatcher = eventDispatcher;
		this.itemType = mediaSource.getItemType();
		// Registers for time events so that onEvent can pick cues.
		eventDispatcher.addEventListener("jwplayerMediaTime", this);
	}

	private void loadSubtitleFiles() {
		List<Subtitle> subs = mediaSource.getSubtitleList();
		parsedTracks.clear();
		for(Subtitle sub: subs) {
			main.java.subtitleFile.l parsedTrack = null;
			
			try {
				main.java.subtitleFile.e parser = new main.java.subtitleFile.e();
				File file = new File(CaptionCache.getInstance().getCachedPath(sub));
				FileInputStream stream = new FileInputStream(file);
				// Any exception while opening or reading leaves parsedTrack null, and that
				// subtitle is skipped.
				parsedTrack = parser.a(file.getName(), stream);
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(parsedTrack != null) {
				
				// A result is kept only when its m field is true and its i is non-empty. The
				// Subtitle is then added to subtitles, and its trackInfoIndex is set to the new
				// last position of parsedTracks.
				if(parsedTrack.m && !parsedTrack.i.isEmpty()) {
					subtitles.add(sub);
					parsedTrack.g();
					if(parsedTracks.add(parsedTrack)) {
						sub.setTrackInfoIndex(parsedTracks.size() - 1);
					}
				}
			}
		}
	}
	
	private void loadAllTracks() {
		// Embedded tracks are added first, so they take the low indexes in subtitles and file
		// tracks follow them.
		loadEmbeddedTracks();
		loadSubtitleFiles();
		
	}

    @SuppressLint("NewApi")
	private void loadEmbeddedTracks() {
        if (mediaPlayer != null) {
        	try {
        		MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();

        		for(int i = 0 ; i < tracks.length ; i++) {
        			if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
        				// Stores the position within the getTrackInfo array, which selectTrack
        				// later passes to MediaPlayer.selectTrack.
        				Subtitle subtitle = new Subtitle(tracks[i].getLanguage());
        				subtitle.setTrackInfoIndex(i);
        				subtitles.add(subtitle);
        			}
        		}
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}

	public void reload() {
        subtitles.clear();
		
        // HLS items load only file subtitles, and types not listed, such as DASH or ads, get no
        // tracks. Below API 16 embedded tracks are skipped, since getTrackInfo does not exist
        // there.
        switch (itemType) {
        case JWMediaSource.ITEM_VIDEO:
        case JWMediaSource.ITEM_MULTIPLE_QUALITY:
        	if (Build.VERSION.SDK_INT >= 16) {
        		loadAllTracks();
        	}
            else {
            	loadSubtitleFiles();
            }
        	break;
        case JWMediaSource.ITEM_HLS:
            loadSubtitleFiles();
            break;
        default:
        	break;
        }
        
        if (hasSubtitles()) {
        	if (listener != null) {
            	listener.onTracksChanged();
            }
        // Reapplies the earlier selection by position and dispatches the selection event again. If
        // the list has shrunk below it, selectTrack only stores the index.
        if (selectedIndex != NO_SELECTION) {
            selectTrack(selectedIndex);
        }
        
        }
        
	}

	@SuppressLint("NewApi")
	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
		if (mediaPlayer != null && Build.VERSION.SDK_INT >= 16) {
			// Timed text is passed on only while an embedded track is selected, so it does not
			// override file cues. Null text becomes an empty string.
			mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
				@Override
				public void onTimedText(MediaPlayer mp, TimedText text) {
					if (listener != null && isEmbedded(selectedIndex)) {
						listener.onCueChanged(text == null ? "" : text.getText());
					}
				}
			});
		}
		notifyTracksChanged();
	}
	
	public void setListener(CaptionListener listener) {
		this.listener = listener;
	}

	private boolean isEmbedded(int index) {
		return index >= 0 && index < subtitles.size() && subtitles.get(index).getPathType() == Subtitle.SUBTITLE_PATH_TYPE_EMBED;
	}

	public List<Subtitle> getSubtitles() {
		return subtitles;
	}

	public boolean hasSubtitles() {
		return (!subtitles.isEmpty());
	}

	public void notifyTracksChanged() {
		if (hasSubtitles()) {
			if (listener != null) {
				listener.onTracksChanged();
			}
		}
		
	}

	@SuppressLint("NewApi")
	public void selectTrack(int index) {
		// The index is stored before the range check, so an out-of-range index is kept and applied
		// by a later reload.
		selectedIndex = index;
        if (selectedIndex < subtitles.size() && selectedIndex >= 0) {
        	Subtitle listItem = subtitles.get(selectedIndex);
        	if (isEmbedded(index) && mediaPlayer != null) {
        		try {
        			mediaPlayer.selectTrack(listItem.getTrackInfoIndex());
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
            
        	if (listItem !=null) {
        		// Dispatches the chosen Subtitle, so this needs the constructor that received a
        		// PlaybackManager.
        		MediaEvent event = new MediaEvent("jwplayerMediaClosedCaptionSelected");
            	event.setSubtitle(listItem);
            	eventDispatcher.dispatchEvent(event);
        	}
        }
	}

	@Override
	public void onEvent(MediaEvent event) {
		if (selectedIndex != NO_SELECTION) {
			if (event.getType().equalsIgnoreCase("jwplayerMediaTime")) {
				main.java.subtitleFile.a_2 captionToShow = null;
				if (selectedIndex >= 0 && selectedIndex < subtitles.size()) {
					Subtitle currentSubtitle = subtitles.get(selectedIndex);
					int trackInfoIndex = currentSubtitle.getTrackInfoIndex();
					// Embedded tracks are skipped here because their text comes from the
					// MediaPlayer listener.
					if (!isEmbedded(selectedIndex) && trackInfoIndex >= 0 && trackInfoIndex < parsedTracks.size()) {
						main.java.subtitleFile.l trackInfo = parsedTracks.get(trackInfoIndex);
						captionToShow = trackInfo.a(event.getPosition());
					}
				}
				
		        // Compares object references, so onCueChanged fires only when the result differs
		        // from the last one. A null result clears the text with an empty string.
		        if(currentCue != captionToShow) {
		        	if(captionToShow!= null) {
		        		listener.onCueChanged(captionToShow.e);
		        	} else {
		        		listener.onCueChanged("");
		        	}
		            currentCue = captionToShow;
		        }
			}
		}
		
		
	}

	/**
	 * Sets only the item type. No media source or dispatcher is stored, and no time events are
	 * registered.
	 */
	public CaptionManager(int itemType) {
		subtitles = new ArrayList<Subtitle>();
		parsedTracks = new ArrayList<main.java.subtitleFile.l>();
		selectedIndex = CaptionManager.NO_SELECTION;
		this.itemType = itemType;		
	}

	public void clearSelection() {
		if (selectedIndex != NO_SELECTION) {
			selectedIndex = NO_SELECTION;
		}
	}

	/**
	 * Enabling selects the first track. Enabling with no tracks, or disabling, clears the
	 * selection without notifying anyone.
	 */
	public void setSubtitlesEnabled(boolean subtitlesEnabled) {
		if (subtitlesEnabled && !subtitles.isEmpty()) {
			selectTrack(0);
		}
		else {
			clearSelection();
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	
}
