/*
 * Provides one page of a purchase pager, choosing among three fixed layouts by pageIndex.
 */
package com.torsarel.subject;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PurchaseFragment extends Fragment {

    /**
     * The index is held only in this field and defaults to 0, so a fragment created without
     * setPageIndex shows the first layout; set it before the view is created.
     */
    private int pageIndex = 0;

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 0 gives layout 01, 1 gives layout 02, and any other value, negatives included, gives
        // layout 03.
        return pageIndex == 0 ? onCreateView01(inflater, container, savedInstanceState) : pageIndex == 1 ? onCreateView02(inflater, container, savedInstanceState) : onCreateView03(inflater, container, savedInstanceState);
    }

    private View onCreateView01(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the host, which adds the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_purchase_01, container, false);
        return rootView;
    }

    private View onCreateView02(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_purchase_02, container, false);
        return rootView;
    }

    private View onCreateView03(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_purchase_03, container, false);
        return rootView;
    }
}
