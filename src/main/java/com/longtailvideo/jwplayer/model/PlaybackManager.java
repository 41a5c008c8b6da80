/*
 * Coordinates main-content and ad playback for one player view through a lazily created singleton.
 * It holds a map of media players keyed by item type, a preloaded ad player and a preloaded next
 * content player, plus flags for buffering, transitions and pending playlist completion. loadMedia
 * and play set up players and, from AdManager and CaptionCache state, choose between starting an
 * ad, waiting in a buffering state, or resuming content. Player events reach listener objects that
 * route them to handlers, which record tracking events, fetch cue-point URLs, schedule ads and
 * return to content. A second path (saveState, playAdUrl, restoreState) plays ads while the
 * transitioning flag is set and reports to registered VideoAdPlayerCallback objects, and every
 * player event is also re-dispatched to this object's own listeners.
 */
package com.longtailvideo.jwplayer.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback;
import com.longtailvideo.jwplayer.Dimens;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.ads.model.AdCuePoint;
import com.longtailvideo.jwplayer.ads.model.AdMetadata;
import com.longtailvideo.jwplayer.ads.model.AdPod;
import com.longtailvideo.jwplayer.ads.model.AdSource;
import com.longtailvideo.jwplayer.events.AdEvent;
import com.longtailvideo.jwplayer.events.Event;
import com.longtailvideo.jwplayer.events.TypedEventDispatcher;
import com.longtailvideo.jwplayer.events.EventListener;
import com.longtailvideo.jwplayer.events.ErrorEvent;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.events.PlayerEvent;
import com.longtailvideo.jwplayer.events.PlayerStateEvent;
import com.longtailvideo.jwplayer.events.listeners.VolumeObserver;
import com.longtailvideo.jwplayer.media.AdManager;
import com.longtailvideo.jwplayer.media.AdMediaPlayer;
import com.longtailvideo.jwplayer.media.AdMediaProvider;
import com.longtailvideo.jwplayer.media.AdaptiveMediaProvider;
import com.longtailvideo.jwplayer.media.AndroidVideoPlayer;
import com.longtailvideo.jwplayer.media.ExoPlayerMedia;
import com.longtailvideo.jwplayer.media.HlsMedia;
import com.longtailvideo.jwplayer.media.HlsProxyPlayer;
import com.longtailvideo.jwplayer.media.LegacyNativePlayer;
import com.longtailvideo.jwplayer.media.MediaPlayerBase;
import com.longtailvideo.jwplayer.media.MultiQualityMedia;
import com.longtailvideo.jwplayer.media.MultipleQualityMediaPlayer;
import com.longtailvideo.jwplayer.media.PlayerState;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveController;
import com.longtailvideo.jwplayer.media.adaptive.AdaptiveQualityLevel;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;
import com.longtailvideo.jwplayer.media.source.JWMediaSource;
import com.longtailvideo.jwplayer.media.source.MultipleQualityMediaSource;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.longtailvideo.jwplayer.media.source.ad.AdBreak;
import com.longtailvideo.jwplayer.media.source.ad.Advertising;
import com.longtailvideo.jwplayer.media.source.captions.CaptionCache;
import com.longtailvideo.jwplayer.media.source.captions.CaptionManager;
import com.longtailvideo.jwplayer.media.source.captions.CaptionView;
import com.longtailvideo.jwplayer.playlist.DefaultPlaylist;
import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.tracking.event.AdErrorTrackingEvent;
import com.longtailvideo.jwplayer.tracking.event.ImpressionEvent;
import com.longtailvideo.jwplayer.tracking.event.ViewEvent;
import com.longtailvideo.jwplayer.tracking.event.WatchTimeEvent;
import com.longtailvideo.jwplayer.tracking.quantiles.AdaptiveQuantileTracker;
import com.longtailvideo.jwplayer.tracking.quantiles.QuartileTracker;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.utils.NetworkUtils;
import com.longtailvideo.jwplayer.utils.license.LicenseManager;
import com.longtailvideo.jwplayer.view.AdView;
import com.longtailvideo.jwplayer.view.components.controlbar.AdControlBar;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PlaybackManager extends TypedEventDispatcher {
	/**
	 * Tag passed with each log call and URL fetch made from this class.
	 */
	private static final String LOG_TAG = Logger.decrypt("");

	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static PlaybackManager instance = null;

	/**
	 * Ads scheduled at the current playback second, replaced by onMediaTime from
	 * AdManager.getAdsAt; adIndex points into it, and resumeMainContent empties it.
	 */
	private List<AdSource> ads = new ArrayList<AdSource>();

	/**
	 * Ad player preloaded by loadAdSource; startAd promotes it to currentPlayer and then sets this
	 * field back to null.
	 */
	private MediaPlayerBase adPlayer;
	private MediaPlayerBase currentPlayer;
	/**
	 * Content player preloaded by loadMainContent while an ad plays; resumeMainContent swaps it in
	 * instead of building a fresh player.
	 */
	private MediaPlayerBase nextPlayer;

	private JWPlayerView playerView = null;
	private AdSource currentAd = null;
	private JWMediaSource mediaSource;
	private DefaultPlaylist playlist;
	private String currentUrl, playlistUrl, adUrl;
	private AdaptiveQuantileTracker mediaQuantiles = null;
	private QuartileTracker adQuantiles = null;
	/**
	 * State of the content when an ad interrupted it; resumeMainContent loads and plays from the
	 * start when it is IDLE, and otherwise reloads and seeks to resumePosition.
	 */
	private PlayerState playerState = PlayerState.IDLE;
	/**
	 * playRequested is set by play and cleared by loadMedia, and onAdError resumes content only
	 * when it is set; buffering marks a wait for ads or captions, and the ad and caption callbacks
	 * clear it and continue.
	 */
	private boolean playRequested = false, buffering = false;
	/**
	 * playlistAdActive is true while the ad that follows content completion plays; it turns
	 * loadMainContent into a no-op and sends resumeMainContent into its completion branch.
	 */
	private boolean playlistAdActive = false, playlistCompletePending = false;
	/**
	 * Set by insertAd so that onAdsReady starts the ad returned by getPostRollAd instead of
	 * calling play.
	 */
	private boolean adInserted = false;
	/**
	 * Each quantile tracker is rebuilt from the duration carried by the first time event after the
	 * flag is set; play sets the content flag and startAd sets the ad flag.
	 */
	private boolean needsMediaQuantiles = true, needsAdQuantiles = true;
	/**
	 * resumePosition is the content position to seek to after an ad, in the same unit as
	 * event.getPosition(), with -1 for none; adIndex is the last index taken from ads, with -1
	 * before the first; lastSecond lets onMediaTime look up ads only once per second.
	 */
	private int resumePosition = -1, adIndex = -1, lastSecond = -1, selectedAudioTrack = 0;
	private SurfaceHolder surfaceHolder;

	/**
	 * Cue points of the current ad, sorted by start time; built on the first ad time event and
	 * reset to null by startAd and loadMedia.
	 */
	private List<AdCuePoint> pendingCues;
	/**
	 * Null until resetPlaybackState creates the list, so addAdCallback and removeAdCallback need
	 * that call to have run first.
	 */
	private List<VideoAdPlayerCallback> videoAdCallbacks = null;

	/**
	 * True while ads play through the callback path; the onMedia handlers then treat events from
	 * the main player as ad events.
	 */
	private boolean transitioning = false;
	private boolean playlistComplete = false;
	/**
	 * savedPosition, savedCaptionTrack and savedQualityLevel are captured by saveState and applied
	 * by restoreState, with -1 meaning nothing saved.
	 */
	private int savedPosition = -1;
    /**
     * Position recorded by pause during a transition or by savePositionAndPause; playAdUrl seeks
     * to it when it is above 0, and completion resets it to -1.
     */
    private int resumeTime = -1;
	private int savedCaptionTrack = -1;
	private int savedQualityLevel = -1;

	/**
	 * Registered on system settings whenever setupPlayer builds an ad player, so that mute changes
	 * during an ad fire cue points through muteListener.
	 */
	private VolumeObserver settingsObserver;
	private VolumeObserver.VolumeListener muteListener = new VolumeObserver.VolumeListener() {
		@Override
		public void onMuteChanged(boolean mute) {
			fireMuteCue(mute);
		}

	};

	/**
	 * Added to the ad view in startAd; only ad-view fullscreen events reach onAdFullscreen.
	 */
	private EventListener<FullscreenEvent> fullscreenListener = new EventListener<FullscreenEvent>() {
		@Override
		public void onEvent(FullscreenEvent e) {
			if (e.getEventName().equalsIgnoreCase("jwplayerAdViewFullscreen")) {
				onAdFullscreen(e);
			}
		}
	};

	/**
	 * Re-dispatches each player event unchanged to this object's listeners; attachPlayer and
	 * detachPlayer add and remove it.
	 */
	private EventListener<Event> playerForwarder = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			sendEvent(event);
		}
	};

	/**
	 * Names are compared case-insensitively, and each check runs on its own, so a single event
	 * reaches every handler whose name matches.
	 */
	private EventListener<MediaEvent> mediaEventListener = new EventListener<MediaEvent>() {
		@Override
		public void onEvent(MediaEvent event) {
			if (event.getEventName().equalsIgnoreCase("jwplayerMediaImpression")) {
				onMediaImpression(event);
			}
			if (event.getEventName().equalsIgnoreCase("jwplayerMediaTime")) {
				onMediaTime(event);
			}
			if (event.getEventName().equalsIgnoreCase("jwplayerMediaDuration")) {
				onMediaDuration(event);
			}
			if (event.getEventName().equalsIgnoreCase("jwplayerMediaComplete")) {
				onMediaComplete();
			}
			if (event.getEventName().equalsIgnoreCase("jwplayerMediaError")) {
				onMediaError(event);
			}
		}
	};

	/**
	 * Routes ad-player events by name in the same way as mediaEventListener.
	 */
	private EventListener<AdEvent> adEventListener = new EventListener<AdEvent>() {
		@Override
		public void onEvent(AdEvent event) {
			if (event.getEventName().equalsIgnoreCase("jwplayerAdPlayerState")) {
				onAdPlayerState(event);
			}
			if (event.getEventName().equalsIgnoreCase("jwplayerAdMediaTime")) {
				onAdMediaTime(event);
			}
			if (event.getEventName().equalsIgnoreCase("jwplayerAdMediaComplete")) {
				onAdMediaComplete();
			}
			if (event.getEventName().equalsIgnoreCase("jwplayerAdMediaError")) {
				onAdMediaError(event);
			}
			if (event.getEventName().equalsIgnoreCase("jwplayerAdImpression")) {
				onAdImpression(event);
			}
		}
	};

	/**
	 * Passed to CaptionCache.loadCaptions in loadMedia; only onHide acts.
	 */
	private CaptionView captionListener = new CaptionView() {
		@Override
		public void onShow() {
		}

		@Override
		public void onHide() {
			// Ends a caption wait: it reports the move out of BUFFERING and calls play again,
			// which now sees buffering cleared.
			if (buffering) {
				buffering = false;
				PlayerStateEvent state = new PlayerStateEvent("jwplayerPlayerState", playerState, PlayerState.BUFFERING);
				sendEvent(state);
				play();
			}
		}

		@Override
		public void onText(String text) {
		}
	};

	/**
	 * Passed to AdManager.start by loadMedia and insertAd.
	 */
	private AdManager.AdListener playerListener = new AdManager.AdListener() {

		@Override
		public void onAdsReady() {
			// Acts only when play or insertAd entered the buffering state, so a ready signal with
			// no waiting request is ignored.
			if (buffering) {
				buffering = false;
				PlayerStateEvent state = new PlayerStateEvent("jwplayerPlayerState", playerState, PlayerState.BUFFERING);
				sendEvent(state);

				// Ad requested through insertAd: tracking is set up with host digit 3, and the ad
				// is marked consumed so the time handlers do not schedule it again.
				if (adInserted) {
					currentAd = AdManager.getInstance().getPostRollAd();
					TrackingSession.getInstance().setClientVersion("1");
					TrackingSession.getInstance().setHostName("" + 3);
					TrackingSession.getInstance().setDomain(currentAd.getAdId());
					TrackingSession.getInstance().setReferrer(currentAd.getTitle());
					TrackingSession.getInstance().setMediaId(currentAd.getUrl());
					currentAd.setConsumed(true);
					startAd(currentAd);
					adInserted = false;
				} else {
					play();
				}
			}
		}

		@Override
		public void onAdError(String error, String title) {
			AdEvent errorEvent = new AdEvent("jwplayerAdVastError", title);
			errorEvent.setData(error);
			sendEvent(errorEvent);

			buffering = false;
			if (playRequested) {
				resumeMainContent();
			}
		}

		@Override
		public void onAdsRequested() {
		}
	};

	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private PlaybackManager() {
	}

	public static PlaybackManager getInstance() {
		if (instance == null) {
			instance = new PlaybackManager();
		}
		return instance;
	}

	// Players keyed by media item type
	private final SparseArray<MediaPlayerBase> players = new SparseArray<MediaPlayerBase>();
	/**
	 * One CaptionManager per content source, reused whenever that source is given a player again;
	 * ad managers are never stored here, and setting a playlist clears the map.
	 */
	private HashMap<JWMediaSource, CaptionManager> captionsByMedia = new HashMap<JWMediaSource, CaptionManager>();

	/**
	 * Needs setPlayerView to have been called, since the context comes from the view; a network
	 * that is still connecting counts as present.
	 */
	private boolean hasNetwork() {
		ConnectivityManager cm =
				(ConnectivityManager) playerView.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
				activeNetwork.isConnectedOrConnecting();
		return isConnected;
	}

	/**
	 * During a transition the duration goes to the tracking buffer value only; otherwise it also
	 * sets the elapsed value and the AdManager duration, then preloads the next ad.
	 */
	private void onMediaDuration(MediaEvent event) {
		if (isTransitioning()) {
			TrackingSession.getInstance().setBufferSeconds(event.getDuration());
		} else {
			TrackingSession.getInstance().setElapsedMs(event.getDuration());
			AdManager.getInstance().setDuration(event.getDuration());
			loadAdSource(AdManager.getInstance().getNextAd());
		}
	}

	/**
	 * Callbacks and the impression event fire only during a transition, but the next ad is
	 * preloaded in both cases.
	 */
	private void onMediaImpression(MediaEvent event) {
		if (isTransitioning()) {
			if (videoAdCallbacks != null) {
				for (VideoAdPlayerCallback callback : videoAdCallbacks) {
					callback.onPlay();
				}
			}
			TrackingSession.getInstance().addEvent(new ImpressionEvent());
		}

		AdManager.getInstance().setDuration(event.getDuration());
		loadAdSource(AdManager.getInstance().getNextAd());
	}

	/**
	 * Ad callbacks receive the error only when transitioning and the list exists, together with a
	 * tracking error of code 405; any other case becomes a player error event.
	 */
	private void onMediaError(MediaEvent event) {
		if (isTransitioning() && videoAdCallbacks != null) {
			for (VideoAdPlayerCallback callback : videoAdCallbacks) {
				callback.onError();
			}
			TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(405));
		} else {
			sendEvent(new ErrorEvent("jwplayerError", event.getMessage()));
		}
	}

	/**
	 * Ignored during transitions. Positions are cut to whole seconds, so 12750 becomes 12, and ads
	 * are looked up once per new second.
	 */
	private void onMediaTime(MediaEvent event) {
		if (!isTransitioning()) {
			int pos = event.getPosition() / 1000;
			if (needsMediaQuantiles) {
				AdManager.getInstance().setDuration(event.getDuration());
				mediaQuantiles = new AdaptiveQuantileTracker(event.getDuration());
				needsMediaQuantiles = false;
			}
			TrackingSession.getInstance().addEvent(mediaQuantiles.getEvent(pos));
			if (lastSecond != pos) {
				lastSecond = pos;
				AdSource adSource = null;
				ads = AdManager.getInstance().getAdsAt(pos);
				// With two ads due and adIndex at -1, ads[0] is taken and adIndex becomes 0; with
				// one ad and adIndex at 0 the test fails and adIndex returns to -1 for the next
				// slot.
				if (ads.size() > 0 && ads.size() - 1 > adIndex) {
					adSource = ads.get(++adIndex);
				} else {
					adIndex = -1;
				}
				// Consumed ads are skipped, so an ad plays at most once even if its second comes
				// round again after a seek.
				if (adSource != null && !adSource.isConsumed()) {
					resumePosition = event.getPosition();
					adSource.setConsumed(true);
					playAd(adSource);
				}
			}
		}
	}

	/**
	 * Three cases: an ad ending during a transition, IMA content ending, and content ending with
	 * the built-in ad flow.
	 */
	private void onMediaComplete() {
		if (isTransitioning()) {
			resumeTime = -1;
			if (videoAdCallbacks != null) {
				for (VideoAdPlayerCallback callback : videoAdCallbacks) {
					callback.onEnded();
				}
			}
		} else if (!isTransitioning() && AdManager.getInstance().isImaClient()) {
			if (AdManager.getInstance().getAdsLoader() != null) {
				AdManager.getInstance().getAdsLoader().contentComplete();
			}
			// playlistComplete makes restoreState report completion instead of reloading content;
			// the event is sent here at once only if AdManager was cancelled.
			playlistComplete = true;
			if (AdManager.getInstance().isCancelled()) {
				onPlaylistEvent(new PlayerEvent("jwplayerPlaylistMediaComplete"));
			}
		} else {
			if (mediaQuantiles != null) {
				TrackingSession.getInstance().addEvent(mediaQuantiles.getLastEvent());
			}
			// playlistCompletePending skips the last ad, for instance after a fatal post-roll
			// error; otherwise the last ad runs with host digit 2 and playlistAdActive set.
			if (!playlistCompletePending) {
				currentAd = AdManager.getInstance().getLastAd();
				if (currentAd != null) {
					playlistAdActive = true;
					TrackingSession.getInstance().resetMedia();
					TrackingSession.getInstance().setClientVersion("1");
					TrackingSession.getInstance().setHostName("" + 2);
					TrackingSession.getInstance().setDomain(currentAd.getAdId());
					TrackingSession.getInstance().setReferrer(currentAd.getTitle());
					TrackingSession.getInstance().setMediaId(currentAd.getUrl());
					startAd(currentAd);
				} else {
					onPlaylistEvent(new PlayerEvent("jwplayerPlaylistMediaComplete"));
				}
			} else {
				onPlaylistEvent(new PlayerEvent("jwplayerPlaylistMediaComplete"));
			}
		}
	}

	/**
	 * A non-fatal error shows the content view and returns to content at once. A fatal one is
	 * handled by the ad's position, with the cast matching the class that prepareAdPlayer builds
	 * for the current ExoPlayer setting.
	 */
	private void onAdMediaError(AdEvent event) {
		if (!event.isFatal()) {
			Dimens.getPlayerView(playerView).getActiveView().setVisibility(View.VISIBLE);
			resumeMainContent();
		} else {
			int adPosition;
			if (Dimens.isExoPlayerEnabled()) {
				adPosition = ((AdMediaProvider) adPlayer).getAdPosition();
			} else {
				adPosition = ((AdMediaPlayer) adPlayer).getAdPosition();
			}

			switch (adPosition) {
			// Mid-roll: the failed ad player is dropped and the next ad is preloaded in its place.
			case AdBreak.MID_ROLL:
				adPlayer = null;
				loadAdSource(AdManager.getInstance().getNextAd());
				break;
			// Post-roll: the ad player is dropped and completion is marked pending, so
			// onMediaComplete sends completion instead of starting the last ad.
			case AdBreak.POST_ROLL:
				adPlayer = null;
				playlistCompletePending = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fetches every impression URL of the current ad and fires cue types 1 and 0 before recording
	 * the impression.
	 */
	private void onAdImpression(AdEvent event) {
		if (currentAd != null) {
			for (String impressionUrl : currentAd.getImpressionUrls()) {
				NetworkUtils.fetchUrl(LOG_TAG, impressionUrl);
			}
		}
		fireCuePoints(1);
		fireCuePoints(0);
		TrackingSession.getInstance().addEvent(new ImpressionEvent());
		Logger.trace(Logger.decrypt(""), Logger.decrypt(""));

		// Preloads the next ad in the list without moving adIndex, which playNextAd advances
		// later; with none left, content is preloaded into nextPlayer.
		if (ads.size() > 0 && ads.size() - 1 > adIndex) {
			loadAdSource(ads.get(adIndex + 1));
		} else {
			loadMainContent();
		}
	}

	/**
	 * Entering fullscreen fires cue types 11 and 13, leaving it fires 12 and 14.
	 */
	private void onAdFullscreen(FullscreenEvent event) {
		if (event.isFullscreen()) {
			fireCuePoints(11);
			fireCuePoints(13);
		} else {
			fireCuePoints(12);
			fireCuePoints(14);
		}
	}

	/**
	 * adQuantiles must exist by now; the first ad time event creates it.
	 */
	private void onAdMediaComplete() {
		TrackingSession.getInstance().addEvent(adQuantiles.getLastEvent());
		fireCuePoints(5);
		playNextAd();
	}

	/**
	 * The quartile tracker is built from the first event of each ad, because startAd sets
	 * needsAdQuantiles again.
	 */
	private void onAdMediaTime(AdEvent event) {
		int pos = event.getPosition() / 1000;
		if (needsAdQuantiles) {
			adQuantiles = new QuartileTracker(event.getDuration());
			needsAdQuantiles = false;
		}
		ViewEvent adQuartiles = adQuantiles.getEvent(pos);
		if (adQuartiles != null) {
			TrackingSession.getInstance().addEvent(adQuartiles);
			TrackingSession.getInstance().setAutoPlayFlag(adQuartiles.getQuality());
		}

		// Built once per ad from cue types 2, 4, 3 and 18 and sorted, so the due cues always sit
		// at the front of the list.
		if (pendingCues == null && currentAd != null) {
			pendingCues = new ArrayList<AdCuePoint>();

			for (int i : new int[] {2, 4, 3, 18}) {
				List<AdCuePoint> cuePoints = AdPod.collectAdsOfType(currentAd, i);
				for (AdCuePoint adCuePoint : cuePoints) {
					pendingCues.add(adCuePoint);
				}
			}

			Collections.sort(pendingCues);
		}

		// Uses the raw position rather than whole seconds. With cues starting at 0, 5000, 5000 and
		// 10000 and a position of 5200, the first three are fired and removed and one stays.
		int currentPos = event.getPosition();
		if (pendingCues != null && pendingCues.size() > 0 &&
				currentPos >= pendingCues.get(0).getStartTime()) {
			List<AdCuePoint> pendingFires = new ArrayList<AdCuePoint>();
			AdCuePoint adCue = pendingCues.get(0);
			pendingFires.add(adCue);
			pendingCues.remove(adCue);
			List<AdCuePoint> removals = new ArrayList<AdCuePoint>();
			// The loop stops at the first cue that is not yet due, which relies on the sort above.
			for (AdCuePoint cue : pendingCues) {
				if (currentPos < cue.getStartTime())
					break;
				pendingFires.add(cue);
				removals.add(cue);
			}
			for (AdCuePoint cue : removals) {
				pendingCues.remove(cue);
			}

			for (AdCuePoint cue : pendingFires) {
				NetworkUtils.fetchUrl(LOG_TAG, cue.getUrl());
			}
		}
	}

	/**
	 * Resuming from PAUSED fires cue type 10; pausing fires type 8.
	 */
	private void onAdPlayerState(AdEvent event) {
		switch (event.getNewState()) {
		case PLAYING:
			if (event.getOldState() == PlayerState.PAUSED) {
				fireCuePoints(10);
			}
			break;
		case PAUSED:
			fireCuePoints(8);
			break;
		default:
			break;
		}
	}

	/**
	 * Fires cue type 17, used by skipAd.
	 */
	private void fireSkipCue() {
		fireCuePoints(17);
	}

	/**
	 * Does nothing without a current ad; otherwise fetches the URL of every cue point of the given
	 * type.
	 */
	private void fireCuePoints(int cuePointType) {
		if (currentAd != null) {
			List<AdCuePoint> cuePoints = AdPod.collectAdsOfType(currentAd, cuePointType);
			for (AdCuePoint cuePoint : cuePoints) {
				NetworkUtils.fetchUrl(LOG_TAG, cuePoint.getUrl());
			}
		}
	}

	/**
	 * Advances to the next due ad and marks it consumed; once the list is used up it is emptied
	 * and content resumes.
	 */
	private void playNextAd() {
		if (ads.size() > 0 && ads.size() - 1 > adIndex) {
			AdSource adSource = ads.get(++adIndex);
			adSource.setConsumed(true);
			playAd(adSource);
		} else {
			ads.clear();
			adIndex = 0;
			resumeMainContent();
		}
	}

	/**
	 * Stops content and records PAUSED so that resumeMainContent later seeks back to
	 * resumePosition; tracking uses host digit 1.
	 */
	private void playAd(AdSource adSource) {
		currentPlayer.stop();
		playerState = PlayerState.PAUSED;
		currentAd = adSource;
		TrackingSession.getInstance().setClientVersion("1");
		TrackingSession.getInstance().setHostName("" + 1);
		TrackingSession.getInstance().setDomain(currentAd.getAdId());
		TrackingSession.getInstance().setReferrer(currentAd.getTitle());
		TrackingSession.getInstance().setMediaId(currentAd.getUrl());

		// startAd is posted to the main looper, so it runs on the UI thread after the current
		// event finishes; it reads currentAd when it runs.
		new Handler(playerView.getContext().getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				startAd(currentAd);
			}
		});
	}

	private void fireMuteCue(boolean muted) {
		if (muted) {
			fireCuePoints(6);
		} else {
			fireCuePoints(7);
		}
	}

	/**
	 * Preloads content into nextPlayer with auto-start while an ad plays; skipped while the
	 * post-content ad is active, because nothing follows it.
	 */
	private void loadMainContent() {
		if (!playlistAdActive) {
			Logger.trace(Logger.decrypt(""), Logger.decrypt(""));
			playlistUrl = mediaSource.getDefaultURL();
			prepareNextPlayer(mediaSource.getItemType());
			nextPlayer.setAutoStart(true);
			nextPlayer.setLoaded(true);
			nextPlayer.load(playlistUrl);
		}
	}

	/**
	 * Ignores null ads, the ad already current, and consumed ads. currentAd changes before the
	 * player is built, so a repeated call for the same ad is dropped.
	 */
	private void loadAdSource(AdSource adSource) {
		if (adSource != null && currentAd != adSource && !adSource.isConsumed()) {

			currentAd = adSource;

			if (currentAd != null && currentAd.getPlayableSource() != null) {
				Logger.trace(Logger.decrypt(""), Logger.decrypt(""));
				SingleSource adTrackObject = currentAd.getPlayableSource();
				adTrackObject.setAdvertising(true);
				int adType = adTrackObject.getItemType();

				adUrl = adTrackObject.getDefaultURL();
				prepareAdPlayer(adType);
				adPlayer.setAutoStart(true);
				adPlayer.setLoaded(true);
				adPlayer.load(adUrl);
				// The ad position and error URLs are set after load, on the class matching the
				// ExoPlayer setting.
				if (Dimens.isExoPlayerEnabled()) {
					((AdMediaProvider) adPlayer).setAdPosition(-1);
					((AdMediaProvider) adPlayer).setErrorUrls(currentAd.getErrorUrls());
				} else {
					((AdMediaPlayer) adPlayer).setAdPosition(-1);
					((AdMediaPlayer) adPlayer).setErrorUrls(currentAd.getErrorUrls());
				}
			}
		}
	}

	/**
	 * Stops the ad player, unregisters the volume observer, clears all per-ad state and removes
	 * the ad player from the map before picking a content path.
	 */
	private void resumeMainContent() {

		currentPlayer.stop();
		if (settingsObserver != null) {
			playerView.getContext()
			.getContentResolver()
			.unregisterContentObserver(settingsObserver);
		}

		currentAd = null;
		adIndex = -1;
		ads.clear();
		players.remove(JWMediaSource.ITEM_AD_SOURCE);
		Dimens.resetPlayerView(playerView);

		if (!playlistAdActive) {
			// No preloaded player: the URL is validated as in loadMedia and a fresh player is set
			// up.
			if (nextPlayer == null) {
				currentPlayer = null;
				String videoUrl = mediaSource.getDefaultURL();

				// An empty URL skips the check; one with a protocol such as rtmp or ftp, or one
				// that cannot be parsed at all, sends a media error and returns.
				if (!videoUrl.isEmpty()) {
					String protocol = null;
					try {
						protocol = new URL(videoUrl).getProtocol();
						if (!protocol.equals("http") && !protocol.equals("https")) {
							Logger.error(LOG_TAG, Logger.decrypt("") + protocol + Logger.decrypt(""));
							sendEvent(new MediaEvent("jwplayerMediaError", "File not found"));
							return;
						}
					} catch (MalformedURLException e) {
						Logger.error(LOG_TAG, Logger.decrypt("") + videoUrl + Logger.decrypt(""));
						sendEvent(new MediaEvent("jwplayerMediaError", "File not found"));
						return;
					}
				}

				currentUrl = videoUrl;
				setupPlayer(mediaSource.getItemType());

				currentPlayer.updatePlayerState(playerState);
				currentPlayer.setLoaded(true);
				// IDLE means content had not started, so it simply loads and plays; otherwise it
				// reports the state change to IDLE, reattaches captions and seeks to
				// resumePosition when it is above 0.
				if (playerState == PlayerState.IDLE) {
					currentPlayer.load(currentUrl);
					currentPlayer.play();
				} else {
					sendEvent(new PlayerStateEvent("jwplayerPlayerState", playerState,
						PlayerState.IDLE));
					currentPlayer.load(currentUrl);
					attachPlayer(currentPlayer);
					CaptionManager manager = currentPlayer.getCaptionsSource();
					if (manager != null) {
						manager.notifyTracksChanged();
					}

					currentPlayer.play();
					if (resumePosition > 0) {
						currentPlayer.seek(resumePosition);
					}
				}
			} else {
				// Preloaded player: it replaces the current one, auto-start is turned off because
				// play is called here, and it seeks to the saved position.
				currentPlayer.stop();
				currentPlayer = nextPlayer;
				nextPlayer = null;
				currentUrl = mediaSource.getDefaultURL();

				attachPlayer(currentPlayer);
				CaptionManager manager = currentPlayer.getCaptionsSource();
				if (manager != null) {
					manager.notifyTracksChanged();
				}

				currentPlayer.setAutoStart(false);
				currentPlayer.play();
				if (resumePosition > 0) {
					currentPlayer.seek(resumePosition);
				}
			}
			Dimens.getPlayerView(playerView).getActiveView().setControlBarVisibility(true);
			// Preloads the next scheduled ad before content reaches it.
			loadAdSource(AdManager.getInstance().getNextAd());
		} else {
			// Post-content ad finished: players are rebuilt and content is set up without loading;
			// playlistCompletePending stays true only while the completion event is dispatched.
			removeMainListeners();
			createPlayers();
			playlistAdActive = false;
			playlistCompletePending = true;
			currentUrl = mediaSource.getDefaultURL();
			setupPlayer(mediaSource.getItemType());
			Dimens.getPlayerView(playerView).getActiveView().setControlBarVisibility(true);
			currentPlayer.setLoaded(true);
			onPlaylistEvent(new PlayerEvent("jwplayerPlaylistMediaComplete"));
			playlistCompletePending = false;
		}
	}

	/**
	 * Stops and detaches the old current player first, so only one player forwards events at a
	 * time.
	 */
	private void setupPlayer(int type) {
		if (currentPlayer != null) {
			detachPlayer(currentPlayer);
			currentPlayer.stop();
		}

		// Ad items get a new ad player each time, which replaces the map entry; the previous
		// volume observer is unregistered before a new one is registered, so only one stays
		// active.
		if (type == JWMediaSource.ITEM_AD_SOURCE) {
			players.remove(JWMediaSource.ITEM_AD_SOURCE);
			if (Dimens.isExoPlayerEnabled()) {
				currentPlayer = new AdMediaProvider(Dimens.getAdPlayerView(playerView), this);
			} else {
				currentPlayer = new AdMediaPlayer(this);
			}
			currentPlayer.addEventListener("jwplayerAdMediaTime", adEventListener);
			currentPlayer.addEventListener("jwplayerAdMediaComplete", adEventListener);
			currentPlayer.addEventListener("jwplayerAdMediaError", adEventListener);
			currentPlayer.addEventListener("jwplayerAdImpression", adEventListener);
			currentPlayer.addEventListener("jwplayerAdPlayerState", adEventListener);

			if (settingsObserver != null) {
				playerView.getContext()
				.getContentResolver()
				.unregisterContentObserver(settingsObserver);
			}
			settingsObserver = new VolumeObserver(playerView.getContext(), muteListener);
			playerView.getContext()
			.getContentResolver()
			.registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

			if (currentAd != null) {
				if (Dimens.isExoPlayerEnabled()) {
					((AdMediaProvider) currentPlayer).setErrorUrls(currentAd.getErrorUrls());
				} else {
					((AdMediaPlayer) currentPlayer).setErrorUrls(currentAd.getErrorUrls());
				}
			}
			attachPlayer(currentPlayer);
			players.put(JWMediaSource.ITEM_AD_SOURCE, currentPlayer);
		} else {

			// Content types reuse the player built by createPlayers, so createPlayers must have
			// run for this type.
			currentPlayer = players.get(type);

			currentPlayer.addEventListener("jwplayerMediaTime", mediaEventListener);
			currentPlayer.addEventListener("jwplayerMediaComplete", mediaEventListener);
			currentPlayer.addEventListener("jwplayerMediaError", mediaEventListener);
			currentPlayer.addEventListener("jwplayerMediaImpression", mediaEventListener);
			currentPlayer.addEventListener("jwplayerMediaDuration", mediaEventListener);
			attachPlayer(currentPlayer);
		}

		// Multi-quality players need the whole source to choose among its qualities; the cast
		// depends on the ExoPlayer setting as in createPlayers.
		if (type == JWMediaSource.ITEM_MULTIPLE_QUALITY) {
			if (Dimens.isExoPlayerEnabled()) {
				((MultiQualityMedia) currentPlayer).setMediaSource((MultipleQualityMediaSource) mediaSource);
			} else {
				((MultipleQualityMediaPlayer) currentPlayer).setQualitySource((MultipleQualityMediaSource) mediaSource);
			}
		}
		attachCaptions(type, mediaSource, currentPlayer);
		attachPlayer(currentPlayer);

		// Attaches the surface saved by setSurface, which may be null if none was given yet.
		currentPlayer.attachSurface(surfaceHolder);
	}

	/**
	 * Like the content part of setupPlayer, but it leaves currentPlayer and the surface untouched;
	 * it registers complete, time, impression and duration listeners only.
	 */
	private void prepareNextPlayer(int type) {

		nextPlayer = players.get(type);

		nextPlayer.addEventListener("jwplayerMediaComplete", mediaEventListener);
		nextPlayer.addEventListener("jwplayerMediaTime", mediaEventListener);
		nextPlayer.addEventListener("jwplayerMediaImpression", mediaEventListener);
		nextPlayer.addEventListener("jwplayerMediaDuration", mediaEventListener);

		if (type == JWMediaSource.ITEM_MULTIPLE_QUALITY) {
			if (Dimens.isExoPlayerEnabled()) {
				((MultiQualityMedia) nextPlayer).setMediaSource((MultipleQualityMediaSource) mediaSource);
			} else {
				((MultipleQualityMediaPlayer) nextPlayer).setQualitySource((MultipleQualityMediaSource) mediaSource);
			}
		}

		attachCaptions(type, mediaSource, nextPlayer);
		attachPlayer(nextPlayer);
	}

	/**
	 * Only ad item types build a player; any other type leaves adPlayer as it was.
	 */
	private void prepareAdPlayer(int type) {

		if (type == JWMediaSource.ITEM_AD_SOURCE) {
			players.remove(JWMediaSource.ITEM_AD_SOURCE);
			if (Dimens.isExoPlayerEnabled()) {
				adPlayer = new AdMediaProvider(Dimens.getAdPlayerView(playerView), this);
			} else {
				adPlayer = new AdMediaPlayer(this);
			}
			adPlayer.addEventListener("jwplayerAdMediaTime", adEventListener);
			adPlayer.addEventListener("jwplayerAdMediaComplete", adEventListener);
			adPlayer.addEventListener("jwplayerAdMediaError", adEventListener);
			adPlayer.addEventListener("jwplayerAdImpression", adEventListener);

			attachCaptions(type, mediaSource, adPlayer);
			attachPlayer(adPlayer);

			players.put(JWMediaSource.ITEM_AD_SOURCE, adPlayer);
		}
	}

	/**
	 * Content sources share the cached manager; ad players get a new manager built from the type
	 * alone, which is not cached.
	 */
	private void attachCaptions(int type, JWMediaSource media, MediaPlayerBase player) {
		CaptionManager captionManager = captionsByMedia.get(media);
		if (captionManager == null) {
			if (type != JWMediaSource.ITEM_AD_SOURCE) {
				captionManager = new CaptionManager(media, this);
				captionsByMedia.put(media, captionManager);
			} else {
				captionManager = new CaptionManager(type);
			}
		}
		player.setCaptionsSource(captionManager);
	}

	/**
	 * Releases every player, then builds one per supported type for the current ExoPlayer setting;
	 * the DASH provider exists only on the ExoPlayer path.
	 */
	private void createPlayers() {

		releasePlayers();

		if (Dimens.isExoPlayerEnabled()) {
			players.put(JWMediaSource.ITEM_VIDEO,
				new ExoPlayerMedia(Dimens.getPlayerView(playerView), this));
			players.put(JWMediaSource.ITEM_MULTIPLE_QUALITY, new MultiQualityMedia(
				Dimens.getPlayerView(playerView), this));
			players.put(JWMediaSource.ITEM_HLS, new HlsMedia(
				Dimens.getPlayerView(playerView), this));
			players.put(JWMediaSource.ITEM_DASH, new AdaptiveMediaProvider(
				Dimens.getPlayerView(playerView), this));
		} else {
			players.put(JWMediaSource.ITEM_VIDEO, new AndroidVideoPlayer(
				Dimens.getPlayerView(playerView), this));
			players.put(JWMediaSource.ITEM_MULTIPLE_QUALITY, new MultipleQualityMediaPlayer(
				Dimens.getPlayerView(playerView), this));

			// On the older path, SDK 15 and below use LegacyNativePlayer for HLS unless the
			// release string begins with 4.0.4.
			if (android.os.Build.VERSION.SDK_INT <= 15 && !Build.VERSION.RELEASE.startsWith("4.0.4")) {
				players.put(JWMediaSource.ITEM_HLS,
					new LegacyNativePlayer(Dimens.getPlayerView(playerView), this));
			} else {
				players.put(JWMediaSource.ITEM_HLS,
					new HlsProxyPlayer(Dimens.getPlayerView(playerView), this));
			}
		}
		// Leaves the video player current, so callers that need another type call setupPlayer
		// afterwards.
		currentPlayer = players.get(JWMediaSource.ITEM_VIDEO);
	}

	/**
	 * Stops the preloaded ad player and each player in the map, then empties the map and forgets
	 * the preloaded ad URL.
	 */
	private void releasePlayers() {
		if (adPlayer != null) {
			adPlayer.stop();
			adPlayer = null;
		}
		for (int i = 0; i < players.size(); i++) {
			int mediaType = players.keyAt(i);
			MediaPlayerBase mediaPlayer = players.get(mediaType);
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
		}
		players.clear();
		adUrl = null;
	}

	/**
	 * Clears cue and quartile state so the next ad time event rebuilds them for this ad.
	 */
	private void startAd(AdSource ad) {
		pendingCues = null;
		needsAdQuantiles = true;

		if (ad != null && ad.getPlayableSource() != null) {
			currentPlayer.stop();

			final AdView view = (AdView) Dimens.getAdPlayerView(playerView).getActiveView();
			view.setVisibility(View.VISIBLE);
			view.addEventListener("jwplayerAdViewFullscreen", fullscreenListener);
			view.setControlBarVisibility(true);
			((AdControlBar) view.getControlBar()).setCountDownMessage(mediaSource.getAdvertising()
				.getAdMessage());

			// The ad's own skip offset is used when positive; otherwise the advertising default
			// applies, and if neither is positive no skip offset is set.
			int offset = AdPod.findSequence(ad);
			if (offset > 0) {
				view.setSkipOffset(offset);
			} else {
				offset = mediaSource.getAdvertising().getSkipOffest();
				if (offset > 0) {
					view.setSkipOffset(offset);
				}
			}

			AdMetadata adVariableLink = AdPod.findPrimaryMetadata(ad);
			if (adVariableLink != null) {
				view.setClickTroughLink(adVariableLink.getValue());
			}
			view.setClickTrackingLink(AdPod.collectTrackingUrls(ad));

			// Without a preloaded ad player, one is built and loaded now; otherwise the preloaded
			// player, loaded with auto-start, is promoted and played.
			if (adPlayer == null) {
				SingleSource adTrackObject = ad.getPlayableSource();
				adTrackObject.setAdvertising(true);
				setupPlayer(adTrackObject.getItemType());
				currentPlayer.load(adTrackObject.getDefaultURL());
				if (Dimens.isExoPlayerEnabled()) {
					((AdMediaProvider) currentPlayer).setErrorUrls(ad.getErrorUrls());
				} else {
					((AdMediaPlayer) currentPlayer).setErrorUrls(ad.getErrorUrls());
				}
			} else {
				currentPlayer = null;
				currentPlayer = adPlayer;
				currentUrl = adUrl;
				adPlayer = null;
				adUrl = null;
				currentPlayer.play();
			}
		} else {
			// No playable media: the content state and last position are kept, and during a
			// mid-roll the buffering state is reported once until ads are ready.
			playerState = getPlayerState();
			resumePosition = currentPlayer.getLastPosition();
			if (AdManager.getInstance().getState() == AdManager.MID && !buffering) {
				buffering = true;
				PlayerStateEvent state = new PlayerStateEvent("jwplayerPlayerState",
					PlayerState.BUFFERING, playerState);
				sendEvent(state);
			}
		}
	}

	/**
	 * Rebuilds all players; the current player becomes the video player.
	 */
	public void resetPlayers() {
		createPlayers();
	}

	public void setPlayerView(JWPlayerView playerView) {
		this.playerView = playerView;
	}

	/**
	 * Returns true only after the media is accepted and its player set up; a null source returns
	 * false with no state changed.
	 */
	public boolean loadMedia(JWMediaSource media) {
		boolean validMedia = false;

		if (media != null) {
			createPlayers();
			TrackingSession.getInstance().resetPlayback();

			playRequested = false;
			pendingCues = null;
			selectedAudioTrack = 0;
			mediaSource = media;

			CaptionCache.getInstance().loadCaptions(mediaSource, captionListener);

			AdManager manager = AdManager.getInstance();
			// Sources carrying advertising need an ads-edition license; without one it returns
			// false after players were already rebuilt.
			if (media.getAdvertising() != null &&
					!LicenseManager.getInstance(playerView.getContext()).isAdsEdition()) {
				return validMedia;
			}

			manager.start(playerView.getContext(), media, playerView, playerListener);

			String videoUrl = media.getDefaultURL();

			// An empty URL passes; one with a protocol other than http or https, or one that
			// cannot be parsed, sends a media error and returns false, although AdManager has
			// already been started.
			if (!videoUrl.isEmpty()) {
				String protocol = null;
				try {
					protocol = new URL(videoUrl).getProtocol();
					if (!protocol.equals("http") && !protocol.equals("https")) {
						Logger.error(LOG_TAG, Logger.decrypt("") + protocol + Logger.decrypt(""));
						sendEvent(new MediaEvent("jwplayerMediaError", "File not found"));
						return validMedia;
					}
				} catch (MalformedURLException e) {
					Logger.error(LOG_TAG, Logger.decrypt("") + videoUrl + Logger.decrypt(""));
					sendEvent(new MediaEvent("jwplayerMediaError", "File not found"));
					return validMedia;
				}
			}

			currentUrl = videoUrl;
			TrackingSession.getInstance().setErrorInfo(currentUrl);
			setupPlayer(media.getItemType());
			MediaEvent mediaEvent = new MediaEvent("jwplayerMediaSelected");
			mediaEvent.setUrl(videoUrl);
			sendEvent(mediaEvent);
			validMedia = true;
		}

		return validMedia;
	}

	/**
	 * Removes the old playlist's listeners and clears both caption caches so managers from earlier
	 * media are not reused; needs setPlayerView first.
	 */
	public DefaultPlaylist setPlaylist(List<JWMediaSource> feed) {
		if (playlist != null) {
			playlist.removeListeners();
		}
		CaptionCache.getInstance().setContext(playerView.getContext());
		CaptionCache.getInstance().clearCache();
		playlist = new DefaultPlaylist(feed, this, playerView);
		captionsByMedia.clear();
		return playlist;
	}

	/**
	 * Same as setPlaylist for a single source.
	 */
	public DefaultPlaylist setSingleItemPlaylist(JWMediaSource source) {
		if (playlist != null) {
			playlist.removeListeners();
		}
		CaptionCache.getInstance().setContext(playerView.getContext());
		CaptionCache.getInstance().clearCache();
		playlist = new DefaultPlaylist(source, this, playerView);
		captionsByMedia.clear();
		return playlist;
	}

	/**
	 * Each call rebuilds every player and resets resumePosition and the content quantiles; the
	 * caption and ad callbacks call it again after a wait.
	 */
	public void play() {

		if (!hasNetwork()) {
			sendEvent(new MediaEvent("jwplayerMediaError", "No network conection"));
		} else {
			createPlayers();
			playRequested = true;
			resumePosition = -1;
			needsMediaQuantiles = true;
			setTransitioning(false);

			if (currentUrl != null) {
				int adState = AdManager.getInstance().getState();
				// && binds tighter than ||, so buffering alone enters the ad branch, while the
				// PRE, OVERLAY and POST states need captions loaded too.
				if (buffering || (adState == AdManager.PRE ||
						adState == AdManager.OVERLAY ||
						adState == AdManager.POST) &&
						CaptionCache.getInstance().getState() == CaptionCache.STATE_LOADED) {
					// IMA clients, outside overlays, reset the transition state and hand off to
					// the IMA manager.
					if (AdManager.getInstance().isImaClient() &&
							adState != AdManager.OVERLAY) {
						resetPlaybackState();
						Dimens.resetPlayerView(playerView);
						AdManager.getInstance().initManager();
					} else {
						// Otherwise the current ad starts with host digit 0; without a playable
						// ad, the next ad is preloaded and content is loaded into the current
						// player.
						currentAd = AdManager.getInstance().getCurrentAd();
						if (currentAd != null && currentAd.getPlayableSource() != null) {
							startAd(currentAd);
							TrackingSession.getInstance().resetMedia();
							TrackingSession.getInstance().setClientVersion("1");
							TrackingSession.getInstance().setHostName("" + 0);
							TrackingSession.getInstance().setDomain(currentAd.getAdId());
							TrackingSession.getInstance().setReferrer(currentAd.getTitle());
							TrackingSession.getInstance().setMediaId(currentAd.getUrl());
						} else {
							loadAdSource(AdManager.getInstance().getNextAd());
							Dimens.resetPlayerView(playerView);
							Dimens.getPlayerView(playerView).getActiveView().setVisibility(View.VISIBLE);
							Dimens.getPlayerView(playerView).getActiveView()
								.setControlBarVisibility(true);
							setupPlayer(mediaSource.getItemType());
							currentPlayer.load(currentUrl);
						}
					}
				} else if (adState == AdManager.MID ||
					CaptionCache.getInstance().getState() == CaptionCache.STATE_LOADING) {
					if (!buffering) {
						buffering = true;
						PlayerStateEvent state = new PlayerStateEvent("jwplayerPlayerState",
							PlayerState.BUFFERING, PlayerState.IDLE);
						sendEvent(state);
					}
				} else {
					resumeMainContent();
				}
			}
		}
	}

	/**
	 * Returns false without doing anything unless the license is ads edition and the client is not
	 * IMA. Otherwise content is paused at its position and buffering is entered until onAdsReady
	 * starts the ad.
	 */
	public boolean insertAd(String adUrl) {
		boolean adSuccess = false;
		if (LicenseManager.getInstance(playerView.getContext()).isAdsEdition() &&
				!AdManager.getInstance().isImaClient()) {
			currentPlayer.pause();
			resumePosition = currentPlayer.getPosition();
			sendEvent(new PlayerStateEvent("jwplayerPlayerState", PlayerState.BUFFERING, PlayerState.IDLE));
			buffering = true;
			adInserted = true;
			AdBreak adBreak = new AdBreak(AdBreak.PLAY_AD, adUrl);
			// With no media loaded, a bare source holding only the ad break is created; otherwise
			// the break is added to the existing advertising, which is created if absent, and
			// AdManager is started again.
			if (mediaSource == null) {
				JWMediaSource source = new SingleSource();
				Advertising advertising = new Advertising(Advertising.VAST_CLIENT, "This Ad Ends in: ", -1);
				advertising.addBreak(adBreak);
				source.setAdvertising(advertising);
				mediaSource = source;
				AdManager.getInstance().start(playerView.getContext(), source, playerView,
					playerListener);
			} else {
				Advertising advertising = mediaSource.getAdvertising();
				if (advertising == null) {
					advertising = new Advertising(Advertising.VAST_CLIENT, "This Ad Ends in: ", -1);
				}
				advertising.addBreak(adBreak);
				mediaSource.setAdvertising(advertising);
				AdManager.getInstance().start(playerView.getContext(), mediaSource, playerView,
					playerListener);
			}
			adSuccess = true;
		}
		return adSuccess;
	}

	public MediaPlayerBase getCurrentPlayer() {
		return currentPlayer;
	}

	public JWMediaSource getPlaylistItem() {
		return mediaSource;
	}

	/**
	 * Reports only the transitioning flag, so ads played by the built-in flow are not counted
	 * here.
	 */
	public boolean isAdPlaying() {
		return isTransitioning();
	}

	public int getSelectedAudioTrack() {
		return selectedAudioTrack;
	}

	/**
	 * IDLE when no player exists yet.
	 */
	public PlayerState getPlayerState() {
		return currentPlayer == null ? PlayerState.IDLE : currentPlayer.getPlayerState();
	}

	public void playCurrent() {
		currentPlayer.reset();
	}

	/**
	 * This getter and those below return empty values, or ignore the call, while the current
	 * player is IDLE.
	 */
	public int getAdaptiveLevelCount() {
		return getPlayerState() == PlayerState.IDLE ? 0 : currentPlayer.getTrackController()
			.getLevelCount();
	}

	public AdaptiveQualityLevel[] getAdaptiveLevels() {
		return getPlayerState() == PlayerState.IDLE ? new AdaptiveQualityLevel[] {} : currentPlayer
			.getTrackController().getAdaptiveLevels();
	}

	public void setAdaptiveLevel(int level) {
		if (getPlayerState() != PlayerState.IDLE) {
			currentPlayer.getTrackController().setAdaptiveLevel(level);
			// The level is also recorded as the selected audio track.
			selectedAudioTrack = level;
		}
	}

	public QualityLevel[] getQualityLevels() {
		return getPlayerState() == PlayerState.IDLE ? new QualityLevel[] {} : currentPlayer
			.getAdaptiveController().getQualityLevels();
	}

	public int getQualityLevelIndex() {
		return getPlayerState() == PlayerState.IDLE ? 0 : currentPlayer.getAdaptiveController()
			.getQualityLevelIndex();
	}

	public void setQualityLevelIndex(int level) {
		if (getPlayerState() != PlayerState.IDLE) {
			currentPlayer.getAdaptiveController().setQualityLevelIndex(level);
		}
	}

	/**
	 * Records watch time from the buffered position, fires the skip cue and removes the ad
	 * listeners, so the skipped player sends no further events before the next ad or content
	 * starts.
	 */
	public void skipAd() {
		TrackingSession.getInstance().addEvent(
			new WatchTimeEvent(currentPlayer.getBufferedPosition()));
		fireSkipCue();
		sendEvent(new AdEvent("jwplayerAdMediaSkip"));
		removeAdListeners();
		playNextAd();
	}

	/**
	 * Removes the content listener and the forwarder from every player in the map.
	 */
	public void removeMainListeners() {
		for (int i = 0; i < players.size(); i++) {
			removePlayerListeners(players.valueAt(i), mediaEventListener);
		}
	}

	public void removeAdListeners() {
		removePlayerListeners(currentPlayer, adEventListener);
	}

	// Removes only the model's own listeners and forwarding from a player; the views keep theirs on the model.
	private void removePlayerListeners(MediaPlayerBase player, EventListener<? extends Event> listener) {
		// Each name is tried with the same listener, so one call clears it whichever set of names
		// was registered.
		if (player != null) {
			detachPlayer(player);
			for (String type : new String[] {"jwplayerMediaTime", "jwplayerMediaComplete", "jwplayerMediaError",
					"jwplayerMediaImpression", "jwplayerMediaDuration", "jwplayerAdMediaTime", "jwplayerAdMediaComplete",
					"jwplayerAdMediaError", "jwplayerAdImpression", "jwplayerAdPlayerState"}) {
				player.removeEventListener(type, listener);
			}
		}
	}

	// Forwards a player's events to the model's listeners; adding twice keeps one registration.
	private void attachPlayer(MediaPlayerBase player) {
		player.addEventListener(playerForwarder);
	}

	/**
	 * Once removed, the player's events no longer reach this object's listeners.
	 */
	private void detachPlayer(MediaPlayerBase player) {
		player.removeEventListener(playerForwarder);
	}

	/**
	 * Empty string when no ad is current.
	 */
	public String getCurrentAdId() {
		return currentAd != null ? currentAd.getAdId() : "";
	}

	public DefaultPlaylist getPlaylist() {
		return playlist;
	}

	/**
	 * Also pauses the IMA ads manager when one exists; during a transition the ad position is kept
	 * in resumeTime so playAdUrl can seek back.
	 */
	public void pause() {
		if (currentPlayer != null) {
			currentPlayer.pause();
		}
		if (AdManager.getInstance().getAdsManager() != null) {
			if (isTransitioning()) {
				resumeTime = getCurrentPlayer().getPosition();
			}
			AdManager.getInstance().getAdsManager().pause();
		}
	}

	/**
	 * Resumes the current player and the IMA ads manager when they exist.
	 */
	public void resume() {
		if (currentPlayer != null) {
			currentPlayer.play();
		}
		if (AdManager.getInstance().getAdsManager() != null) {
			AdManager.getInstance().getAdsManager().resume();
		}
	}

	public void onPlaylistEvent(PlayerEvent event) {
		sendEvent(event);
	}

	/**
	 * Stored so that later setupPlayer calls attach it to each new current player.
	 */
	public void setSurface(SurfaceHolder holder) {
		this.surfaceHolder = holder;
		if (currentPlayer != null) {
			currentPlayer.attachSurface(surfaceHolder);
		}
	}

	/**
	 * A new list drops any callbacks added earlier.
	 */
	private void resetPlaybackState() {
		videoAdCallbacks = new ArrayList<VideoAdPlayerCallback>();
		setTransitioning(false);
		playlistComplete = false;
		savedPosition = -1;
		savedCaptionTrack = -1;
		savedQualityLevel = -1;
		resumeTime = -1;
	}

	public boolean isTransitioning() {
		return transitioning;
	}

	public void setTransitioning(boolean transitioning) {
		this.transitioning = transitioning;
	}

	/**
	 * Builds a player for the given URL, seeks to any position kept by pause, and sets
	 * transitioning so main-player events go to the ad callbacks.
	 */
	public void playAdUrl(String adUrl) {
		if (AdManager.getInstance().getAdsManager().getCurrentAd() != null) {
			TrackingSession.getInstance().setSessionToken(AdManager.getInstance().getAdsManager().getCurrentAd().getAdId());
		}
		Dimens.getPlayerView(playerView).getActiveView().setVisibility(View.VISIBLE);
		Dimens.getPlayerView(playerView).getActiveView().setControlBarVisibility(true);
		TrackingSession.getInstance().setClientVersion("1");
		SingleSource adTrackObject = new SingleSource(adUrl);
		setupPlayer(adTrackObject.getItemType());
		currentPlayer.load(adTrackObject.getDefaultURL());
		if (resumeTime > 0) {
			currentPlayer.seek(resumeTime);
		}
		setTransitioning(true);
	}

	/**
	 * Only the first call of a transition saves; it records position, caption index and quality
	 * index, then stops content.
	 */
	public void saveState() {
		if (!isTransitioning()) {
			setTransitioning(true);
			savedPosition = currentPlayer.getPosition();
			CaptionManager manager = currentPlayer.getCaptionsSource();
			if (manager != null) {
				savedCaptionTrack = manager.getSelectedIndex();
			}

			AdaptiveController controller = currentPlayer.getAdaptiveController();
			if (controller != null) {
				savedQualityLevel = controller.getQualityLevelIndex();
			}

			currentPlayer.stop();
		}
	}

	/**
	 * If content finished during the ads, completion is reported instead of reloading; otherwise
	 * content is rebuilt with the saved caption track, quality level and position.
	 */
	public void restoreState() {
		if (!playlistComplete) {
			Dimens.getPlayerView(playerView).getActiveView().setVisibility(View.VISIBLE);
			Dimens.getPlayerView(playerView).getActiveView().setControlBarVisibility(true);
			setupPlayer(mediaSource.getItemType());
			CaptionManager manager = currentPlayer.getCaptionsSource();
			if (manager != null) {
				manager.notifyTracksChanged();
				manager.selectTrack(savedCaptionTrack);
			}

			currentPlayer.load(mediaSource.getDefaultURL());
			setTransitioning(false);

			currentPlayer.getAdaptiveController().setQualityLevelIndex(savedQualityLevel);

			if (savedPosition > 0) {
				currentPlayer.seek(savedPosition);
			}
		} else {
			onPlaylistEvent(new PlayerEvent("jwplayerPlaylistMediaComplete"));
		}
	}

    /**
     * Keeps the position in resumeTime so that a later playAdUrl seeks back to it.
     */
    public void savePositionAndPause()
    {
        resumeTime = getCurrentPlayer().getPosition();
        getCurrentPlayer().pause();
    }

	/**
	 * Registers a callback notified of play, end and error while transitioning.
	 */
	public void addAdCallback(VideoAdPlayerCallback callback) {
		videoAdCallbacks.add(callback);
	}

	public void removeAdCallback(VideoAdPlayerCallback callback) {
		videoAdCallbacks.remove(callback);
	}
}
