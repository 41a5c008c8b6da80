/*
 * Plays content and a client-side ad and inspects the tracking requests the test server recorded:
 * when each ping type goes out, its query parameters and its trailing hash. pings filters the
 * recorded requests by path segment and event code and asserts, for each match, that h equals the
 * String.hashCode of the query before it; ping waits for the first match. The content test checks
 * that pings hold back until the video size is known and a licence is set, and that a quantile is
 * sent once even after seeking back. The ad test covers impression, view quantiles, click, skip
 * and an error from a second ad client.
 */
package com.longtailvideo.jwplayer.tracking;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.longtailvideo.jwplayer.Dimens;
import com.longtailvideo.jwplayer.PlayerTestBase;
import com.longtailvideo.jwplayer.events.MediaEvent;
import com.longtailvideo.jwplayer.media.AdManager;
import com.longtailvideo.jwplayer.media.AndroidVideoPlayer;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.longtailvideo.jwplayer.media.source.ad.AdBreak;
import com.longtailvideo.jwplayer.media.source.ad.Advertising;
import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.longtailvideo.jwplayer.tracking.event.ImpressionEvent;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's tracking pings, sent to the test server through the "jwplayer.tracking.base" setting. */
public class TrackingPingsTest extends PlayerTestBase {
    /**
     * Captured when the test object is built, so the German locale that adPings sets is undone
     * after each test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Pings of the type (path and e=) that reached the server, each checked for h= = hash of the query before it. */
    private List<String> pings(String path, String type) {
        List<String> list = new ArrayList<>();
        // Iterates under the list's own lock because requests can be appended while the test runs.
        synchronized (server.requests) {
            for (String r : server.requests) {
                // The & on both sides of e= makes the match exact; e.g. "&e=t&" matches type t but
                // not ti.
                if (!r.startsWith("/tracking/" + path + "/ping.gif?") || !r.contains("&e=" + type + "&")) continue;
                int h = r.indexOf("&h=");
                // e.g. for "?a=1&h=X", the decimal form of "a=1".hashCode() must equal X.
                assertEquals(r, String.valueOf(r.substring(r.indexOf('?') + 1, h).hashCode()), r.substring(h + 3));
                list.add(r);
            }
        }
        return list;
    }

    private String ping(String path, String type) throws Exception {
        waitFor(() -> !pings(path, type).isEmpty());
        // Returns the earliest recorded match once at least one exists.
        return pings(path, type).get(0);
    }

    /** Waits for a content time event past (or, when back, before) the position. */
    private void timeEvent(int ms, boolean back) throws Exception {
        waitFor(() -> {
            List<MediaEvent> t = events("jwplayerMediaTime");
            // With back false, true once the last time event is past ms; with back true, once it
            // is at or before ms, as after a backward seek.
            return !t.isEmpty() && t.get(t.size() - 1).getPosition() > ms != back;
        });
    }

    /**
     * Sets licence data on the shared session; the key then shows up as aid= in the later pings.
     */
    private void licence() {
        TrackingSession.getInstance().setLicenseType("ads");
        TrackingSession.getInstance().setLicenseKey("test-key");
    }

    @Test
    public void sessionHasTheContextFromThePlayersStart() {
        // The session singleton holds the application context once the player has started, and
        // adding an event afterwards must not throw.
        assertSame(activity.getApplicationContext(), TrackingSession.getInstance().getContext());
        TrackingSession.getInstance().addEvent(new ImpressionEvent());
    }

    @Test
    public void contentPingsWaitUntilValidAndAQuantileGoesOnce() throws Exception {
        // The query in the URL checks that mu percent-encodes the whole address, including & and
        // =.
        playVideo("/clip.mp4?a=1&b=2", 30000, 50);
        timeEvent(300, false);
        // Playback has run past 300 ms, yet no play ping exists while the video size is unknown.
        assertTrue(pings("player6", "s").isEmpty());
        ((AndroidVideoPlayer) model.getCurrentPlayer()).onVideoSizeChanged(null, 640, 360);
        String play = ping("player6", "s");
        assertTrue(play, play.contains("&mu=http%3A%2F%2F127.0.0.1%3A"));
        assertTrue(play, play.contains("%2Fclip.mp4%3Fa%3D1%26b%3D2&pu=&eb=-1&l=2&m=&q=4&vs=2&ff=&pp=&h="));

        // the embed ping, from the player's start, once its size is known
        assertEquals(320, view.getWidth());
        assertTrue(ping("player6", "e").contains("&ps=1&"));

        // Seeking to 6.8 s and passing 7.3 s crosses a quantile, but without a licence its ping is
        // held.
        controller.seek(6800);
        timeEvent(7300, false);
        assertTrue(pings("player6", "t").isEmpty());
        // Once the licence is set, the held quantile ping goes out.
        licence();
        String quantile = ping("player6", "t");
        assertTrue(quantile, quantile.startsWith("/tracking/player6/ping.gif?aid=test-key&d=0&e=t&ed=3&"));
        assertTrue(quantile, quantile.contains("&sv=1.0.0&") && quantile.contains("&pw=32&q=4&ti=7&h="));

        // Seeking back below 7 s and passing the boundary again must not add a second quantile
        // ping.
        controller.seek(6500);
        timeEvent(7000, true);
        timeEvent(7300, false);
        assertEquals(1, pings("player6", "t").size());
    }

    private static TextView button(ViewGroup group, String text) {
        // Looks only at direct children and matches the exact label; fails with the label as
        // message when none matches.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        throw new AssertionError(text);
    }

    @Test
    public void adPings() throws Exception {
        String adUrl = server.url("/ad.mp4");
        // The ad media is 4000 ms long, matching the VAST Duration.
        media(adUrl, 4000, 50);
        // The ampersand in AdSystem is escaped in the XML, so ad= must carry it percent-encoded
        // after parsing.
        String vast = server.put("/vast.xml", "<VAST version=\"2.0\"><Ad id=\"ad-7\"><InLine><AdSystem>Shop &amp; Co</AdSystem>"
                + "<Impression>" + server.url("/imp") + "</Impression><Creatives><Creative><Linear><Duration>00:00:04</Duration>"
                + "<VideoClicks><ClickThrough>http://shop.example/</ClickThrough></VideoClicks><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">" + adUrl + "</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        String url = server.url("/clip.mp4");
        media(url, 30000, 50);
        SingleSource content = new SingleSource(url);
        assertTrue(loadBehindLicence(content));
        // a 4 s VAST pre-roll, skippable at 2 s, scheduled as loadMedia does past the licence's ads check
        Advertising ads = new Advertising(Advertising.VAST_CLIENT, "Ad ends in ", 2);
        ads.addBreak(new AdBreak(AdManager.PRE, vast));
        content.setAdvertising(ads);
        licence();
        // Gives the app a label containing an ampersand, to check how an= is encoded.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.nonLocalizedLabel = "Tom & Jerry";
        // Passes the playback manager's own listener, read from a private field, so ad callbacks
        // reach the model.
        AdManager.getInstance().start(activity, content, view,
                (AdManager.AdListener) field(PlaybackManager.class, "playerListener").get(model));
        waitFor(() -> AdManager.getInstance().getState() == AdManager.POST);
        view.play();

        String impression = ping("clienta", "i");
        assertTrue(impression, impression.startsWith("/tracking/clienta/ping.gif?aid=test-key&d=0&e=i&ed=3&"));
        assertTrue(impression, impression.contains("&vv=http%3A%2F%2F127.0.0.1%3A") && impression.contains("%2Fvast.xml&wd="));
        assertTrue(impression, impression.contains("&an=Tom+%26+Jerry&") && impression.contains("&ad=Shop+%26+Co&"));
        ViewGroup adView = (ViewGroup) Dimens.getAdPlayerView(view).getActiveView();
        TextView skip = button(adView, "Skip Ad");
        // Waits for the skip button and at least two view pings; exactly two are expected, for
        // quantiles 1 and 2.
        waitFor(() -> skip.getVisibility() == View.VISIBLE && pings("clienta", "v").size() > 1);
        List<String> views = pings("clienta", "v");
        assertEquals(2, views.size());
        assertTrue(views.get(0), views.get(0).contains("&qt=1&"));
        assertTrue(views.get(1), views.get(1).contains("&qt=2&"));
        // split yields one piece more than there are matches, so this asserts mt appears exactly
        // once.
        assertEquals(1, views.get(1).split("&mt=").length - 1);

        button(adView, "Learn More").performClick();
        // The click ping carries the quantile reached so far.
        assertTrue(ping("clienta", "c").contains("&qt=2&"));
        // Ad position just before skipping, which the skip ping must report in seconds as tw.
        int position = model.getCurrentPlayer().getBufferedPosition();
        // A German default locale would format a decimal comma, so parseFloat succeeding shows tw
        // does not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        skip.performClick();
        String watched = ping("clienta", "s");
        assertTrue(watched, watched.contains("&qt=2&"));
        float tw = Float.parseFloat(watched.replaceAll(".*&tw=([^&]*)&.*", "$1"));
        // e.g. a position of 2300 ms expects tw near 2.3; the 0.051 s slack covers progress
        // between reading and skipping.
        assertEquals(position / 1000f, tw, 0.051f);

        SingleSource ima = new SingleSource(url);
        // A second setup with the other ad client; its error ping must carry the c and ec codes
        // asserted below.
        ima.setAdvertising(new Advertising(Advertising.IMA_CLIENT, vast, "", -1));
        AdManager.getInstance().start(activity, ima, view, new AdManager.AdListener() {
            public void onAdsReady() {}
            public void onAdError(String error, String title) {}
            public void onAdsRequested() {}
        });
        String error = ping("clienta", "ae");
        assertTrue(error, error.contains("&c=1&") && error.contains("&ec=1005&h="));
    }
}
