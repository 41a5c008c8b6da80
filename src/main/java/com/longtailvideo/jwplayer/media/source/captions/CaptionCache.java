package com.longtailvideo.jwplayer.media.source.captions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.longtailvideo.jwplayer.media.source.JWMediaSource;
import com.longtailvideo.jwplayer.utils.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for managing the local caption cache. Captions can be bundled in a source as any of the following path types:
 *   1 - Raw resource id,
 *   2 - Absolute or asset path,
 *   3 - Url
 * On loadCaptions() captions are "copied" to the local cache so they can be read from the local path.
 */
public class CaptionCache {

  final static private String LOG_TAG = Logger.decrypt("");
 
  private static CaptionCache INSTANCE = null;

  public static final String CAPTIONS_PATH = "/captions";

  // state - loading or loaded
  public static int STATE_LOADING = 1;
  public static int STATE_LOADED = 2;

  // for processing state
  private Context context;
  private Map<String, String> captionPaths = Collections.synchronizedMap(new HashMap<String, String>()); // download threads add too
  private int loadedCount;
  private int totalCount;
  private CaptionView listener;
  private int state;

  public static CaptionCache getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new CaptionCache();
    }
    return INSTANCE;
  }

  private CaptionCache() {
  }

  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * Gets a caption path for a supplied subtitle.
   * return null if a caption is not cached
   */
  public String getCachedPath(Subtitle subtitle) {
    String path = null;
    switch(subtitle.getPathType()) {
      case Subtitle.SUBTITLE_PATH_TYPE_RESOURCE: // raw resource
        path = captionPaths.get(String.valueOf(subtitle.getResId()));
        break;
      case Subtitle.SUBTITLE_PATH_TYPE_LOCAL_FILE: // absolute or asset path
      case Subtitle.SUBTITLE_PATH_TYPE_URL: // url
        path = captionPaths.get(subtitle.getPath());
        break;
    }
    return path;
  }

  /**
   * Cache all the captions in a media source. Captions are either copied from resources/assets/absolute paths or
   * downloaded from a remote url. The listener is notified when loading starts and when all captions are processed.
   */
  public void loadCaptions(JWMediaSource mediaSource, CaptionView listener) {
    final List<Subtitle> trackList;

    synchronized (this) {
      this.listener = listener;
      trackList = mediaSource.getSubtitleList();
      loadedCount = 0;
      totalCount = trackList.size();
      state = STATE_LOADING;

      this.listener.onShow();
      if (totalCount == 0) {
        onLoaded();
      }
    }
    for (Subtitle subtitle : trackList) {
      if (getCachedPath(subtitle) == null) {
        switch(subtitle.getPathType()) {
          case Subtitle.SUBTITLE_PATH_TYPE_RESOURCE: // raw resource
          {
            this.captionPaths.put(String.valueOf(subtitle.getResId()), copyResourceToCache(subtitle.getResId()));
            onCaptionProcessed();
            break;
          }
          case Subtitle.SUBTITLE_PATH_TYPE_LOCAL_FILE: // absolute or asset path
          {
            this.captionPaths.put(subtitle.getPath(), copyFileToCache(subtitle.getPath()));
            onCaptionProcessed();
            break;
          }
          case Subtitle.SUBTITLE_PATH_TYPE_URL: // url
          {
            this.downloadCaption(subtitle.getPath(), new TrackCallback() {
              @Override
              public void notifyTrack(String sourceType) {
                onCaptionProcessed();
              }

              @Override
              public void notifyTrackDetail(String url, String localPath) {
                captionPaths.put(url, localPath);
                onCaptionProcessed();
              }
            });
            break;
          }
          default: // embedded: nothing to cache
            onCaptionProcessed();
        }
      } else {
        onCaptionProcessed();
      }
    }
  }

  /**
   * notify the listener (on the main thread) once all of the caption tracks have been processed
   */
  private void onCaptionProcessed() {
    synchronized (this) {
      loadedCount++;
      if (loadedCount == totalCount) {
        onLoaded();
      }
    }
  }

  private void onLoaded() {
    state = STATE_LOADED;
    final CaptionView view = listener;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        view.onHide();
      }
    });
  }

  /**
   * Copy an absolute path or asset to the cache.
   * Attempts to locate a pre-existing file in the cache and uses this for the destination. If a file has already been
   * copied, no bytes are written to disk and a reference to the existing file is returned
   */
  private String copyFileToCache(String path) {
    File sourceFile = new File(path);
    String filename = sourceFile.getName();

    File dir = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + CAPTIONS_PATH);
    dir.mkdirs();
    File destFile = new File(dir, Integer.toHexString(path.hashCode()) + "_" + filename);

    if (destFile.exists()) {
      Logger.debug(LOG_TAG, Logger.decrypt(""));
      return destFile.getAbsolutePath();
    }

    Logger.debug(LOG_TAG, Logger.decrypt(""));
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      if (sourceFile.exists()) {
        inputStream = new FileInputStream(sourceFile);
      } else {
        inputStream = context.getAssets().open(path);
      }
      outputStream = new FileOutputStream(destFile, false);
      copyStream(inputStream, outputStream);
      return destFile.getAbsolutePath();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeQuietly(inputStream, outputStream);
    }

    return "";
  }

  /**
   * Copy a raw resource to the cache, reusing an already cached copy if present.
   */
  private String copyResourceToCache(int resourceId) {
    String filename = context.getResources().getResourceEntryName(resourceId);

    File dir = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + CAPTIONS_PATH);
    dir.mkdirs();
    File destFile = new File(dir, filename);

    if (destFile.exists()) {
      Logger.debug(LOG_TAG, Logger.decrypt(""));
      return destFile.getAbsolutePath();
    }

    Logger.debug(LOG_TAG, Logger.decrypt(""));
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      inputStream = context.getResources().openRawResource(resourceId);
      outputStream = new FileOutputStream(destFile, false);
      copyStream(inputStream, outputStream);
      return destFile.getAbsolutePath();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeQuietly(inputStream, outputStream);
    }

    return "";
  }

  private void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }

  /**
   * Close an arbitrary number of closable objects and catch respective exception
   */
  private void closeQuietly(Closeable... closeables) {
    if (closeables != null) {
      for (Closeable c : closeables) {
        if (c != null) {
          try {
            c.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Clear the caption cache.
   */
  public void clearCache() {
    Logger.trace(LOG_TAG, Logger.decrypt(""));
    captionPaths.clear();
    File dir = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + CAPTIONS_PATH);
    if (dir.isDirectory()) {
      String[] children = dir.list();
      try {
        for (int i = 0; i < children.length; i++) {
          new File(dir, children[i]).delete();
        }
      } catch (Exception e) {
        Logger.trace(LOG_TAG, e.getMessage());
      }
    }
  }

  /**
   * Get caption loading state
   */
  public int getState() {
    return state;
  }

  /**
   * Download captions from a remote url to the cache
   */
  private void downloadCaption(String url, TrackCallback callback) {
    Thread thread = new Thread(new CaptionDownloader(url, callback));
    thread.start();
  }

  public class CaptionDownloader implements Runnable {
    private String url;
    private File cacheDir = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + CAPTIONS_PATH);
    private TrackCallback callback;

    public CaptionDownloader(String url, TrackCallback callback) {
      this.url = url;
      this.callback = callback;
    }

    @Override
    public void run() {
      try {
        cacheDir.mkdirs();
        File destFile = File.createTempFile("cc_", null, cacheDir);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setRequestProperty("Accept-Encoding", "");
        connection.connect();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode());
        }
        if (destFile != null) {
          FileOutputStream out = new FileOutputStream(destFile);
          InputStream in = connection.getInputStream();
          int contentLength = connection.getContentLength();
          byte[] buffer = new byte[1024];
          int count = 0;
          int total = 0;
          while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
            total += count;
          }
          out.close();
          if (contentLength < 0 || total == contentLength) {
            Logger.info(LOG_TAG,
                    Logger.decrypt("")
                            + Logger.decrypt("") + total
                            + Logger.decrypt("") + contentLength);
            callback.notifyTrackDetail(url, destFile.getAbsolutePath());
          } else {
            Logger.error(LOG_TAG, Logger.decrypt(""));
            callback.notifyTrack(Logger.decrypt(""));
          }

        }
      } catch (MalformedURLException e) {
        Logger.error(LOG_TAG, Logger.decrypt(""));
        e.printStackTrace();
        callback.notifyTrack(e.getMessage());
      } catch (IOException e) {
        Logger.error(LOG_TAG, Logger.decrypt(""));
        e.printStackTrace();
        callback.notifyTrack(e.getMessage());
      }
    }
  }
}
