/*
 * Builds one TextView tab per adapter page inside a TabStrip held by a horizontal scroll view, and
 * keeps selection in step both ways. A tap calls setCurrentItem, and the page listener calls
 * selectTab, which marks the selected tab, scrolls to it and redraws the strip. TabStrip draws the
 * underline from the pager's current item and the colorizer, so both must be set for it to appear.
 * setDistributeEvenly affects only tabs built by a later setViewPager call.
 */
package com.torsarel.subject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs over a ViewPager: one tab per page title, a tap selects its page, and the
 * current tab is underlined in the colorizer's colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;
    private TabColorizer tabColorizer;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the scroll view's width when its tabs are narrower,
        // which the weighted layout of evenly distributed tabs depends on.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared first so repeated calls do not append a second set; a null pager
        // leaves the strip empty.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager == null)
            return;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            // Converts 12 dp to pixels, e.g. 24 px at density 2.0.
            int padding = (int) (12 * density);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives each tab an equal share, e.g. four tabs on a 400 px
            // strip get 100 px each.
            if (distributeEvenly)
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            else
                tabStrip.addView(tab);
        }
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++)
            tabStrip.getChildAt(i).setSelected(i == position);
        View tab = tabStrip.getChildAt(position);
        // Scrolls so the tab's left edge lines up with the view's left; a position without a tab
        // only updates the selected states.
        if (tab != null)
            smoothScrollTo(tab.getLeft(), 0);
        tabStrip.invalidate();
    }

    /**
     * The row of tabs; draws the indicator under the selected one.
     */
    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so this call is needed for the indicator to be
            // drawn.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (viewPager == null || tabColorizer == null)
                return;
            int position = viewPager.getCurrentItem();
            View tab = getChildAt(position);
            if (tab == null)
                return;
            paint.setColor(tabColorizer.getIndicatorColor(position));
            // The bar is 3 dp high along the strip's bottom edge, e.g. 6 px at density 2.0, and
            // spans the selected tab from its left to its right.
            int thickness = (int) (3 * getResources().getDisplayMetrics().density);
            canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), paint);
        }
    }
}
