/*
 * Wraps Apache HttpClient GET, form POST and multipart upload requests, returning each response
 * body as a string. The static sync methods build a fresh client per call and read the body line
 * by line, and the async variants run those sync calls on new threads. Instance requests deliver
 * results through a Handler made by the constructor: each worker queues its callback in
 * mCallbackLists and posts a message, and the handler pops callbacks in the same order on the
 * constructing thread. httpGetAsync instead starts one thread per URL and reports the whole list
 * once every slot is filled.
 */
package com.evronor.httphelper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpHelper
{
    /**
     * Put before the status code when a non-200 reply has no entity, so a bodiless 404 yields
     * "errorcode : 404"; isErrorString tests for it.
     */
    static String errorcode_prefix = "errorcode : ";
    /**
     * Receives every response of one httpGetAsync batch at once, ordered like the requested URLs.
     */
    public interface OnResultArray
    {
        public void onResult( ArrayList<String> raws );
    }

    /**
     * Receives one response body, or an empty string when the request failed before any text was
     * read.
     */
    public interface OnResult
    {
        public void onResult( String raw );
    }

    /**
     * Matches only the no-entity error form; a non-200 reply that carries a body comes back as
     * plain text and is not matched here. A null argument throws NullPointerException.
     */
    public static boolean isErrorString( String rawstring )
    {
        return rawstring.startsWith(errorcode_prefix);
    }

    /**
     * Blocks until the whole body is read. Returns "" when the URL cannot be parsed or any
     * exception is thrown during the request or while reading, so "" means no usable response.
     */
    public static String httpGetSync( String targeturl, boolean useSSL )
    {
        String retString = "";
        try
        {
            // A new client is built on every call, so no connections are reused between requests.
            HttpClient httpClient = useSSL ? getSSLHttpClient() : new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "monster");

            HttpGet httpRequest = new HttpGet();

            try
            {
                httpRequest.setURI(new URI( targeturl ));
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
                return retString;
            }

            HttpResponse httpResponse =  httpClient.execute( httpRequest );

            int response_status_code = httpResponse.getStatusLine().getStatusCode();

            if( response_status_code == HttpStatus.SC_OK )
            {
                // The reader uses the platform default charset, and readLine drops the original
                // line endings; each line is re-terminated with "\n", so a non-empty result always
                // ends in a newline.
                final BufferedReader reader = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent() ));

                final StringBuffer output = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }

                reader.close();

                retString = output.toString();
            }
            else
            {
                // A non-200 reply with a body is returned the same way as a success, so the caller
                // gets the server's text rather than the status code.
                if( httpResponse.getEntity() != null )
                {
                    final BufferedReader reader = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent() ));
                    final StringBuffer output = new StringBuffer();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }

                    reader.close();

                    retString = output.toString();
                }
                else
                {
                    // Only this branch produces the error-code form; status 503 with no entity
                    // gives "errorcode : 503".
                    retString = errorcode_prefix + Integer.toString( response_status_code );
                }
            }

        }
        catch( Exception e )
        {
            e.printStackTrace();
            return retString;
        }

        return retString;
    }

    /**
     * Starts one thread per URL and returns at once. The callback runs on whichever worker
     * finishes last, not on the caller's thread, while that worker still holds the list's lock.
     * With an empty URL list no thread starts and onresult is never called.
     */
    public static void httpGetAsync(ArrayList<String> targeturls, final boolean useSSL, final OnResultArray onresult)
    {
        final ArrayList<String> rawstrings = new ArrayList<String>();

        // Null marks a pending slot; httpGetSync never returns null, so a filled slot can't look
        // pending. Pre-sizing lets set(position) work whatever order the threads finish in.
        for( int i = 0 ; i < targeturls.size() ; i++ )    {
            rawstrings.add(null);
        }

        for( int i = 0 ; i < targeturls.size() ; i++ ) {
            final String url = targeturls.get(i);
            // A final copy of the index lets the Runnable capture this iteration's value, so each
            // result lands in the slot of its own URL.
            final int position = i;

            final Thread httpthread = new Thread( new Runnable() {
                @Override
                public void run() {
                    String rawstring = httpGetSync(url, useSSL);
                    synchronized( rawstrings )
                    {
                        rawstrings.set( position, rawstring);

                        // Whichever thread finds no null slots left reports the whole list. The lock
                        // lets only the last one to fill its slot find that.
                        boolean allthreaddone = true;
                        for( int i = 0 ; i < rawstrings.size() ; i++ )
                        {
                            if( rawstrings.get( i ) == null )
                            {
                                allthreaddone = false;
                                break;
                            }
                        }

                        if( allthreaddone )
                        {
                            // The same shared list is handed to the callback, not a copy.
                            if( onresult != null )  onresult.onResult( rawstrings);
                        }
                    }
                }
            });

            httpthread.start();
        }
    }

    /**
     * Same result rules as httpGetSync, but sends params as a URL-encoded form body encoded in
     * UTF-8.
     */
    public static String httpPostSync(String targeturl, List<NameValuePair> params, boolean useSSL)
    {
        String retString = "";
        try
        {
            HttpClient httpClient = useSSL ? getSSLHttpClient() : new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "monster");

            HttpPost httpRequest = new HttpPost();

            try
            {
                httpRequest.setURI(new URI( targeturl ));
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
                return retString;
            }

            UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(params, "UTF-8");

            httpRequest.setEntity(p_entity);
            HttpResponse httpResponse =  httpClient.execute(httpRequest);

            int response_status_code = httpResponse.getStatusLine().getStatusCode();

            if( response_status_code == HttpStatus.SC_OK )
            {
                final BufferedReader reader = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent() ));

                final StringBuffer output = new StringBuffer();
                String line;

                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }

                reader.close();
                retString = output.toString();
            }
            else
            {
                if( httpResponse.getEntity() != null )
                {
                    final BufferedReader reader = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent() ));
                    final StringBuffer output = new StringBuffer();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }

                    reader.close();

                    retString = output.toString();
                }
                else
                {
                    retString = errorcode_prefix + Integer.toString( response_status_code );
                }
            }

        }
        catch( Exception e )
        {
            e.printStackTrace();
            return retString;
        }

        return retString;
    }

    /**
     * new Handler() binds to the Looper of the constructing thread, so the helper must be created
     * on a thread that has one; every instance callback then runs on that thread.
     */
    public HttpHelper()
    {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                String recvString = "";
                if(bundle != null) {
                    recvString = bundle.getString( "RecvData" );

                    Log.i( "HttpHelper", "handleMessage: " + recvString );
                }

                // Callbacks are taken first-in first-out, matching the order sendMessage queued
                // them with their messages. The "Success" flag is not read, so a failed request
                // reaches its callback as an empty string.
                synchronized( mCallbackLists )
                {
                    if( !mCallbackLists.isEmpty() )
                    {
                        mCallbackLists.get(0).onResult( recvString );
                        mCallbackLists.remove( 0 );
                    }
                }
            }
        };
    }

    /**
     * Registers plain http on port 80 and https on 443 with the default SSL socket factory, plus a
     * thread-safe connection manager using HTTP/1.1 and a UTF-8 content charset. If any step
     * throws, a plain DefaultHttpClient is returned, so callers always get a client.
     */
    public static HttpClient getSSLHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Assigned in the constructor; field initializers run before the constructor body, so this
     * null does not overwrite it.
     */
    private Handler mHandler = null;

    /**
     * Queue of pending callbacks shared by every worker of this helper; workers and the handler
     * lock on the list itself before touching it, so each posted message is paired with exactly
     * one queued callback.
     */
    public ArrayList<OnResult> mCallbackLists = new ArrayList<OnResult>();

    /**
     * Base Runnable for background requests: runs a sync request, then passes the result to the
     * handler thread via sendMessage. SSL is on by default until useSSL(false) is called, which
     * has to happen before the thread starts.
     */
    private class HelperBaseThread implements Runnable {

        private boolean mUseSSL;
        /**
         * Separate from the outer mHandler; messages go to whichever handler the constructor
         * received.
         */
        private Handler mHandler;

        public HelperBaseThread() {
            super();
            mHandler = null;
            mUseSSL = true;
        }

        public HelperBaseThread(Handler _handler) {
            super();
            mHandler = _handler;
            mUseSSL = true;
        }

        /**
         * Empty here; subclasses override it to issue their request.
         */
        @Override
        public void run() {
        }

        public void useSSL(boolean use) {
            mUseSSL = use;
        }

        /**
         * Returns true for any non-empty reply, including an error-code string or a non-200 body;
         * only an empty result (bad URL, exception or empty body) counts as failure. The callback
         * is queued in both cases.
         */
        protected boolean httpGet(String targeturl, OnResult callback) {
            boolean request_success = false;
            String recvstring = httpGetSync( targeturl, mUseSSL );

            if (recvstring.length() <= 0) {
                sendMessage(false, "", callback);
            } else {
                sendMessage(true, recvstring, callback);
                request_success = true;
            }
            return request_success;
        }

        /**
         * Same success rule as httpGet, applied to a form POST.
         */
        protected boolean httpPost(String targeturl, List<NameValuePair> params, OnResult callback) {
            boolean request_success = false;
            String recvstring = httpPostSync( targeturl, params, mUseSSL );

            if (recvstring.length() <= 0) {
                sendMessage(false, "", callback);
            } else {
                sendMessage(true, recvstring, callback);
                request_success = true;
            }
            return request_success;
        }

        /**
         * The handler reads the text back under the exact key "RecvData", so renaming it here
         * breaks delivery.
         */
        protected void sendMessage(boolean bSuccess, String recv, OnResult callback) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("Success", bSuccess);
            bundle.putString("RecvData", recv);

            Message msg = Message.obtain(mHandler, 0);
            msg.setData(bundle);

            // The callback is queued before the message is posted, so the handler never sees the
            // message while the queue lacks its callback. The lock keeps other threads from adding
            // or posting in between, so callbacks and messages stay in the same order.
            synchronized (mCallbackLists) {
                mCallbackLists.add(callback);

                mHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Form-POST worker; RequestNoSSL switches SSL off before starting it.
     */
    private class RequestThread extends HelperBaseThread
    {
        private String mTargetUrl;
        private List<NameValuePair> mParams;
        private OnResult mCallback;

        public RequestThread()
        {
            super();
        }

        public RequestThread(String targeturl, List<NameValuePair> params, OnResult callback, Handler _handler)
        {
            super(_handler);
            mTargetUrl = targeturl;
            // Copies params so later changes to the caller's list don't reach the running request;
            // a null list throws here, on the caller's thread.
            mParams = new ArrayList<NameValuePair>(params);
            mCallback = callback;
        }

        public void run()
        {
            httpPost(mTargetUrl, mParams, mCallback);
        }
    }

    /**
     * GET worker holding only the URL and its callback.
     */
    private class RequestGetThread extends HelperBaseThread
    {
        private String mTargetUrl;

        private OnResult mCallback;

        public RequestGetThread()
        {
            super();
        }

        public RequestGetThread(String targeturl, OnResult callback, Handler handler )
        {
            super(handler);
            mTargetUrl = targeturl;
            mCallback = callback;
        }

        public void run()
        {
            httpGet(mTargetUrl, mCallback);
        }
    }

    /**
     * Returns true at once; the result reaches callback later on the helper's handler thread.
     */
    public boolean RequestGet(String targeturl, OnResult callback)
    {
        Thread thread = new Thread(new RequestGetThread( targeturl, callback, mHandler ));
        thread.start();

        return true;
    }

    public boolean RequestGetNoSSL(String targeturl, OnResult callback)
    {
        RequestGetThread requestthread = new RequestGetThread( targeturl, callback, mHandler );
        // Must be set before start, because run reads mUseSSL on the new thread.
        requestthread.useSSL( false );

        Thread thread = new Thread( requestthread );
        thread.start();

        return true;
    }

    /**
     * Blocks the calling thread until the response is read, using the SSL-configured client.
     */
    public String RequestGetSync( String targeturl )
    {
        return httpGetSync( targeturl, true );
    }

    public String RequestGetNoSSLSync(String targeturl )
    {
        return httpGetSync( targeturl, false );
    }

    /**
     * Asynchronous form POST over the SSL-configured client; returns true at once.
     */
    public boolean Request(String targeturl, List<NameValuePair> params, OnResult callback)
    {
        Thread thread = new Thread(new RequestThread(targeturl, params, callback, mHandler));
        thread.start();

        return true;
    }

    public boolean RequestNoSSL(String targeturl, List<NameValuePair> params, OnResult callback)
    {
        RequestThread requestthread = new RequestThread( targeturl, params, callback, mHandler );
        requestthread.useSSL( false );

        Thread thread = new Thread(requestthread);
        thread.start();

        return true;
    }

    public String RequestSync( String targeturl, List<NameValuePair> params )
    {
        return httpPostSync( targeturl, params, true );
    }

    public String RequestNoSSLSync( String targeturl, List<NameValuePair> params )
    {
        return httpPostSync( targeturl, params, false );
    }

    /**
     * Synchronous multipart POST: file parts first, then each param as a UTF-8 text part. Returns
     * the body with lines re-terminated as in httpGetSync, the error-code form for a bodiless
     * non-200 reply, or "" on a bad URL or any exception, which is logged.
     */
    public String RequestFileUpload(String targeturl, List<NameValuePair> params, String[] filenames, String filebodyprefix, boolean useSSL )
    {
        try
        {
            HttpClient httpClient = useSSL ? getSSLHttpClient() : new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "monster");

            HttpPost httpRequest = new HttpPost();

            try
            {
                httpRequest.setURI( new URI( targeturl ) );
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
                return "";
            }

            MultipartEntity reqEntity = new MultipartEntity();
            if( filenames != null )
            {
                for( int i = 0 ; i < filenames.length ; i++ )
                {
                    File f = new File( filenames[i] );
                    FileBody fbody = new FileBody(f);

                    // With a prefix every file uses that same part name; without one, parts are
                    // numbered from 1, so two files become uploadfile1 and uploadfile2.
                    if( filebodyprefix != null && !filebodyprefix.isEmpty() )
                    {
                        reqEntity.addPart( filebodyprefix, fbody );
                    }
                    else
                    {
                        reqEntity.addPart( "uploadfile" + (i+1), fbody );
                    }
                }
            }

            // params must not be null; a null list throws here and ends in the catch below,
            // returning "".
            for( NameValuePair param : params )
            {
                reqEntity.addPart( param.getName(), new StringBody( param.getValue(), Charset.forName( HTTP.UTF_8 ) ) );
            }

            httpRequest.setEntity(reqEntity);
            HttpResponse httpResponse =  httpClient.execute(httpRequest);

            int response_status_code = httpResponse.getStatusLine().getStatusCode();

            if( response_status_code == HttpStatus.SC_OK )
            {
                final BufferedReader reader = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent() ));
                final StringBuffer output = new StringBuffer();
                String line;

                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }

                reader.close();

                return output.toString();
            }
            else
            {
                if( httpResponse.getEntity() != null )
                {
                    final BufferedReader reader = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent() ));
                    final StringBuffer output = new StringBuffer();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }

                    reader.close();

                    return output.toString();
                }
                else
                {
                    return errorcode_prefix + Integer.toString(response_status_code);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Debug", "error: " + e.getMessage(), e);
        }

        return "";
    }
}
