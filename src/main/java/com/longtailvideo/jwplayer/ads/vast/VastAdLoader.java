/*
 * Fetches a VAST ad tag over HTTP on an AsyncTask background thread, parses it, and posts the
 * outcome to a Handler. doInBackground fetches the first tag and starts a set holding the SHA-256
 * hash of each response body seen. It then hands the body to VastParser together with the
 * resolver, which fetches and parses any further tag it is asked for. onPostExecute sends a
 * Message whose what is STATUS_OK or STATUS_ERROR and whose obj is the parsed ad, which may be
 * null.
 */
package com.longtailvideo.jwplayer.ads.vast;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.longtailvideo.jwplayer.ads.model.VastResponse;
import com.longtailvideo.jwplayer.utils.Logger;
import com.longtailvideo.jwplayer.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class VastAdLoader extends AsyncTask<String, Object, Integer> {
    public static final int STATUS_OK = 1;
    public static final int STATUS_ERROR = 2;
    public static final String TAG = Logger.decrypt("");
    public static final int TIMEOUT_MS = 5000;
    private VastResponse ad;
    private Handler handler;

    /**
     * Each call fetches the tag and checks the hash of its body against visit, so a chain of tags
     * that serves the same response twice stops with AdLoadException instead of looping. Parse
     * failures are printed and give a null result rather than an exception, and a blank body skips
     * parsing.
     */
    private VastParser.AdTagLoader resolver = new VastParser.AdTagLoader() {
        @Override
        public VastResponse loadAd(String tag, Set<String> visit, boolean isWrap)
                throws VastParser.AdTagLoader.AdLoadException {
            VastResponse ad = null;
            String xml = fetch(tag);
            String hash = NetworkUtils.sha256(xml);
            // Set.add returns false when the hash is already present, which marks a repeated
            // response.
            if (!visit.add(hash)) {
                throw new VastParser.AdTagLoader.AdLoadException();
            }
            if (xml != null && !xml.isEmpty()) {
                VastParser parser = new VastParser();
                try {
                    ad = parser.parse(xml, tag, visit, isWrap, resolver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ad;
        }
    };

    public VastAdLoader(Handler handler) {
        this.handler = handler;
        this.ad = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... args) {
        String tag = args[0];

        String xml = fetch(tag);
        // The top-level hash goes into visit before parsing, so a nested tag that returns this
        // same body is rejected by the resolver.
        Set<String> visit = new HashSet<String>();
        String hash = NetworkUtils.sha256(xml);
        visit.add(hash);
        if (xml != null && !xml.isEmpty()) {
            VastParser parser = new VastParser();
            try {
                // The top-level parse passes true for isWrap, while the resolver forwards whatever
                // value the parser gives it.
                ad = parser.parse(xml, tag, visit, true, resolver);
            } catch (Exception e) {
                e.printStackTrace();
                return STATUS_ERROR;
            }
        }

        // A blank body skips parsing and leaves ad null, which is reported as STATUS_ERROR.
        return ad == null ? STATUS_ERROR : STATUS_OK;
    }

    @Override
    protected void onPostExecute(Integer result) {
        sendResult(result);
    }

    /**
     * Runs on the UI thread through onPostExecute; on error obj carries the null or stale ad field
     * as it stands.
     */
    protected void sendResult(Integer status) {
        Message msg = new Message();
        msg.what = status;
        msg.obj = ad;
        handler.sendMessage(msg);
    }

    /**
     * GETs the URL with 5000 ms connect and read timeouts and joins the body with readLine, which
     * drops line terminators, so a two-line body "a", "b" becomes "ab". It returns an empty string
     * on a non-200 status or on any exception, and the stream is closed in finally.
     */
    private String fetch(String url) {
        String result = "";
        InputStream instream = null;
        try {
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
            HttpClient httpclient = new DefaultHttpClient(params);
            HttpGet get = new HttpGet(url);
            HttpResponse resp = httpclient.execute(get);
            int statusCode = resp.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Logger.error(TAG, Logger.decrypt("") + statusCode + Logger.decrypt("") + url);
                return result;
            }
            HttpEntity entity = resp.getEntity();
            if (entity != null) {
                instream = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return result;
    }
}
