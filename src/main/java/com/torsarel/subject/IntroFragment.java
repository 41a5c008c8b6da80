/*
 * Shows one of three intro pages. The caller sets pageIndex before the view is created, and
 * onCreateView inflates the matching layout.
 */
package com.torsarel.subject;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class IntroFragment extends Fragment {

	/**
	 * Kept only in this field, not in arguments or saved state, so an instance that is not set
	 * starts on the first page.
	 */
	private int pageIndex = 0;
	public void setPageIndex(int index) {
		this.pageIndex = index;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Index 0 gives layout 01 and index 1 gives layout 02. Any other value, such as 2 or -1,
		// falls through to layout 03.
		return pageIndex == 0 ? onCreateView01(inflater, container, savedInstanceState) :
			(pageIndex == 1 ? onCreateView02(inflater, container, savedInstanceState) : onCreateView03(inflater, container, savedInstanceState) );
	}
	
	private View onCreateView01(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_intro_01, container, false);	
		return rootView;
	}
	
	private View onCreateView02(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_intro_02, container, false);
		return rootView;
	}
	
	private View onCreateView03(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_intro_03, container, false);
		return rootView;
	}
}
