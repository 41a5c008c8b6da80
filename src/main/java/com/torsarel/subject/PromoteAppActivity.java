/*
 * Shows a full-screen promotion for another app, driven by the AppInfo passed in the intent extra
 * "appInfo". It displays that app's icon and name and sends the user to its store listing, tagged
 * with a referrer that names this package.
 */
package com.torsarel.subject;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.torsarel.data.AppInfo;

public class PromoteAppActivity extends Activity {

    private AppInfo appInfo;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_promote_app);

        getIntent();

        appInfo = getIntent().getParcelableExtra("appInfo");

        // Without the extra there is nothing to show, so the activity closes at once.
        if (appInfo == null) {
            finish();
        } else {
            Picasso.with(this).load(appInfo.icon).into(((ImageView) findViewById(R.id.image_icon)));
            ((TextView) findViewById(R.id.text_name)).setText(appInfo.name);
            ((TextView) findViewById(R.id.text_school)).setText("");
            final String utmParam="&referrer=utm_source%3Dinapp%26utm_medium%3Dpopup%2520subject%26utm_term%3Dfrom " + getPackageName();
            findViewById(R.id.btn_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Tries the store app first; if nothing handles market: links, it falls
                        // back to the web listing with the same query.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appInfo.appId+utmParam)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appInfo.appId+utmParam)));
                    }
                    // Closes this screen after the store has been opened.
                    onBackPressed();
                }
            });
            findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
