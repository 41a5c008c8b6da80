/*
 * Loads the advertising for one media source through either VAST tags or the IMA SDK, and reports
 * progress to a single AdListener. start must run first, because it stores the source and the
 * listener and rebuilds all per-source state. VAST breaks are fetched one request per break, and
 * their results fill a break-to-ad map and an AdBreakManager. IMA requests a single ads manager
 * through callbacks on this object. The shared state field moves from MID (requests outstanding)
 * to POST (everything answered) or OVERLAY (an error), and the same four constants also serve as
 * break type codes.
 */
package com.longtailvideo.jwplayer.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.ads.IMA.ImaEventListener;
import com.longtailvideo.jwplayer.ads.IMA.ImaProgressProvider;
import com.longtailvideo.jwplayer.ads.IMA.ImaVideoPlayer;
import com.longtailvideo.jwplayer.ads.model.AdSource;
import com.longtailvideo.jwplayer.ads.model.VastResponse;
import com.longtailvideo.jwplayer.ads.vast.VastAdLoader;
import com.longtailvideo.jwplayer.ads.vast.VastCallback;
import com.longtailvideo.jwplayer.media.source.JWMediaSource;
import com.longtailvideo.jwplayer.media.source.ad.AdBreak;
import com.longtailvideo.jwplayer.media.source.ad.Advertising;
import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.tracking.event.AdErrorTrackingEvent;
import com.longtailvideo.jwplayer.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manages VAST and IMA ad loading
 */
public class AdManager implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener
{
    /**
     * One process-wide instance; each start call replaces its source, listener, scheduler and ad
     * map.
     */
    private static AdManager instance = null;
    private AdBreakManager breakScheduler;
    /**
     * Maps every answered VAST break to its selected ad, or to null when loading failed, so the
     * key count tracks how many requests have completed.
     */
    private HashMap<AdBreak, AdSource> adsByBreak = new HashMap<AdBreak, AdSource>();
    public static final int PRE = 1;
    public static final int MID = 2;
    public static final int POST = 3;
    public static final int OVERLAY = 4;

    private int state = PRE;
    private boolean cancelled = false;

    private ImaEventListener imaListener;
    private AdsLoader adsLoader;
    private AdsManager adsManager;

    private JWMediaSource mediaSource;
    private AdListener listener;

    private AdManager()
    {
        
    }

    public static AdManager getInstance()
    {
        if(instance == null)
        {
            instance = new AdManager();
        }
        return instance;
    }
    
    public void start(Context context, JWMediaSource source, JWPlayerView jwPlayerView, AdListener listener)
    {
        this.mediaSource = source;
        this.listener = listener;
        reset();
        loadAds(context, jwPlayerView);
    }

    private void loadAds(Context context, JWPlayerView jwPlayerView) {
        Advertising advertising = mediaSource.getAdvertising();
        if (advertising != null){
            // Each client also sets its own tracking playlist id; a client value that matches
            // neither case loads no ads.
            switch(advertising.getClient()){
                case Advertising.VAST_CLIENT:
                    TrackingSession.getInstance().setPlaylistId("0");
                    loadVastBreaks(advertising);
                    break;
                case Advertising.IMA_CLIENT:
                    TrackingSession.getInstance().setPlaylistId("1");
                    startImaAds(context, jwPlayerView, advertising);
                    break;
            }
        }
    }

    /**
     * Drops the previous source's breaks and ads, and tears down any IMA manager, loader content
     * and listener before new ads are requested.
     */
    private void reset() {
        breakScheduler = new AdBreakManager();
        adsByBreak = new HashMap<AdBreak, AdSource>();
        cancelled = false;
        if (adsManager != null) { adsManager.destroy(); adsManager = null; }
        if (adsLoader != null) adsLoader.contentComplete();
        if(imaListener != null) {imaListener.release(); imaListener = null;}
    }

    public int getState() {
        return state;
    }

    private void loadVastBreaks(Advertising advertising) {
        final List<AdBreak> breaks = advertising.getListOfBreaks();
        // With an empty break list, neither onAdsRequested nor onAdsReady is called and the state
        // is left unchanged.
        if(breaks.size() > 0) {
            state = MID;
            listener.onAdsRequested();
        }
        for(final AdBreak adBreak : breaks) {
            final String tag = adBreak.getTag();
            // Responses arrive asynchronously and in any order; readiness is decided by counting
            // answered breaks, not by the order of the requests.
            fetchVast(tag, new VastCallback() {
                @Override
                public void onAdLoaded(VastResponse loadedBreak) {
                    AdSource ad = loadedBreak.selectSource();
                    // A response with no playable source is reported as an error, yet the break is
                    // still recorded below with a null ad so the count can complete.
                    if (ad == null) {
                        state = POST;
                        listener.onAdError(tag, "No Ad Found on VAST tag");
                    } else {
                        ad.setIndex(adBreak.getType());
                        ad.setUrl(adBreak.getTag());
                        // The break's type code decides where it is scheduled: PRE becomes the
                        // first break, MID waits for the content duration, and POST becomes the
                        // last break.
                        switch (ad.getIndex()) {
                            case PRE:
                                breakScheduler.addBreak(adBreak);
                                break;
                            case MID:
                                breakScheduler.addPendingBreak(adBreak.getOffset(), adBreak);
                                break;
                            case POST:
                                breakScheduler.removeBreak(adBreak);
                                break;
                            default:
                                break;
                        }
                    }
                    adsByBreak.put(adBreak, ad);
                    // Fires onAdsReady once, when the last of the N requested breaks has answered.
                    if (adsByBreak.keySet().size() == breaks.size()){
                        state = POST;
                        listener.onAdsReady();
                    }
                }

                @Override
                public void onEvent(String url, String message) {
                    // A failed break counts as answered with no ad. If other requests are still
                    // outstanding the state becomes OVERLAY; otherwise it becomes POST and
                    // onAdsReady follows the error.
                    adsByBreak.put(adBreak, null);
                    // Check if all ads have completed loading
                    if (adsByBreak.keySet().size() == breaks.size()){
                        state = POST;
                    } else {
                        state = OVERLAY;
                    }
                    listener.onAdError(url, message);
                    if (state == POST) listener.onAdsReady();
                }
            });
        }
    }

    private void fetchVast(final String tag, final VastCallback callback) {
        // The Handler is created on the calling thread and binds to that thread's Looper, so the
        // callbacks run there. That thread must have a Looper.
        VastAdLoader vastAdLoader = new VastAdLoader(new Handler(){
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == VastAdLoader.STATUS_OK) {
                    VastResponse breakResult = (VastResponse) msg.obj;
                    if (breakResult != null) {
                        callback.onAdLoaded(breakResult);
                    } else {
                        // A success status with no response object is handled the same as a failed
                        // request, with the tag given as both the URL and the message.
                        callback.onEvent(tag, "" + tag);
                    }
                } else {
                    callback.onEvent(tag, "" + tag);
                }
            }
        });

        vastAdLoader.execute(new String[]{tag});
    }

    /**
     * Takes milliseconds; the scheduler keeps whole seconds and releases any mid-rolls that were
     * waiting for it.
     */
    public void setDuration(int durationMs)
    {
        breakScheduler.setDuration(durationMs);
    }
    
    public AdSource getCurrentAd()
    {
        return adsByBreak.get(breakScheduler.getFirstBreak());
    }

    /**
     * Returns an empty list rather than null. Breaks that failed to load and ads already marked
     * consumed are skipped.
     */
    public List<AdSource> getAdsAt(int offset)
    {
        List<AdSource> ads = new ArrayList<AdSource>();
        List<AdBreak> breaks = breakScheduler.getBreaksAt(offset);
        AdSource ad;
        if(breaks != null && breaks.size() > 0) {
            for (AdBreak adBreak : breaks) {
                ad = adsByBreak.get(adBreak);
                if (ad != null && !ad.isConsumed()) {
                    ads.add(ad);
                }
            }
        }
        return ads;
    }
    
    /**
     * Falls back to the last break's ad when the next break has no ad.
     */
    public AdSource getNextAd()
    {
        AdSource ad = adsByBreak.get(breakScheduler.getNextBreak());
        if(ad == null)
        {
            ad = adsByBreak.get(breakScheduler.getLastBreak());
        }
        return ad;
    }
    
    public AdSource getLastAd()
    {
        return adsByBreak.get(breakScheduler.getLastBreak());
    }

    public AdSource getPostRollAd()
    {
        // Returns the ad of the first break whose type equals OVERLAY, in HashMap iteration order,
        // or null if there is none.
        for(AdBreak ab: adsByBreak.keySet())
        {
            if(ab.getType() == OVERLAY) return adsByBreak.get(ab);
        }
        return null;
    }

    /**
     * The result of requestAds arrives later, in onAdsManagerLoaded on success or in onAdError on
     * failure; both were registered on this object beforehand.
     */
    public void startImaAds(Context context, JWPlayerView jwPlayerView, Advertising advertising) {
        state = MID;
        listener.onAdsRequested();
        cancelled = false;
        imaListener = new ImaEventListener();

        // Create an AdsLoader.
        adsLoader = ImaSdkFactory.getInstance().createAdsLoader(context);
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);

        AdDisplayContainer adDisplayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer();

        adDisplayContainer.setPlayer(new ImaVideoPlayer());
        adDisplayContainer.setAdContainer(jwPlayerView);


        AdsRequest adsRequest = ImaSdkFactory.getInstance().createAdsRequest();
        adsRequest.setAdTagUrl(advertising.getUrlIMATag());

        // Provide the ads request with the container and player.
        adsRequest.setAdDisplayContainer(adDisplayContainer);

        ImaProgressProvider contentProgressProvider = new ImaProgressProvider();
        adsRequest.setContentProgressProvider(contentProgressProvider);

        // Request the ad. After the ad is loaded, onAdsManagerLoaded() will be
        // called.
        adsLoader.requestAds(adsRequest);
    }

    public AdsLoader getAdsLoader(){
        return adsLoader;
    }

    /**
     * Records the SDK error number for tracking, marks loading as cancelled with state OVERLAY,
     * and reports the IMA tag URL to the listener.
     */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(adErrorEvent.getError().getErrorCode().getErrorNumber()));
        Logger.error("TAG", Logger.decrypt("") + adErrorEvent.getError().getMessage());
        state = OVERLAY;
        cancelled = true;
        listener.onAdError(mediaSource.getAdvertising().getUrlIMATag(), adErrorEvent.getError().getMessage());
    }

    /**
     * Keeps the SDK's ads manager, routes its errors back here and its ad events to imaListener,
     * then signals readiness.
     */
    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        Logger.info("TAG", Logger.decrypt(""));

        // Create ads manager
        adsManager = adsManagerLoadedEvent.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(imaListener);

        state = POST;
        listener.onAdsReady();
    }

    public AdsManager getAdsManager()
    {
        return adsManager;
    }

    /**
     * Destroys any loaded IMA manager. A later initManager call then does nothing until another
     * load succeeds.
     */
    public void cancel() {
        cancelled = true;
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
    }

    public boolean isCancelled(){
        return cancelled;
    }

    public boolean isImaClient(){
        return (mediaSource.getAdvertising() != null && mediaSource.getAdvertising().getClient() == Advertising.IMA_CLIENT);
    }

    /**
     * Has an effect only after onAdsManagerLoaded has stored a manager.
     */
    public void initManager() {
        if (getAdsManager() != null)
            getAdsManager().init();
    }

    /**
     * Receives loading progress: onAdsRequested when requests begin, then onAdError for each
     * failure and onAdsReady once everything has answered.
     */
    public interface AdListener {
        void onAdsRequested();
        void onAdsReady();
        void onAdError(String url, String message);
    }
}
