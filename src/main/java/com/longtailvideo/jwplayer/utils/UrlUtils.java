package com.longtailvideo.jwplayer.utils;

import android.net.Uri;

import java.util.List;

/**
 * Utility class for working with URLs relative to the raw media item.
 */
public class UrlUtils {

  /**
   * Gets the URL of the parent directory of the provided media URL
   * 
   * @param url
   *        URL to pull a parent from
   * @return The parent of the provided media URL
   */
  public static String getParentUrl(String url) {
    Uri uri = Uri.parse(url);

    List<String> pathSegments = uri.getPathSegments();

    Uri.Builder builder = uri.buildUpon().path("/").query("");
    
    for (String segment : pathSegments.subList(0, Math.max(0, pathSegments.size() - 1))) {
      builder.appendPath(segment);
    }

    return builder.build().toString();
  }

  /**
   * Resolves a relative media URL to an absolute media URL with respect to a base item URL
   * 
   * @param baseUrl
   *        The raw input media item URL given to the player
   * @param fileUrl
   *        The URL of the media file, or a relative path segment
   * @return The media file URL, resolved with respect to the item URL
   */
  public static String resolveUrl(String baseUrl, String fileUrl) {    
    String resolvedUrl = fileUrl;
    
    if (!fileUrl.startsWith("http:") && !fileUrl.startsWith("https:")) {
      if (fileUrl.startsWith("/")) {
        // Absolute path relative to host
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.encodedPath(fileUrl);
        
        resolvedUrl = builder.build().toString();
      } else {
        // Relative path relative to URL
        resolvedUrl = Uri.withAppendedPath(Uri.parse(baseUrl), fileUrl).toString();
      }
    }

    return resolvedUrl;
  }
}
