/*
 * Shows the terms and privacy text by reading the HTML asset TermsAndPrivacy.html into one string
 * and rendering it with Html.fromHtml into a text view. If the asset cannot be read, the screen
 * closes. The action bar's home button acts as back.
 */
package com.torsarel.subject;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TermsAndPrivacyActivity extends ActionBarBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);

        setupActionBar(R.string.actionbar_terms);

        try {
            // open is declared to return an InputStream, and this cast relies on the asset manager
            // handing back its own stream type.
            AssetManager.AssetInputStream assetInputStream = (AssetManager.AssetInputStream)getAssets().open("TermsAndPrivacy.html");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(assetInputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String inputString;
            // readLine strips line breaks and each line is followed by a space, so layout must
            // come from HTML tags, not newlines.
            while ((inputString = bufferedReader.readLine()) != null) {
                stringBuilder.append(inputString).append(' ');
            }
            bufferedReader.close();

            String html = stringBuilder.toString();

            TextView textView = (TextView)findViewById(R.id.text_termsandprivacy);
            textView.setText(Html.fromHtml(html));
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // On a read failure the screen closes rather than showing an empty page.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret;
        // The action bar's home (up) icon reports this id, which is handled as back and consumed
        // by returning true; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else
            ret = super.onOptionsItemSelected(item);

        return ret;
    }
}
