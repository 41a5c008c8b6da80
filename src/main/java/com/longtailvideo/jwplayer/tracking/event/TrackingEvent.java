/*
 * Base for every tracking ping. Field initializers and the constructor copy license, tracking and
 * context values from the TrackingSession singleton, and buildParams assembles the shared
 * key=value list. send joins that list into a query, appends a hash and fires a GET on a new
 * thread. Subclasses extend buildParams by calling super first and set baseUrl to a relative path
 * that getBaseUrl prefixes with a configurable root. Device details are read from the stored
 * Context at build time, so a null Context makes buildParams throw and send drops the event.
 */
package com.longtailvideo.jwplayer.tracking.event;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.utils.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The TrackingEvent class acts as a base class for all tracking events.
 */
public abstract class TrackingEvent
{

    protected static final String LOG_TAG = Logger.decrypt("");
    protected static final String PARAM_SEPARATOR = "&";
    protected static final String SPACE_ENCODED = "%20";
    protected static final String FLAG_ONE = "1";
    protected String applicationId = "";
    protected String edition = "";
    protected String trackingTag = "";
    protected String baseUrl = "";
    protected String siteName = "";
    /**
     * Set from the session during field initialization, before the constructor body runs.
     * setContext can replace it, and buildParams, getSdkVersion and toString all dereference it.
     */
    protected Context context = TrackingSession.getInstance().getContext();
    /**
     * Fixed per event from getRandomId, unlike n, which randomId regenerates on every buildParams
     * call.
     */
    protected String emitterId;

    public TrackingEvent()
    {
        applicationId = TrackingSession.getInstance().getLicenseKey();
        edition = TrackingSession.getInstance().getLicenseType();
        trackingTag = TrackingSession.getInstance().getErrorBucket();
        siteName = TrackingSession.getInstance().getFullscreenFlag();
        emitterId = TrackingSession.getInstance().getRandomId();
    }

    /**
     * Exceptions thrown while building, such as a null value passed to URLEncoder or a null
     * Context, are printed and swallowed, so callers get no signal. Network errors arise later, on
     * the worker thread.
     */
    public void send()
    {
        try
        {
            String params = TextUtils.join(PARAM_SEPARATOR, buildParams());
            // Only spaces are escaped here; values added without URLEncoder keep any &, = or
            // non-ASCII characters unchanged.
            params = params.replace(" ", SPACE_ENCODED);
            // h is String.hashCode of the query after space replacement, so it covers every pair
            // but not itself, and it can be negative because hashCode is a signed int.
            params += PARAM_SEPARATOR + "h=" + String.valueOf(params.hashCode());
            sendRequest(getBaseUrl(), params);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected List<String> buildParams() throws Exception
    {
        // The list keeps insertion order, so these shared pairs come first in the query and
        // subclass pairs follow. Keys with empty values, such as i, id and ph, are still sent as
        // key=.
        List<String> params = new ArrayList<String>();
        params.add("aid=" + URLEncoder.encode(applicationId, "UTF-8"));
        params.add("d=" + siteName);
        params.add("e=" + getEventType());
        params.add("ed=" + edition);
        params.add("emi=" + emitterId);
        params.add("i=");
        params.add("id=");
        params.add("n=" + randomId());
        params.add("ph=");
        params.add("pt=");
        params.add("pv=");
        params.add("sdk=" + FLAG_ONE);
        params.add("t=" + trackingTag);
        params.add("tv=");
        // The app label and device model are URL-encoded; the package name, SDK version and
        // Android ID are added raw.
        params.add("an=" + URLEncoder.encode(getAppName(), "UTF-8"));
        params.add("bi=" + getPackageName());
        params.add("sv=" + getSdkVersion());
        params.add("did=" + getAndroidId());
        params.add("dm=" + URLEncoder.encode(getDeviceModel(),"UTF-8"));

        return params;
    }

    private String getBaseUrl()
    {
        // The root comes from the jwplayer.tracking.base system property, with a built-in default
        // when it is unset. Subclass baseUrl values end in ?, so the joined parameters follow
        // directly.
        return System.getProperty("jwplayer.tracking.base", "http://tracking.example/v1/") + baseUrl;
    }

    public String getEdition()
    {
        return edition;
    }

    public void setEdition(String edition)
    {
        this.edition = edition;
    }

    /**
     * Returns true at once if both applicationId and edition are non-empty. Otherwise it re-reads
     * both from the session, overwriting even a non-empty one, and reports whether both are now
     * non-empty. A null in either field makes isEmpty throw.
     */
    public boolean isValid()
    {
        if (applicationId.isEmpty() || edition.isEmpty())
        {
            edition = TrackingSession.getInstance().getLicenseType();
            applicationId = TrackingSession.getInstance().getLicenseKey();
            if (applicationId.isEmpty() || edition.isEmpty())
            {
                return false;
            } else
            {
                return true;
            }
        } else
        {
            return true;
        }
    }

    public Context getContext()
    {
        return context;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public String getApplicationId()
    {
        return applicationId;
    }

    public void setApplicationId(String applicationId)
    {
        this.applicationId = applicationId;
    }

    abstract public String getEventType();

    protected String getSdkVersion()
    {
        // Joins the sdk_versionName and sdk_version string resources with a dot; throws if context
        // is null.
        String sdkVersioName = context.getResources().getString(R.string.sdk_versionName);
        String sdkVersionCode = context.getResources().getString(R.string.sdk_version);
        return sdkVersioName + "." + sdkVersionCode;
    }

    protected String randomId()
    {
        // Each part is in 0..99,999,999 and is concatenated without padding, so the result is 2 to
        // 16 digits long; for example, 42 and 7 give 427.
        long rnd1 = (new Random()).nextInt(100000000);
        long rnd2 = (new Random()).nextInt(100000000);
        return String.valueOf(rnd1) + String.valueOf(rnd2);
    }

    protected String getAndroidId()
    {
        // If the setting returns null, string concatenation in buildParams sends the literal text
        // null as did.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    protected String getDeviceModel()
    {
        return android.os.Build.MODEL;
    }

    /**
     * Looks up this app's own ApplicationInfo by package name and returns its label, falling back
     * to Unknown on NameNotFoundException.
     */
    protected String getAppName()
    {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try
        {
            ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e)
        {
            ai = null;
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
    }

    protected String getPackageName()
    {
        return context.getPackageName();
    }

    /**
     * Sends a GET request for base + query asynchronously in a separate thread.
     */
    protected void sendRequest(final String base, final String query)
    {
        // Each call starts a new thread with a new DefaultHttpClient. The response is not read or
        // checked, and any exception is logged and printed on that thread, never returned to send.
        new Thread(new Runnable()
        {
            public void run()
            {
                HttpClient client = new DefaultHttpClient();
                try
                {
                    // base and query are concatenated directly, so base must already end in ? for
                    // the query to parse. HttpGet throws IllegalArgumentException for an invalid
                    // URI, and the catch below handles it.
                    HttpGet get = new HttpGet(base + query);
                    client.execute(get);
                    Logger.trace(LOG_TAG, Logger.decrypt("") + query
                            + Logger.decrypt(""));
                } catch (Exception e)
                {
                    Logger.notice(LOG_TAG, Logger.decrypt("") + query
                            + Logger.decrypt(""));
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Calls getSdkVersion, so it reads resources and throws if context is null.
     */
    public String toString()
    {
        return "TrackingEvent: " + "EventType='" + getEventType() + '\'' + ", sdk='" + getSdkVersion() + '\'';
    }
}
