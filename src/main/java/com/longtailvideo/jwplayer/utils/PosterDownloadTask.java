/*
 * Downloads a poster image off the UI thread and hands it to the player view. AsyncTask calls
 * onPreExecute first, which marks the layout as downloading. Then doInBackground runs
 * downloadBitmap, and onPostExecute runs showPoster on the UI thread. The view passed in must be a
 * PlayerLayout, since both callbacks cast it.
 */
package com.longtailvideo.jwplayer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.view.BasePlayerView;
import com.longtailvideo.jwplayer.view.PlayerLayout;

import java.net.URL;

public class PosterDownloadTask extends AsyncTask<String, Void, Bitmap> {
  private static final String TAG = Logger.decrypt("");
  
  private BasePlayerView playerView;

  @Override
  protected Bitmap doInBackground(String... params) {
    return downloadBitmap(params);
  }

  @Override
  protected void onPostExecute(Bitmap result) {
    showPoster(result);
  }

  public PosterDownloadTask(BasePlayerView view) {
      playerView = view;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    Logger.debug(playerView.getContext().getString(R.string.jwplayerview_class_name), playerView.getContext().getString(R.string.starting_download_poster));
    ((PlayerLayout) playerView).setDownloading(true);
  }

  // Actual download method
  protected Bitmap downloadBitmap(String... url) {
    // Only the first URL argument is read.
    String urlString = url[0];
    Bitmap bitmap = null;

    try {
      URL posterUrl = new URL(urlString);
      // A bad URL, a network error or undecodable data all end with a null bitmap; exceptions are
      // logged here and not rethrown.
      bitmap = BitmapFactory.decodeStream(posterUrl.openStream());
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage());
      e.printStackTrace();
    }

    return bitmap;
  }

  // Sets the Bitmap as the content of the ImageView
  protected void showPoster(Bitmap result) {
    Logger.debug(playerView.getContext().getString(R.string.jwplayerview_class_name), playerView.getContext().getString(R.string.complete_download_poster_image));

    ((PlayerLayout) playerView).setDownloading(false);
    
    // The downloading flag is cleared before this check, so it is reset even when no image is
    // shown.
    if (!isCancelled()) {
      if (result != null) {
        ((PlayerLayout) playerView).setPosterImage(result);
      }
    }
  }
}
