/*
 * Plays an episode's HLS stream in a JWPlayerView, showing at most one full-screen ad first.
 * onCreate finishes at once if there is no "episodeInfo" extra. Otherwise it counts a play, hides
 * the player and loads the stream. It then tries a TremorVideo ad, next the app's shared
 * interstitial, and if neither is shown it plays at once. An ad that was shown starts playback
 * from its own completion or close callback through playVideo. Lifecycle calls are passed on to
 * the player, and the activity closes when the video completes.
 */
package com.torsarel.subject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.source.SingleSource;
import com.torsarel.data.EpisodeInfo;
import com.torsarel.util.TransparentProgressDialog;
import com.tremorvideo.sdk.android.videoad.TremorAdStateListener;
import com.tremorvideo.sdk.android.videoad.TremorVideo;

public class VideoPlayActivity extends Activity {

	private AdView adView = null;
	private TransparentProgressDialog mProgressDialog = null;
	public JWPlayerView mPlayerView;
	private JWEventHandler mEventHandler;
	public SingleSource media = null;
	MainApplication app;
	private Tracker mTracker;
	private boolean isPlayed = false;
	InterstitialAd mInterstitialAd;
	
	/**
	 * Set only when showAd reports success; it stops the interstitial from also being shown.
	 */
	private boolean isShownTremorAd = false;
	private boolean isShownInterstitalAd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_videoplay);

		EpisodeInfo episodeInfo = getIntent().getParcelableExtra("episodeInfo");
		if (episodeInfo == null) {
			finish();
		} else {
			app = (MainApplication) getApplicationContext();
			// Counted before any ad or playback decision, including when the video never starts.
			app.incrementVideoPlayCount();
			// Hidden until playVideo, so the player is not visible while an ad is showing.
			findViewById(R.id.jwplayer).setVisibility(View.INVISIBLE);
			
			// Must come before any ad path, because onCreate can call playVideo directly, and
			// playVideo needs mPlayerView to be set.
			this.loadVideo();
	
			mInterstitialAd = app.getInterstitial();
			
			// The listener is registered statically on TremorVideo, not on this activity instance.
			TremorVideo.setAdStateListener(new TremorAdStateListener() {
				
				@Override
				public void adReady(boolean filler)
				{
					Log.d("Tremor Callback", "Tremor Ad Ready");
				}
				
				@Override
				public void leftApp() {
					Log.d("Tremor Callback", "Left App");
				}
				
				@Override
				public void adStart() {
					Log.d("Tremor Callback", "Tremor Ad Started");
				}
					
				// Invoked when the ad has ended or failed; the video starts afterwards.
				@Override 
				public void adComplete(boolean adShown, int returnCode )
				{
					if( adShown == true ){
						Log.d("Tremor Callback", "Tremor Ad shown successfully");
					}else{
						if( returnCode == 0){
							Log.d("Tremor Callback", "Tremor Ad failed to show: No Ads available");
						}else{
							Log.d("Tremor Callback", "Tremor Ad failed to show: Error occurred");
						}
						
					}
					
					// Playback starts whether or not the ad was actually shown.
					playVideo();
				}

			});
			
			// Show tremor ad
			if ( TremorVideo.isAdReady() == true) {
				// An exception from showAd is logged and ignored, leaving isShownTremorAd false so
				// the interstitial path is tried next.
				try{
					try{
						// Show an Ad.
			            boolean adShown = TremorVideo.showAd(VideoPlayActivity.this, 1);
			            
			            if ( adShown == true )   {
			            	this.isShownTremorAd = true;
			            }
			            else
							Log.v("TMR", "No Ad Ready.");
			        }        
			        catch (Exception ex)
			        {
			        	Log.v("TMR", "Example" + ex.getMessage());
			        }
				}catch(Throwable t){
					throw t;
				}
			}
			
			// Cancelled tremor ad, then show interstitial adview.
			if (!this.isShownTremorAd) {
				// The close callback requests the next interstitial from the app and then starts
				// the video.
				mInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						// Load the next interstitial.
						((MainApplication)getApplicationContext()).requestNewInterstitial();
						playVideo();
					}
				});
				
				Log.v("ADMOB", "AD LOADED" + mInterstitialAd.isLoaded());
				// An interstitial that has not finished loading is skipped, leaving
				// isShownInterstitalAd false so the video plays directly.
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
					this.isShownInterstitalAd = true;
				}
			}
			
			// Cancelled tremor ad and interstitial, then start video.
			if (!this.isShownInterstitalAd && !this.isShownTremorAd) {
				// No ad was shown, so no callback would ever start playback; the video has to be
				// started here.
				playVideo();
			}
		}
	}

	@Override
	protected void onResume() {
		if (adView != null) {
			adView.resume();
		}

		if (mPlayerView != null) {
			mPlayerView.onResume();
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}

		if (mPlayerView != null) {
			mPlayerView.onPause();
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}

		if (mPlayerView != null) {
			mPlayerView.stop();
		}

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (adView == null) {
		} else {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPlayerView != null) {
				mPlayerView.stop();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private void loadVideo() {
		// Called from onCreate on the UI thread, so the block runs at once and mPlayerView is set
		// before onCreate continues.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
					mProgressDialog = null;
				}

				mPlayerView = (JWPlayerView) findViewById(R.id.jwplayer);
				mEventHandler = new JWEventHandler();
				mPlayerView.setOnCompleteListener(mEventHandler);

				// Create the source of the media file.
				EpisodeInfo episodeInfo = getIntent()
						.getParcelableExtra("episodeInfo");
				// The stream address is the manifest base path plus the episode's embed value and
				// ".m3u8".
				media = new SingleSource("http://content.jwplatform.com/manifests/"
						+ episodeInfo.embed + ".m3u8");

				mPlayerView.load(media);
			}
		});
	}
	
	private void playVideo() {
		findViewById(R.id.jwplayer).setVisibility(View.VISIBLE);
		// The player was loaded in loadVideo; this only makes it visible and starts it.
		mPlayerView.play();
	}

	public class JWEventHandler implements VideoPlayerEvents.OnCompleteListener {

		@Override
		public void onComplete() {
			// When playback completes, the activity is closed with no user action.
			onBackPressed();
			finish();
		}
	}
	
	@SuppressLint("NewApi")
	private void handleFullscreen(boolean fullscreen) {
		View decorView = getWindow().getDecorView();

		// The navigation bar is hidden or shown only on devices with neither a hardware back key
		// nor a home key; the fullscreen window flag changes on every device.
		boolean backKeyPresent = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean homeKeyPresent = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

		if (fullscreen) {
			// Set the layout to fullscreen.
			if (!backKeyPresent && !homeKeyPresent) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// Back to non-fullscreen.
			if (!backKeyPresent && !homeKeyPresent) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	private void processRateDialog() {
		((MainApplication)getApplicationContext()).processRateDialog(this, new MainApplication.OnResult() {
			@Override
			public void onResult(boolean result) {
			}}
		);	
	}	
}
