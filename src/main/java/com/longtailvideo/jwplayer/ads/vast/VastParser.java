/*
 * Parses a VAST XML ad response into a VastResponse with an XmlPullParser. It descends from the
 * root VAST element through Ad, InLine or Wrapper, and Creatives and Creative, down to Linear,
 * NonLinearAds and CompanionAds. Each parse method is entered on its element's start tag and
 * returns on or after its end tag. Wrapper elements pass their resolved VASTAdTagURI to a
 * caller-supplied AdTagLoader, so parse stores the loader and base URL before any Ad is read.
 * Malformed input and loader failures become exceptions that parse reports before rethrowing,
 * while getSequence and isComplete poll while a wrapper load is in flight and defer to a parent
 * parser when one is linked.
 */
package com.longtailvideo.jwplayer.ads.vast;

import android.util.Xml;

import com.longtailvideo.jwplayer.ads.model.AdCuePoint;
import com.longtailvideo.jwplayer.ads.model.AdKeyValue;
import com.longtailvideo.jwplayer.ads.model.AdMetadata;
import com.longtailvideo.jwplayer.ads.model.AdPod;
import com.longtailvideo.jwplayer.ads.model.AdSource;
import com.longtailvideo.jwplayer.ads.model.AdWrapper;
import com.longtailvideo.jwplayer.ads.model.CompanionAds;
import com.longtailvideo.jwplayer.ads.model.MediaFile;
import com.longtailvideo.jwplayer.ads.model.NonLinearAds;
import com.longtailvideo.jwplayer.ads.model.SequenceAdSource;
import com.longtailvideo.jwplayer.ads.model.VastResponse;
import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.tracking.event.AdErrorTrackingEvent;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.utils.NetworkUtils;
import com.longtailvideo.jwplayer.utils.UrlUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each call to parse overwrites baseUrl and adTagLoader, which wrapper loads later in the same
 * call read, and sets the parsed flag that isComplete depends on.
 */
public class VastParser {

    /**
     * Reported by parse for I/O failures and for any exception other than XmlPullParserException,
     * including a NumberFormatException from a malformed numeric attribute.
     */
    public static final int ERROR_GENERAL = 900;
    public static final int ERROR_UNKNOWN = 901;
    /* Tag identifiers */
    private static final String ID_ATTRIBUTE = "id";
    private static final String SEQUENCE_ATTRIBUTE = "sequence";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String VAST_AD_TAG_URI_TAG = "VASTAdTagURI";
    /* Tag identifiers */
    private static final String VAST_TAG = "VAST";
    private static final String AD_TAG = "Ad";
    private static final String INLINE_TAG = "InLine";
    private static final String AD_SYSTEM_TAG = "AdSystem";
    private static final String WRAPPER_TAG = "Wrapper";
    private static final String EMPTY_STRING = "";
    private static final String ALLOW_MULTIPLE_ADS_ATTRIBUTE = "allowMultipleAds";
    private static final String FOLLOW_ADDITIONAL_WRAPPERS_ATTRIBUTE = "followAdditionalWrappers";
    private static final String IMPRESSION_TAG = "Impression";
    private static final String CREATIVES_TAG = "Creatives";
    private static final String CREATIVE_TAG = "Creative";
    private static final String LINEAR_TAG = "Linear";
    private static final String NON_LINEAR_ADS_TAG = "NonLinearAds";
    private static final String NON_LINEAR_TAG = "NonLinear";
    private static final String COMPANION_ADS_TAG = "CompanionAds";
    private static final String COMPANION_TAG = "Companion";
    private static final String DURATION_TAG = "Duration";
    private static final String TRACKING_EVENTS_TAG = "TrackingEvents";
    private static final String TRACKING_TAG = "Tracking";
    private static final String MEDIA_FILES_TAG = "MediaFiles";
    private static final String MEDIA_FILE_TAG = "MediaFile";
    private static final String VIDEO_CLICKS_TAG = "VideoClicks";
    private static final String CLICK_THROUGH_TAG = "ClickThrough";
    private static final String CLICK_TRACKING_TAG = "ClickTracking";
    private static final String ERROR_TAG = "Error";
    private static final String STATIC_RESOURCE_TAG = "StaticResource";
    private static final String IFRAME_RESOURCE_TAG = "IFrameResource";
    private static final String HTML_RESOURCE_TAG = "HTMLResource";
    /* Error handling status codes */
    public static final int ERROR_XML_PARSE = 100;
    public static final int ERROR_NO_AD = 101;
    public static final int ERROR_WRAPPER_LIMIT = 102;
    public static final int STATUS_OK = 200;
    public static final int STATUS_EMPTY = 201;
    public static final int STATUS_WRAPPED = 202;
    public static final int STATUS_REDIRECT = 203;
    public static final int TRACKING_START = 300;
    public static final int TRACKING_MIDPOINT = 301;
    public static final int TRACKING_FIRST_QUARTILE = 302;
    public static final int TRACKING_THIRD_QUARTILE = 303;
    /* Error Codes */
    public static final int ERROR_CODE_400 = 400;
    public static final int ERROR_CODE_401 = 401;
    public static final int ERROR_CODE_402 = 402;
    public static final int ERROR_CODE_403 = 403;
    public static final int ERROR_CODE_405 = 405;
    public static final int ERROR_CODE_500 = 500;
    public static final int ERROR_CODE_501 = 501;
    public static final int ERROR_CODE_502 = 502;
    public static final int ERROR_CODE_503 = 503;
    public static final int ERROR_CODE_600 = 600;
    public static final int ERROR_CODE_601 = 601;
    public static final int ERROR_CODE_602 = 602;
    public static final int ERROR_CODE_603 = 603;
    public static final int ERROR_CODE_604 = 604;
    public static final String TAG = Logger.decrypt("");
    
    /**
     * True only while parseAd is inside parseWrapper; awaitWrapper reads it from other threads,
     * hence volatile.
     */
    private volatile boolean hasWrapper;
    /**
     * Parser one level up in a wrapper chain, or null at the root; getSequence and isComplete fall
     * back to it.
     */
    private volatile VastParser parent;
    /**
     * Set only after parse has read every child of VAST without an exception.
     */
    private boolean parsed;
    private int sequenceCount;

    /**
     * Both are set at the start of parse and read by loadWrappedAd to resolve and fetch
     * VASTAdTagURI values.
     */
    private AdTagLoader adTagLoader;
    private String baseUrl;
    
    /**
     * Supplies the wrapped response for a Wrapper: implementations get the absolute ad tag URL,
     * the visited-URL set copied for the current Ad, and the wrapper's followAdditionalWrappers
     * flag.
     */
    public interface AdTagLoader {
        VastResponse loadAd(final String url, final Set<String> visitedUrls, final boolean shouldLoadAdditionalAds)
        		throws AdLoadException;

        /**
         * Signals a failed wrapped-tag load; parseWrapper catches it, pings the wrapper's Error
         * URLs with code 302 and then throws an XmlPullParserException.
         */
        class AdLoadException extends Exception {
            private static final long serialVersionUID = 1L;
        }
    }
    
    /**
     * Returns a VastResponse holding the usable ads. visitedUrls is copied for each Ad, and
     * followWrappers false causes every Wrapper to be skipped. The root must be a VAST start tag
     * containing at least one Ad; otherwise an XmlPullParserException is reported and rethrown.
     */
    public VastResponse parse(String data, final String baseUrl, final Set<String> visitedUrls, final boolean followWrappers,
    		final AdTagLoader adTagLoader) throws Exception {

        final VastResponse adBreak = new VastResponse();
        boolean adFound = false;

        this.baseUrl = baseUrl;
        this.adTagLoader = adTagLoader;

        try {
            final XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(data));
            // Moves past the prolog and whitespace to the first tag; require then throws
            // XmlPullParserException if that tag is not VAST.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, VAST_TAG);

            // Each child parser returns positioned on its own end tag, so the next call to next()
            // steps past that child and the loop stops at VAST's end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals(AD_TAG)) {
                    adFound = true;
                    // Each Ad gets its own copy of visitedUrls, so URLs followed under one Ad do
                    // not block the same URL under a sibling Ad.
                    final AdSource ad = parseAd(parser, new HashSet<>(visitedUrls), followWrappers);
                    if (ad != null) {
                        // Only sources with a positive time offset and at least one media file are
                        // added; null results and other sources are dropped silently.
                        if (ad.getTimeOffset() > 0) {
                            if (ad.getMediaFiles() != null && ad.getMediaFiles().size() > 0) {
                                adBreak.addSource(ad);
                            }
                        }
                    }
                } else if (parser.getName().equals(ERROR_TAG)) {
                    // The VAST-level Error text is kept as the response name, and it becomes the
                    // URL reportError pings if a later step fails.
                    adBreak.setName(parseError(parser));
                }
            }
            if (!adFound) {
                // Caught just below and reported as ERROR_XML_PARSE.
                throw new XmlPullParserException("No Ad TAG found");
            }
            parsed = true;

        } catch (final XmlPullParserException ex) {
            // Each failure is reported once here and then rethrown unchanged, so callers see the
            // original exception type.
            reportError(adBreak.getName(), ERROR_XML_PARSE);
            throw ex;
        } catch (final IOException ex) {
            reportError(adBreak.getName(), ERROR_GENERAL);
            throw ex;
        } catch (final Exception ex) {
            reportError(adBreak.getName(), ERROR_GENERAL);
            throw ex;
        }

        return adBreak;
    }
    
    /**
     * Adds an AdErrorTrackingEvent with the code to the shared TrackingSession and asks
     * NetworkUtils to fetch the given url with that code; parse passes whatever name the response
     * holds at the time of failure.
     */
    private void reportError(final String url, final int errorCode) {
        TrackingSession.getInstance().addEvent(new AdErrorTrackingEvent(errorCode));
        NetworkUtils.fetchUrlWithErrorCode(TAG, url, errorCode);
    }

    /**
     * Parses one Ad element and returns its InLine or Wrapper source, or null if it has neither.
     * The sequence attribute becomes the source's start offset; it defaults to -1 when the
     * attribute is absent or not an integer, so sequence="2" gives 2 and sequence="x" gives -1.
     */
    private AdSource parseAd(final XmlPullParser parser, final Set<String> visitedUrls, final boolean followWrappers) throws Exception,
            XmlPullParserException {

        AdSource ad = null;
        parser.require(XmlPullParser.START_TAG, null, AD_TAG);

        final String adId = parser.getAttributeValue(null, ID_ATTRIBUTE);
        if (adId != null) {
            // Overwrites the session token, so when several Ads carry an id the last one wins.
            TrackingSession.getInstance().setSessionToken(adId);
        }

        String sequence = parser.getAttributeValue(null, SEQUENCE_ATTRIBUTE);

        int adSequence = -1;
        if (sequence != null) {
            try {
                adSequence = Integer.parseInt(sequence);
            } catch (final NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();

            // InLine and Wrapper are checked independently; if an Ad holds both, whichever comes
            // last supplies the result.
            if (name.equals(INLINE_TAG)) {
                Logger.info(TAG,
                        Logger.decrypt(""));
                ad = parseInLine(parser);
            }

            if (name.equals(WRAPPER_TAG)) {
                Logger.info(TAG,
                        Logger.decrypt(""));
                // hasWrapper brackets the wrapper load so that isComplete and getSequence on other
                // threads wait in awaitWrapper until it is cleared.
                hasWrapper = true;
                ad = parseWrapper(parser, visitedUrls, followWrappers);
                hasWrapper = false;
            }
        }
        
        if (ad != null) {
	        // Applied after the loop, so the values read from the Ad's attributes reach whichever
	        // source was built last.
	        ad.setStartOffset(adSequence);
	        ad.setAdId(adId);
        }

        return ad;
    }

    /**
     * Collects each MediaFile child in document order as its URL text plus its type attribute, and
     * skips other children whole. An empty MediaFiles element yields an empty list, which leads
     * parse to drop the ad.
     */
    private List<MediaFile> parseMediaFiles(final XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, MEDIA_FILES_TAG);
        final List<MediaFile> mediaFiles = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String sourceName = parser.getName();

            if (sourceName != null && sourceName.equals(MEDIA_FILE_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, MEDIA_FILE_TAG);
                // Attributes can only be read while on the start tag, so type is taken before
                // readText advances the parser.
                final String mediaType = parser.getAttributeValue(null, TYPE_ATTRIBUTE);
                final String mediaUrl = readText(parser);
                mediaFiles.add(new MediaFile(mediaUrl, mediaType));
                // Holds when readText found text, because it then moves to the element's end tag;
                // for an empty element it is already on the end tag.
                parser.require(XmlPullParser.END_TAG, null, MEDIA_FILE_TAG);
                Logger.info(TAG,
                        Logger.decrypt("") + mediaUrl
                                + Logger.decrypt("") + mediaType);
            } else {
                skipTag(parser);
            }
        }
        return mediaFiles;
    }

    /**
     * Converts HH:MM:SS or HH:MM:SS.mmm to milliseconds and returns -1 when nothing matches.
     * find() accepts the pattern anywhere in the string, and each field needs exactly two digits,
     * so 1:00:00 returns -1.
     */
    private int parseTimeOffset(final String rawOffset) {
        int time = -1;
        final Pattern offsetPattern = Pattern.compile("([0-9]{2}):([0-9]{2}):([0-9]{2})\\.?([0-9]{0,3})");
        Matcher matcher;
        int hr = 0;
        int min = 0;
        int msec = 0;
        int secs = 0;

        matcher = offsetPattern.matcher(rawOffset);

        if (matcher.find()) {

            hr = Integer.parseInt(matcher.group(1));
            min = Integer.parseInt(matcher.group(2));
            secs = Integer.parseInt(matcher.group(3));
            if (matcher.group(4).length() > 0) {
                // Right-pads the fraction to three digits so it reads as milliseconds: .5 becomes
                // 500, and .05 becomes 050, which is 50.
                msec = Integer.parseInt((matcher.group(4) + "00").substring(0, 3));
            } else {
                msec = 0;
            }

            // Example: 00:01:30.5 gives 500 + (30 + 60) * 1000 = 90500.
            time = msec + (secs + (min * 60) + (hr * 60 * 60)) * 1000;
        }

        return time;
    }

    /**
     * Builds one AdCuePoint per Tracking child that has an event attribute, in document order;
     * Tracking elements without event and all other children are skipped whole.
     */
    private List<AdCuePoint> parseTrackingEvents(final XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, TRACKING_EVENTS_TAG);
        final List<AdCuePoint> trackingEvents = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String sourceName = parser.getName();

            if (sourceName != null && sourceName.equals(TRACKING_TAG) && parser.getAttributeValue(null, "event") != null) {
                final String trackingEvent = parser.getAttributeValue(null, "event");
                parser.require(XmlPullParser.START_TAG, null, TRACKING_TAG);

                // This event must carry an offset. A percentage is kept as text, and anything else
                // is converted to milliseconds, so 00:00:05 becomes 5000. A missing or unparseable
                // offset aborts the whole parse.
                if (trackingEvent.equals(AdCuePoint.EVENT_NAMES[18])) {
                    final String offset = parser.getAttributeValue(null, "offset");

                    if (offset == null) {
                        throw new XmlPullParserException("Tracking tag for event '" + AdCuePoint.EVENT_NAMES[18]
                                + "' does not contain 'offset' attribute");
                    }

                    if (offset.contains("%")) {
                        trackingEvents.add(new AdCuePoint(trackingEvent, readText(parser), offset));
                    } else {
                        final int timeOffset = parseTimeOffset(offset);
                        if (timeOffset >= 0) {
                            trackingEvents.add(new AdCuePoint(trackingEvent, readText(parser), timeOffset));
                        } else {
                            throw new XmlPullParserException("Tracking offset formatted incorrectly (should be " +
                                    "HH:MM:SS, HH:MM:SS.mmm, or n%)");
                        }
                    }
                } else if (trackingEvent.equals(AdCuePoint.EVENT_NAMES[2])) {
                    // These three events get fixed offsets of 25, 50 and 75 percent, and any
                    // offset attribute on them is ignored.
                    trackingEvents.add(new AdCuePoint(trackingEvent, readText(parser), "25%"));
                } else if (trackingEvent.equals(AdCuePoint.EVENT_NAMES[3])) {
                    trackingEvents.add(new AdCuePoint(trackingEvent, readText(parser), "50%"));
                } else if (trackingEvent.equals(AdCuePoint.EVENT_NAMES[4])) {
                    trackingEvents.add(new AdCuePoint(trackingEvent, readText(parser), "75%"));
                } else {
                    // Any other event carries only its name and URL, with no offset.
                    trackingEvents.add(new AdCuePoint(trackingEvent, readText(parser)));
                }

                Logger.debug(TAG, "Added VAST tracking \"" + trackingEvent + "\"");
                parser.require(XmlPullParser.END_TAG, null, TRACKING_TAG);
            } else {
                skipTag(parser);
            }
        }
        return trackingEvents;
    }

    /**
     * Returns ClickThrough URLs as primary metadata and ClickTracking URLs as tracking metadata in
     * document order; several entries of either kind are all kept.
     */
    private List<AdMetadata> parseVideoClicks(final XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, VIDEO_CLICKS_TAG);
        final List<AdMetadata> clicks = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String sourceName = parser.getName();

            if (sourceName != null && sourceName.equals(CLICK_THROUGH_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, CLICK_THROUGH_TAG);
                final String clickThruUrl = readText(parser);
                clicks.add(new AdMetadata(AdMetadata.TYPE_PRIMARY, clickThruUrl));
                Logger.debug(TAG,
                        Logger.decrypt("") + clickThruUrl);
                parser.require(XmlPullParser.END_TAG, null, CLICK_THROUGH_TAG);
            } else if (sourceName != null && sourceName.equals(CLICK_TRACKING_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, CLICK_TRACKING_TAG);
                final String clickTrackingUrl = readText(parser);
                clicks.add(new AdMetadata(AdMetadata.TYPE_TRACKING, clickTrackingUrl));
                Logger.debug(TAG,
                        Logger.decrypt("") + clickTrackingUrl);
                parser.require(XmlPullParser.END_TAG, null, CLICK_TRACKING_TAG);
            } else {
                skipTag(parser);
            }
        }

        return clicks;
    }

    /**
     * Builds an AdPod from a Linear element: the Duration text becomes the label, its milliseconds
     * become the start time, and the skip point in whole seconds goes into the pod's sequence.
     */
    private AdPod parseLinear(final XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, LINEAR_TAG);
        final AdPod pod = new AdPod();

        float skipOffset = -1;

        final String rawOffset = parser.getAttributeValue(null, "skipoffset");
        if (rawOffset != null) {

            // A percentage skipoffset is stored as a fraction, so 25% becomes 0.25, and it is
            // turned into seconds only once Duration is read. A non-numeric percentage throws
            // NumberFormatException, which parse reports as ERROR_GENERAL.
            if (rawOffset.contains("%")) {
                final String percent = rawOffset.substring(0, rawOffset.length() - 1);
                skipOffset = Float.parseFloat(percent) / 100;
            } else {
                final int time = parseTimeOffset(rawOffset);
                if (time >= 0) {
                    Logger.info(TAG,
                            Logger.decrypt("") + time / 1000);
                    // An absolute skipoffset is truncated to whole seconds: 00:00:05.900 gives
                    // 5900 ms and a sequence of 5.
                    pod.setSequence(time / 1000);
                } else {
                    throw new XmlPullParserException("Linear skipoffset formatted incorrectly (should be " +
                            "HH:MM:SS or n%)");
                }
            }
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            final String sourceName = parser.getName();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (sourceName != null && sourceName.equals(DURATION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, DURATION_TAG);
                final String durationStr = readText(parser);
                pod.setLabel(durationStr);

                final int time = parseTimeOffset(durationStr);

                if (time >= 0) {
                    pod.setStartTime(time);
                    // Example: skipoffset 25% with Duration 00:00:30 gives 30000 * 0.25 = 7500 ms,
                    // stored as 7 seconds. A 0% offset leaves the sequence unset, as does a Linear
                    // with no Duration.
                    if (skipOffset > 0) {
                        Logger.info(TAG,
                                Logger.decrypt("")
                                        + (int) (time * skipOffset) / 1000);
                        pod.setSequence((int) (time * skipOffset) / 1000);
                    }
                } else {
                    throw new XmlPullParserException("Duration formatted incorrectly (should be " +
                            "HH:MM:SS or HH:MM:SS.mmm)");
                }

                parser.require(XmlPullParser.END_TAG, null, DURATION_TAG);
                Logger.debug(TAG,
                        Logger.decrypt("") + durationStr);
            } else if (sourceName != null && sourceName.equals(TRACKING_EVENTS_TAG)) {
                pod.setAds(parseTrackingEvents(parser));
            } else if (sourceName != null && sourceName.equals(MEDIA_FILES_TAG)) {
                pod.setMediaFiles(parseMediaFiles(parser));
            } else if (sourceName != null && sourceName.equals(VIDEO_CLICKS_TAG)) {
                final List<AdMetadata> clicks = parseVideoClicks(parser);
                pod.setMetadata(clicks);
            } else {
                skipTag(parser);
            }
        }
        return pod;
    }

    /**
     * Returns one NonLinearAds per NonLinear child. The TrackingEvents list at this level is
     * attached to every one of them after the loop, so its position among the NonLinear elements
     * does not matter. If several TrackingEvents appear, only the last is used.
     */
    private List<NonLinearAds> parseNonLinearAds(final XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, NON_LINEAR_ADS_TAG);
        List<AdCuePoint> trackingEvents = null;
        final List<NonLinearAds> nonLinearAds = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            final String sourceName = parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (sourceName != null && sourceName.equals(NON_LINEAR_TAG)) {
                nonLinearAds.add(parseNonLinear(parser));
            } else if (sourceName != null && sourceName.equals(TRACKING_EVENTS_TAG)) {
                trackingEvents = parseTrackingEvents(parser);
            } else {
                skipTag(parser);
            }
        }

        if (trackingEvents != null) {
            for (final NonLinearAds ad : nonLinearAds) {
                // The same list instance is handed to each ad.
                ad.setAds(trackingEvents);
            }
        }

        return nonLinearAds;
    }

    /**
     * Requires width and height attributes with non-negative integers; they are only checked, not
     * stored. A missing or negative value throws XmlPullParserException, and a non-numeric one
     * throws NumberFormatException from parseInt. Static, HTML and IFrame resources are added as
     * key-values in document order.
     */
    private NonLinearAds parseNonLinear(final XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, NON_LINEAR_TAG);
        final NonLinearAds nonLinear = new NonLinearAds();

        final String width = parser.getAttributeValue(null, "width");
        if (width == null || width.isEmpty() || Integer.parseInt(width) < 0) {
            throw new XmlPullParserException("NonLinear width required");
        }

        final String height = parser.getAttributeValue(null, "height");
        if (height == null || height.isEmpty() || Integer.parseInt(height) < 0) {
            throw new XmlPullParserException("NonLinear height required");
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            final String sourceName = parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (sourceName != null && sourceName.equals(STATIC_RESOURCE_TAG)) {
                nonLinear.addKeyValue(parseStaticResource(parser));
            } else if (sourceName != null && sourceName.equals(HTML_RESOURCE_TAG)) {
                nonLinear.addKeyValue(parseHtmlResource(parser));
            } else if (sourceName != null && sourceName.equals(IFRAME_RESOURCE_TAG)) {
                nonLinear.addKeyValue(parseIFrameResource(parser));
            } else {
                skipTag(parser);
            }
        }
        return nonLinear;
    }

    /**
     * Returns one CompanionAds per Companion child in document order and skips all other children
     * whole.
     */
    private List<CompanionAds> parseCompanionAds(final XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, COMPANION_ADS_TAG);
        final List<CompanionAds> companionAds = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            final String sourceName = parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (sourceName != null && sourceName.equals(COMPANION_TAG)) {
                companionAds.add(parseCompanion(parser));
            } else {
                skipTag(parser);
            }

        }
        return companionAds;
    }

    /**
     * Applies the same width and height checks as parseNonLinear and adds resources as key-values.
     * Cue points from each TrackingEvents block are also added to the companion.
     */
    private CompanionAds parseCompanion(final XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, COMPANION_TAG);
        final CompanionAds companion = new CompanionAds();

        final String width = parser.getAttributeValue(null, "width");
        if (width == null || width.isEmpty() || Integer.parseInt(width) < 0) {
            throw new XmlPullParserException("Companion width required");
        }

        final String height = parser.getAttributeValue(null, "height");
        if (height == null || height.isEmpty() || Integer.parseInt(height) < 0) {
            throw new XmlPullParserException("Companion height required");
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            final String sourceName = parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (sourceName != null && sourceName.equals(STATIC_RESOURCE_TAG)) {
                companion.addKeyValue(parseStaticResource(parser));
            } else if (sourceName != null && sourceName.equals(HTML_RESOURCE_TAG)) {
                companion.addKeyValue(parseHtmlResource(parser));
            } else if (sourceName != null && sourceName.equals(IFRAME_RESOURCE_TAG)) {
                companion.addKeyValue(parseIFrameResource(parser));
            } else if (sourceName != null && sourceName.equals(TRACKING_EVENTS_TAG)) {
                // Cue points are added one at a time through addAd instead of being set as a list.
                final List<AdCuePoint> cuePoints = parseTrackingEvents(parser);
                for (final AdCuePoint cuePoint : cuePoints) {
                    companion.addAd(cuePoint);
                }
            } else {
                skipTag(parser);
            }
        }
        return companion;
    }

    /**
     * Stores the element's trimmed text through setType. When the element holds only text, the
     * parser is left on its end tag, which the caller's loop then steps past.
     */
    private AdKeyValue parseIFrameResource(final XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, IFRAME_RESOURCE_TAG);
        final AdKeyValue keyValue = new AdKeyValue();
        keyValue.setType(readText(parser));
        return keyValue;
    }

    /**
     * Same handling as parseIFrameResource: the trimmed text goes into the key-value's type.
     */
    private AdKeyValue parseHtmlResource(final XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, HTML_RESOURCE_TAG);
        final AdKeyValue keyValue = new AdKeyValue();
        keyValue.setType(readText(parser));
        return keyValue;
    }

    /**
     * The type attribute goes into the key-value's value and the trimmed text into its type; the
     * attribute is read first because readText moves past the start tag.
     */
    private AdKeyValue parseStaticResource(final XmlPullParser parser)
            throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, null, STATIC_RESOURCE_TAG);
        final AdKeyValue keyValue = new AdKeyValue();
        final String value = parser.getAttributeValue(null, TYPE_ATTRIBUTE);
        if (value != null) {
            keyValue.setValue(value);
        }
        keyValue.setType(readText(parser));
        return keyValue;
    }

    /**
     * Adds each Linear as a pod, and each NonLinear and Companion ad it finds, to the given
     * source; one Creative may contribute to all three.
     */
    private void parseCreative(final XmlPullParser parser, final AdSource ad) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, CREATIVE_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String sourceName = parser.getName();

            if (sourceName != null && sourceName.equals(LINEAR_TAG)) {
                ad.addPod(parseLinear(parser));
            } else if (sourceName != null && sourceName.equals(NON_LINEAR_ADS_TAG)) {
                final List<NonLinearAds> nonLinearAds = parseNonLinearAds(parser);
                for (final NonLinearAds nonLinear : nonLinearAds) {
                    ad.addNonLinearAd(nonLinear);
                }
            } else if (sourceName != null && sourceName.equals(COMPANION_ADS_TAG)) {
                final List<CompanionAds> companionAds = parseCompanionAds(parser);
                for (final CompanionAds companion : companionAds) {
                    ad.addCompanionAd(companion);
                }
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Passes each Creative to parseCreative against the same source, so all creatives of an InLine
     * or Wrapper land on one object.
     */
    private void parseCreatives(final XmlPullParser parser, final AdSource ad) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, CREATIVES_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String sourceName = parser.getName();

            if (sourceName != null && sourceName.equals(CREATIVE_TAG)) {
                parseCreative(parser, ad);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Returns the trimmed text of an Error element, or an empty string when it has none.
     */
    private String parseError(final XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, ERROR_TAG);
        return readText(parser);
    }

    
    /**
     * Reads the VASTAdTagURI text, resolves it against the parent of baseUrl, and asks the loader
     * for the wrapped response with visitedUrls and the wrapper's follow flag. Returns null when
     * no loader was given; loader failures propagate as AdLoadException.
     */
    private VastResponse loadWrappedAd(final XmlPullParser parser, final Set<String> visitedUrls, final boolean followWrappers)
    		throws IOException, XmlPullParserException, AdTagLoader.AdLoadException {
    	
    	VastResponse adBreak = null;

        parser.require(XmlPullParser.START_TAG, null, VAST_AD_TAG_URI_TAG);
        final String wrapperUrl = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, VAST_AD_TAG_URI_TAG);

        if (this.adTagLoader != null) {
            final String absoluteAdTagUrl = UrlUtils.resolveUrl(UrlUtils.getParentUrl(this.baseUrl), wrapperUrl);
            adBreak = this.adTagLoader.loadAd(absoluteAdTagUrl, visitedUrls, followWrappers);
        } else {
            Logger.error(TAG,
                    Logger.decrypt(""));
        }
        return adBreak;
    }

    /**
     * Parses a Wrapper into an AdWrapper holding impressions, creatives, error URLs and the loaded
     * wrapped response. With followWrappers false, the element is skipped whole and a wrapper with
     * a null ad break is returned.
     */
    private AdWrapper parseWrapper(final XmlPullParser parser, final Set<String> visitedUrls, final boolean followWrappers)
    		throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, WRAPPER_TAG);

        final AdWrapper wrapper = new AdWrapper();
        if (!followWrappers) {
            wrapper.setAdBreak(null);
            skipTag(parser);
            return wrapper;
        }

        boolean enabled = true;
        boolean followWrapper = true;
        boolean wrapped = true;
        boolean loadError = false;

        final String follow = parser.getAttributeValue(null, FOLLOW_ADDITIONAL_WRAPPERS_ATTRIBUTE);
        if (follow != null) {
            // Boolean.valueOf yields true only for a case-insensitive "true", so any other value
            // turns following off; without the attribute, following stays on.
            followWrapper = Boolean.valueOf(follow).booleanValue();
        }
        final String allowMultipleAttribute = parser.getAttributeValue(null, ALLOW_MULTIPLE_ADS_ATTRIBUTE);
        if (allowMultipleAttribute != null) {
            // allowMultipleAds becomes the wrapper's enabled flag under the same parsing rule.
            enabled = Boolean.valueOf(allowMultipleAttribute);
        }
        final String wrapperAttribute = parser.getAttributeValue(null, EMPTY_STRING);
        if (wrapperAttribute != null) {
            wrapped = Boolean.valueOf(wrapperAttribute);
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String sourceName = parser.getName();

            if (sourceName != null && sourceName.equals(IMPRESSION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, IMPRESSION_TAG);
                final String impressionUrl = readText(parser);
                final List<String> impressions = wrapper.getImpressionUrls();
                for (final String string : impressions) {
                    // A repeated impression URL within one Wrapper aborts the parse; parseInLine
                    // applies the same check.
                    if (impressionUrl.equals(string)) {
                        throw new XmlPullParserException("Two or more Impression tags contain " +
                                "the same tracking URL, this will cause duplicate impression " +
                                "tracking events for a single impression.");
                    }
                }
                wrapper.addImpressionUrl(impressionUrl);
                parser.require(XmlPullParser.END_TAG, null, IMPRESSION_TAG);
                Logger.debug(TAG,
                        Logger.decrypt("") + impressionUrl);
            } else if (sourceName != null && sourceName.equals(CREATIVES_TAG)) {
                parseCreatives(parser, wrapper);
            } else if (sourceName != null && sourceName.equals(VAST_AD_TAG_URI_TAG)) {
                try {
                    wrapper.setAdBreak(loadWrappedAd(parser, visitedUrls, followWrapper));
                    // enabled and wrapped are applied only after a successful load.
                    wrapper.setEnabled(enabled);
                    wrapper.setWrapped(wrapped);
                } catch (final AdTagLoader.AdLoadException e) {
                    wrapper.setAdBreak(null);
                    e.printStackTrace();
                    // The failure is deferred until the loop ends, so Error URLs that appear after
                    // VASTAdTagURI are collected too.
                    loadError = true;
                }
            } else if (sourceName != null && sourceName.equals(ERROR_TAG)) {
                wrapper.addErrorUrl(parseError(parser));
            } else {
                skipTag(parser);
            }
        }

        if (loadError) {
            for (final String url : wrapper.getErrorUrls()) {
                // Every error URL of this wrapper is pinged with code 302. The exception then
                // travels through parseAd to parse, which reports it again as ERROR_XML_PARSE.
                reportError(url, 302);
            }
            throw new XmlPullParserException("Wrapperinfinite loop detected.");
        }

        return wrapper;
    }

    /**
     * Builds a SequenceAdSource from an InLine element. AdSystem text is passed to setTitle,
     * Impression URLs must be unique, Creatives fill its pods and ads, and Error texts become
     * error URLs; other children are skipped whole.
     */
    private SequenceAdSource parseInLine(final XmlPullParser parser) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, INLINE_TAG);

        final SequenceAdSource inLine = new SequenceAdSource();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();

            if (name != null && name.equals(AD_SYSTEM_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, AD_SYSTEM_TAG);
                final String title = readText(parser);
                inLine.setTitle(title);
                parser.require(XmlPullParser.END_TAG, null, AD_SYSTEM_TAG);
                Logger.debug(TAG,
                        Logger.decrypt("") + title);
            } else if (name != null && name.equals(IMPRESSION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, IMPRESSION_TAG);
                final String impressionUrl = readText(parser);
                final List<String> impressions = inLine.getImpressionUrls();
                for (final String string : impressions) {
                    if (impressionUrl.equals(string)) {
                        throw new XmlPullParserException("Two or more Impression tags contain " +
                                "the same tracking URL, this will cause duplicate impression " +
                                "tracking events for a single impression.");
                    }
                }
                inLine.addImpressionUrl(impressionUrl);
                parser.require(XmlPullParser.END_TAG, null, IMPRESSION_TAG);
                Logger.debug(TAG,
                        Logger.decrypt("") + impressionUrl);
            } else if (name != null && name.equals(CREATIVES_TAG)) {
                parseCreatives(parser, inLine);
            } else if (name != null && name.equals(ERROR_TAG)) {
                inLine.addErrorUrl(parseError(parser));
            } else {
                skipTag(parser);
            }
        }
        return inLine;
    }

    /**
     * Consumes the current element and everything inside it, leaving the parser on its matching
     * end tag. Depth counts open tags: for A containing an empty B, B's start makes 2, B's end 1
     * and A's end 0. Throws IllegalStateException unless called on a start tag.
     */
    private void skipTag(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
            }
        }
    }

    /**
     * Advances once. On text, it keeps the text and moves with nextTag to the next tag, normally
     * the element's end tag. Otherwise it logs a warning and returns an empty string, leaving the
     * parser where next() stopped, such as the end tag of an empty element.
     */
    private String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        final int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        } else {
            Logger.warn(TAG,
                    Logger.decrypt("") + parser.getName());
        }
        return result.trim();
    }

    /**
     * Waits out any active wrapper, then returns this parser's sequenceCount if positive.
     * Otherwise it climbs the parent links, so the root returns its own value even when that value
     * is zero.
     */
    public int getSequence() {
        awaitWrapper();
        return sequenceCount > 0 || parent == null ? sequenceCount : parent.getSequence();
    }

    /**
     * True once parse has finished and, at the root, no wrapper is being parsed; below the root,
     * completion is decided by the parent chain. Synchronized on this instance.
     */
    public synchronized boolean isComplete() {
        awaitWrapper();
        return parsed && (parent == null ? !hasWrapper : parent.isComplete());
    }

    // Blocks while this parser holds a wrapper whose parent parser has not completed yet.
    private void awaitWrapper() {
        // The condition is rechecked after each 750 ms sleep; at the root only clearing hasWrapper
        // ends the wait. An interrupted sleep is logged and polling continues.
        if (hasWrapper) {
            while (hasWrapper && (parent == null || !parent.isComplete())) {
                try {
                    Thread.sleep(750);
                } catch (final Exception e) {
                    Logger.errorWithException(TAG,
                            Logger.decrypt(""), e);
                }
                Thread.yield();
            }
        }
    }

    /**
     * Links this parser under another so getSequence and isComplete can defer to it; passing null
     * makes it a root.
     */
    public void setParent(final VastParser parent) {
        this.parent = parent;
    }

    public VastParser getParent() {
        return parent;
    }

    /**
     * True only while parseAd is loading a Wrapper element.
     */
    public boolean isWrapper() {
        return hasWrapper;
    }

}
