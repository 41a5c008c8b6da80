/*
 * Shows the bundled Help.html as formatted text. The file is read line by line into one string,
 * rendered with Html.fromHtml and set in an OpenSans font, under an action bar whose home button
 * acts as back.
 */
package com.torsarel.subject;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class HelpActivity extends ActionBarBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_help);

		this.setupActionBar(R.string.actionbar_help);

		try {
			// The asset stream is cast to AssetInputStream, so a stream of another type would
			// throw ClassCastException.
			AssetManager.AssetInputStream inputStream = (AssetManager.AssetInputStream) getAssets().open("Help.html");
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder sb = new StringBuilder();

			String line = null;
			// readLine drops line breaks, so each line is followed by a space, which HTML reads
			// like the break.
			while ((line = reader.readLine()) != null) {
				sb.append(line).append(' ');
			}
			reader.close();
			
			((TextView)findViewById(R.id.text_help)).setText(Html.fromHtml(sb.toString()));
			
			Typeface face = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
			((TextView)findViewById(R.id.text_help)).setTypeface(face);
		} catch (IOException ex) {
			// Any read or font-loading IOException closes the screen instead of showing partial
			// help.
			ex.printStackTrace();
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button simply goes back, as if the back key had been pressed.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
