/*
 * Shows one teacher's profile passed in the launching intent. It fills a photo, name, school and
 * short description, adds a banner ad below, and closes itself if no profile arrived. The ad view
 * created in onCreate is then paused, resumed and destroyed in step with the activity's lifecycle.
 */
package com.torsarel.subject;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.torsarel.data.TeacherInfo;

public class TeacherInfoActivity extends Activity {
    private TeacherInfo teacherInfo;

    private AdView adView;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be called before setContentView, because requesting a window feature after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_teacher_info);

        // The extra is read under the key "teacherInfo", so the caller must put a parcelable under
        // exactly that key.
        teacherInfo = getIntent().getParcelableExtra("teacherInfo");

        if (teacherInfo == null )
            finish();
        else {
            // Picasso fetches the thumbnail in the background and sets it on the image view when
            // it arrives, so the text fields fill before the photo shows.
            Picasso.with(TeacherInfoActivity.this).load(teacherInfo.thumbnail).into((ImageView) findViewById(R.id.image_teacher));

            ((TextView) findViewById(R.id.text_name)).setText(teacherInfo.name);
            ((TextView) findViewById(R.id.text_school)).setText(teacherInfo.school);
            ((TextView) findViewById(R.id.text_desc)).setText(teacherInfo.shortDesc);

            findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close image works the same as the back key.
                    onBackPressed();
                }
            });

            // Create an ad.
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.SMART_BANNER);
            LinearLayout layoutAdMob = (LinearLayout) findViewById(R.id.layout_adMob);
            layoutAdMob.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // Only the container is hidden; the ad above is still created and loaded.
            if("FALSE".equals(getString(R.string.enable_admob_ad)))
                layoutAdMob.setVisibility(View.GONE);

            // Get tracker.
            MainApplication application = (MainApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onDestroy() {
        // The ad is not created when the activity finishes early in onCreate.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }
}
