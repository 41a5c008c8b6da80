/*
 * Holds the values reported with tracking events for one process-wide session: license, page and
 * player state, and coarse buckets derived from sizes and times. getInstance creates the single
 * instance on first use, which also creates the shared event queue and clears every field through
 * resetAll. Events added through addEvent wait in that queue. setLicenseKey, setSizeBucket and
 * setViewportBucket each call the queue's removeCompleted afterwards, which sends any pending
 * events that now report themselves valid. The class also serves as an uncaught-exception handler
 * that only logs.
 */
package com.longtailvideo.jwplayer.tracking;

import android.content.Context;
import android.media.AudioManager;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.tracking.event.TrackingEvent;
import com.longtailvideo.jwplayer.utils.Logger;

import java.util.Calendar;
import java.util.Random;

/**
 * The tracking session represents the current active tracking session.
 * 
 * It is modified according to changes in the application. Events are managed
 * here as well.
 * 
 */
public class TrackingSession implements Thread.UncaughtExceptionHandler {

	private Context context = null;
	private String errorInfo = "";
	private String elapsedBucket;
	/**
	 * -2 marks a value that was never set and yields an empty elapsed bucket; the constructor's
	 * reset replaces it with NO_VALUE.
	 */
	private int elapsedMs = -2;

	private String licenseKey = "";
	private String licenseType = "";
	private String hostName;
	private String clientVersion;
	private String domain;
	private String referrer;
	private String errorBucket = "";
	private boolean fullscreen = false;
	private String sizeBucket = "";
	private int volumeValue = 0;
	private int volumeLevel = 0;
	private String viewportBucket = "";
	private boolean isMuted = false;
	private String adTimeoutBucket;
	private String sessionToken = "";
	private String bufferSeconds;
	private String autoPlayFlag;
	private String mediaId;
	private String sessionId;
	private String playlistId;
	private String randomId = "";

	private static final String TAG = Logger.decrypt("");
	private static final int NO_VALUE = -1;
	private static final String FLAG_ON = "1";
	private static final String FLAG_TWO = "2";
	private static final String FLAG_THREE = "3";
	private static final String FLAG_FOUR = "4";
	private static final String FLAG_ZERO = "0";
	private static final int MAX_BUFFER_SECONDS = 15;
	private static final int SHORT_MS = 300;
	private static final int AD_TIMEOUT_SHORT = 1200;
	private static final int AD_TIMEOUT_LONG = 1200;
	/**
	 * singleton instance
	 */
	private static TrackingSession instance = null;

	/**
	 * The event queue that stores all pending events
	 */
	private static TrackingEventQueue eventQueue = null;

	/** constructor */
	private TrackingSession() {
		eventQueue = new TrackingEventQueue();
		resetAll();
	}

	public static TrackingSession getInstance() {
		if (instance == null) {
			instance = new TrackingSession();
		}
		return instance;
	}

	/**
	 * Clears the session, license, size and volume values, then the playback and media groups;
	 * context and randomId are kept.
	 */
	public void resetAll() {
		sessionId = "";
		licenseKey = "";
		licenseType = "";
		sizeBucket = "";
		volumeValue = 0;
		volumeLevel = 0;
		resetPlayback();
		resetMedia();
	}

	public void resetPlayback() {
		errorInfo = "";
		elapsedMs = NO_VALUE;
		viewportBucket = "";
		isMuted = false;
		errorBucket = "";
		fullscreen = false;

	}

	public void resetMedia() {
		sessionToken = "";
		bufferSeconds = "";
		autoPlayFlag = FLAG_ZERO;
		mediaId = "";
		hostName = "";
		clientVersion = "";
		domain = "";
		referrer = "";
		playlistId = "";
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void addEvent(TrackingEvent e) {
		if (e != null)
			eventQueue.enqueue(e);
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setElapsedMs(int elapsedMs) {
		this.elapsedMs = elapsedMs;
	}

	public void setLicenseKey(String key) {
		this.licenseKey = key;
		eventQueue.removeCompleted();
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setClientVersion(String versionInfo) {
		this.clientVersion = versionInfo;
	}

	public void setDomain(String domain) {
		String replaced = domain.replace("http://", "").replace("https://", "");
		this.domain = replaced.split("/", 2)[0];
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	/**
	 * Only logs the failure, the current errorInfo and the context's class name with the stack
	 * trace; it does not rethrow.
	 */
	@Override
	public void uncaughtException(Thread t, final Throwable e) {
		Logger.error(TAG, Logger.decrypt(""));
		if (errorInfo != "")
			Logger.error(TAG, Logger.decrypt("")
					+ errorInfo);
		Logger.error(TAG, Logger.decrypt("")
				+ context.getClass().getSimpleName());

		Logger.error(TAG, Logger.getStackTrace(e));

	}

	public String getSdkVersionName() {
		// Needs setContext to have been called first, as does getStreamVolume.
		return context.getResources().getString(R.string.sdk_versionName);
	}

	/**
	 * The licenseType will take one of the following values: “0” = free “1” =
	 * pro “2” = premium “3” = ads “6” = enterprise, “4” for any other value
	 */
	public void setLicenseType(String licenseType) {
		this.licenseType = "";
		// Matching ignores case, so "PRO" maps to "1".
		if (licenseType.equalsIgnoreCase("free"))
				this.licenseType = FLAG_ZERO;
		else if (licenseType.equalsIgnoreCase("pro"))
				this.licenseType = FLAG_ON;
		else if (licenseType.equalsIgnoreCase("premium"))
				this.licenseType = FLAG_TWO;
		else if (licenseType.equalsIgnoreCase("ads"))
				this.licenseType = FLAG_THREE;
		else if (licenseType.equalsIgnoreCase("enterprise"))
				this.licenseType = "6";
		else
				this.licenseType = FLAG_FOUR;
	}

	public String getLicenseType() {
		return this.licenseType;
	}

	public String getLicenseKey() {
		return this.licenseKey;
	}

	public String getHostName() {
		return this.hostName;
	}

	public String getClientVersion() {
		return this.clientVersion;
	}

	public String getDomain() {
		return this.domain;
	}

	public String getReferrer() {
		return this.referrer;
	}

	public String getElapsedBucket() {
	
		// Example: 20000 ms falls in "2", the range 15000 to 300000 inclusive; exactly 300000 is
		// still "2" and 300001 is "3". NO_VALUE, set by resetPlayback, gives "0", and any other
		// negative value lands in "1".
		return (elapsedMs == -2) ? "" :
				(elapsedMs == NO_VALUE) ? "0" :
				(elapsedMs < 15000) ? FLAG_ON : 
				(elapsedMs >= 15000 && elapsedMs <= 300000) ? "2" :
				(elapsedMs > 300000 && elapsedMs <= 1200000) ? "3" :
				(elapsedMs > 1200000) ? "4" : "";
	}

	public String getErrorBucket() {
		return errorBucket;
	}

	public void setFullscreen(boolean fs) {
		fullscreen = fs;
	}

	public String getFullscreenFlag() {
		return (fullscreen) ? "1" : "0";
	}

	public void setSizeBucket(int width) {
		sizeBucket = "";
		// Zero or negative widths give an empty bucket; a width of 480, for example, gives "2".
		if (width <= 0) {
			sizeBucket = "";
		} else if (width <= 320) {
			sizeBucket = "1";
		} else if (width <= 640) {
			sizeBucket = "2";
		} else {
			sizeBucket = "3";
		}
		eventQueue.removeCompleted();
	}

	public String getSizeBucket() {
		return sizeBucket;
	}

	public void setVolume(int volume) {
		volumeValue = volume;
	}

	public String getVolume() {
		return String.valueOf(volumeValue);
	}

	public void setVolumeLevel(int volumeLevel) {
		this.volumeLevel = volumeLevel;
	}

	public String getVolumeLevel() {
		return String.valueOf(volumeLevel);
	}

	public void setViewportBucket(int width) {
		viewportBucket = "";
		// Mute overrides width, so setMuted must be called before this method for the muted state
		// to be recorded; negative widths leave the bucket empty.
		if (isMuted) {
			viewportBucket = "5";
		} else if (width == 0) {
			viewportBucket = "0";
		} else if (width > 0 && width <= 320) {
			viewportBucket = "1";
		} else if (width > 320 && width <= 640) {
			viewportBucket = "2";
		} else if (width > 640 && width <= 1280) {
			viewportBucket = "3";
		} else if (width > 1280) {
			viewportBucket = "4";
		}
		eventQueue.removeCompleted();
	}

	public String getViewportBucket() {
		return viewportBucket;
	}

	public void setMuted(boolean isMuted) {
		this.isMuted = isMuted;
	}

	public String getAdTimeoutBucket() {
	
		// Reads the same elapsedMs as getElapsedBucket, so after a reset to NO_VALUE it reports
		// "1".
		return (elapsedMs < 30000) ? "1" :
				(elapsedMs >= 30000 && elapsedMs < 60000) ? "4" :
				(elapsedMs >= 60000 && elapsedMs < 180000) ? "8" :
				(elapsedMs >= 180000 && elapsedMs < 300000) ? "16" :
				(elapsedMs >= 300000) ? "32" :
				"";
	
		// 1 = less than 30s
		// 4 = between 30s and 1m
		// 8 = between 60s and 3m
		// 16 = between 3m and 5m
		// 32 = 5m or more
	
	}

	public String getBufferSeconds() {
		return bufferSeconds;
	}

	public void setBufferSeconds(int ms) {
		// Rounds up to whole seconds through float division: 1500 gives "2", 1000 gives "1" and 0
		// gives "0".
		bufferSeconds = String.valueOf((int) (Math.ceil((float) ms / 1000)));
	}

	public int getStreamVolume() {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Reads the volume of the music stream from the system AudioManager.
		return am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public String getAutoPlayFlag() {
		return autoPlayFlag;
	}

	public void setAutoPlayFlag(String autoPlayFlag) {
		this.autoPlayFlag = autoPlayFlag;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getMediaId() {
		return this.mediaId;
	}

	public void setPlaylistId(String playlistId) {
		this.playlistId = playlistId;
	}

	public String getPlaylistId() {
		return this.playlistId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * The value is milliseconds since the epoch at the time of the call, and resetAll clears it
	 * again.
	 */
	public void refreshSessionId() {
		// TimeStamp in milliseconds:
		sessionId = String.valueOf(Calendar.getInstance().getTimeInMillis());
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getRandomId() {
		return randomId;
	}

	public void generateRandomId() {
		// Each part is 0 to 99999999 and the two are joined without padding, so the id is 2 to 16
		// digits long; for example, 42 and 7 give "427".
		Long r1 = Long.valueOf(new Random().nextInt(100000000));
		Long r2 = Long.valueOf(new Random().nextInt(100000000));
		randomId = String.valueOf(r1) + String.valueOf(r2);
	}

}
