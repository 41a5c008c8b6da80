/*
 * Sends one-off HTTP GET requests on new background threads, optionally putting an error code into
 * a URL placeholder, and logs each response body through Logger; it also hashes strings to
 * lowercase hex SHA-256. Both fetch methods return at once without waiting for the request. Any
 * failure is caught on the worker thread and logged with the URL, so it never reaches the caller.
 */
package com.longtailvideo.jwplayer.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetworkUtils {
	
	/** Token that indicates the location that a error code should substituted in a URL. **/
	private static final String ERROR_CODE_TOKEN = "[ERRORCODE]";
	
	/**
	 * Fetch a URL
	 * 
	 * @param tag for log messages
	 * @param url to ping once
	 * 
	 */
	public static void fetchUrl(final String tag, final String url){
		// Null or empty URLs return without starting a thread, so callers may pass tracking URLs
		// that were never set.
		if ((url != null) && (url.length() > 0)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Each request builds its own client, so no connection state is shared between
					// threads.
					HttpClient httpclient = new DefaultHttpClient();
					try {
						String res = EntityUtils.toString(
								httpclient.execute(new HttpGet(url)).getEntity());
						Logger.info(tag, Logger.decrypt("") + url + Logger.decrypt("")
								+ res);
					} catch (Exception e) {
						Logger.info(tag, Logger.decrypt("") + url);
						e.printStackTrace();
					}
				}}).start();
		}
	}

	/**
	 * Fetch a URL with an error code value in the proper location.
	 * 
	 * @param tag of the log messages
	 * @param url of the endpoint
	 * @param errorCode to substitute in URL
	 */
	public static void fetchUrlWithErrorCode(final String tag, final String url,
			final int errorCode) {
		if ((url != null) && (url.length() > 0)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					try {
						String modifiedUrl = null;
						// replace swaps every occurrence of the token; for example
						// ".../err?c=[ERRORCODE]" with 402 becomes ".../err?c=402". A URL without
						// the token is requested as given.
						if (url.contains(ERROR_CODE_TOKEN)) {
							modifiedUrl = url.replace(ERROR_CODE_TOKEN,
									String.valueOf(errorCode));
						} else {
							modifiedUrl = url;
						}
						String res = EntityUtils
								.toString(httpclient
										.execute(new HttpGet(modifiedUrl))
										.getEntity());
						// The log line shows the original URL, not the substituted one, followed
						// by the error code.
						Logger.info(tag, Logger.decrypt("") + url
								+ " with ERROR CODE: " + errorCode
								+ Logger.decrypt("") + res);
					} catch (Exception e) {
						Logger.info(tag, Logger.decrypt("") + url);
						e.printStackTrace();
					}
				}}).start();
		}
	}

	/**
	 * Only the text after the first "?" is encoded, and only when "?" is not at index 0, so "="
	 * and "&" are escaped too: "a?x=1 2" becomes "a?x%3D1+2".
	 */
	private static String encodeQueryString(String url) throws UnsupportedEncodingException {
	  String encodedUrl = url;
	  
	  int startQueryStr = url.indexOf("?");
	  if (startQueryStr > 0) {
      String query = url.substring(startQueryStr + 1);
      encodedUrl = url.substring(0, startQueryStr + 1) + URLEncoder.encode(query, "UTF-8");
	  }
	  
	  return encodedUrl;
	}
	
	public static String sha256(String base) {
	  MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    digest.reset();
  
    // getBytes uses the platform default charset, so the hash of non-ASCII input depends on it.
    return toHex(digest.digest(base.getBytes()));
	}
	
	private static String toHex(byte[] bytes) {
    BigInteger bi = new BigInteger(1, bytes);
    // BigInteger drops leading zero bytes; padding to two hex digits per byte (64 for SHA-256)
    // puts them back, so bytes {0x00, 0x0f} give "000f".
    return String.format("%0" + (bytes.length << 1) + "x", bi);
	}
}
