/*
 * Gives activities a shared action bar setup. The four overloads resolve a title string and a home
 * indicator, using ic_action_back when no indicator is given, and all end in the two-argument
 * string form. That form enables the up button, swaps the built-in title for a view inflated from
 * actionbar_title, and measures the title text, the screen width and the home button's holder
 * along the way.
 */
package com.torsarel.subject;

import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

public class ActionBarBaseActivity extends ActionBarActivity {
	
	protected void setupActionBar(int titleRid) {
		setupActionBar(getResources().getString(titleRid), R.drawable.ic_action_back);
	}
	
	protected void setupActionBar(int titleRid, int homeAsUpIndicator) {
		setupActionBar(getResources().getString(titleRid), homeAsUpIndicator);
	}
	
	protected void setupActionBar(String title) {
		setupActionBar(title, R.drawable.ic_action_back);
	}
	
	protected void setupActionBar(String title, int homeAsUpIndicator) {		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The built-in title is hidden and custom display is enabled, so the inflated view set
		// below is the only title shown.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
	    getSupportActionBar().setIcon(homeAsUpIndicator);
	    View titleView = LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
	    TextView textTitle = (TextView) titleView.findViewById(R.id.text_title);
	    textTitle.setText(title);
	    textTitle.measure(0, 0);
	    int tvSize = textTitle.getMeasuredWidth();
	    int actionBarWidth = getResources().getDisplayMetrics().widthPixels;
	    int leftSpace = 0;
	    try {
	    	// If there is no home view, or its parent is not a ViewGroup, the call or cast throws
	    	// and leftSpace falls back to 0.
	    	View homeButton = findViewById(android.R.id.home);
	    	ViewGroup holder = (ViewGroup)homeButton.getParent();
			holder.measure(0, 0);
			leftSpace = holder.getMeasuredWidth();
	    } catch (Exception exception) {
	    	//if error reset leftSpace
	    	leftSpace = 0;
	    }
	    getSupportActionBar().setCustomView(titleView);
	    LayoutParams params = titleView.getLayoutParams();

	    if (null != params) {
	        final int centerOffset = (actionBarWidth/2)-leftSpace-(tvSize/2);
			titleView.setLayoutParams(params);
	    }
	}
	
	
}
