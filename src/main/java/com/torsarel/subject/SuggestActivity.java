/*
 * Lists suggested apps fetched for this app's package and splits them across four tabs by each
 * app's tab group number. Tapping an app either launches it or opens its store page. onCreate
 * stores the package name in the static PACKAGE_NAME, wires up the close button and the tab
 * listener, and starts the fetch. When a non-empty list arrives, refreshApps keeps it in appInfos,
 * creates AppsAdapter, adds four tabs that all show the same ListView, and styles them. Each tab
 * change restyles the tabs and passes the tab's group number to the adapter's filter. The filter
 * rebuilds the visible rows from the full appInfos list.
 */
package com.torsarel.subject;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torsarel.data.AppInfo;
import com.torsarel.helper.DataHelper;
import com.torsarel.util.TransparentProgressDialog;

import java.util.ArrayList;

public class SuggestActivity extends TabActivity implements TabHost.OnTabChangeListener{

    private TabHost mTabHost;
    TransparentProgressDialog progressDialog;
    ListView listView;
    private ListView listView1;

    //list of apps
    public ArrayList<AppInfo> appInfos=null;

    private static final String LIST1_TAB_TAG = "Math";
    private static final String LIST2_TAB_TAG = "Science";
    private static final String LIST3_TAB_TAG = "English";
    private static final String LIST4_TAB_TAG = "Test Prep";

    /**
     * This is set in onCreate before loadData, which passes it to the fetch.
     */
    public static String PACKAGE_NAME;

    //adapters
    AppsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_suggest);

        final MainApplication mApp = (MainApplication) getApplicationContext();
        //get package name
        PACKAGE_NAME = getPackageName();


        findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTabHost=getTabHost();
        mTabHost.setOnTabChangedListener(this);

        listView1 = (ListView) findViewById(R.id.listview_unit_fragment);

        loadData(mApp);
    }

    /**
     * The colours set here must match the initial styling in refreshApps, so that tabs look the
     * same before and after the first switch.
     */
    @Override
    public void onTabChanged(String tabId) {
        // Every tab is first painted with the unselected colours, and then only the current tab is
        // repainted, so exactly one tab looks selected.
        for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++)
        {
            mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#525252")); // unselected
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setTextColor(Color.parseColor("#FFFFFF"));
        }

        mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#FFFFFF")); // selected
        TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).findViewById(android.R.id.title); //for Selected Tab
        tv.setTextColor(Color.parseColor("#000000"));

        //filtering the datasource after the tab changed
        if(tabId.equals(LIST1_TAB_TAG)){
            adapter.getFilter().filter("1");
        }else if(tabId.equals(LIST2_TAB_TAG)){
            adapter.getFilter().filter("2");
        }else if(tabId.equals(LIST3_TAB_TAG)){
            adapter.getFilter().filter("3");
        }else if(tabId.equals(LIST4_TAB_TAG)){
            adapter.getFilter().filter("4");
        }//end if..else

    }//end onTabChanged()

    /**
     * Redraws the rows from the adapter's current filtered list; it does nothing before the first
     * successful load.
     */
    public void refreshData() {
        if ( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    } //end refreshData()

    private void loadData( final MainApplication mApp ) {


        final TransparentProgressDialog progressDialog = TransparentProgressDialog.show(SuggestActivity.this, null, null);

        // fetch the list of suggested apps
        mApp.getDataHelper().getApps(PACKAGE_NAME,false, new DataHelper.OnResultObject() {
            @Override
            public void onResult(final boolean result, final Object object) {
                SuggestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();

                        // A failed fetch shows an alert whose OK button also finishes the
                        // activity.
                        if (result == false) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SuggestActivity.this);
                            builder.setMessage(R.string.alertmessage_recv_topic_failed);
                            builder.setPositiveButton(R.string.dialogbutton_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    finish();
                                }
                            }).show();
                        } else {
                            //check first when the data returns
                            refreshApps((ArrayList<AppInfo>) object);
                        }

                    }
                });
            }
        });
    }

    /*
     * Load apps into list layout
     */
    private void refreshApps(ArrayList<AppInfo> apps) {
        // The list is taken from R.id.list1, and all four tabs show this one view.
        listView1 = (ListView) findViewById(R.id.list1);

        // If the list is empty, no adapter is set and no tabs are added, so the screen stays bare.
        if (!apps.isEmpty()) {
            appInfos = apps;

            Log.d("REFRESHINFO", apps.toString());
            Log.d("REFRESHINFO", "" + apps.size());

            // The adapter is created before the tabs are added. It starts with every app, and a
            // tab's filter then narrows the rows.
            adapter = new AppsAdapter(apps);
            listView1.setAdapter(adapter);

            // All four content factories return the same listView1, so the tabs differ only in the
            // filter applied to the adapter.
            mTabHost.addTab(mTabHost.newTabSpec(LIST1_TAB_TAG)
                    .setIndicator(LIST1_TAB_TAG)
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            return listView1;
                        }
                    }));
            mTabHost.addTab(mTabHost.newTabSpec(LIST2_TAB_TAG)
                    .setIndicator(LIST2_TAB_TAG)
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            return listView1;
                        }
                    }));
            mTabHost.addTab(mTabHost.newTabSpec(LIST3_TAB_TAG)
                    .setIndicator(LIST3_TAB_TAG)
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            return listView1;
                        }
                    }));
            mTabHost.addTab(mTabHost.newTabSpec(LIST4_TAB_TAG)
                    .setIndicator(LIST4_TAB_TAG)
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            return listView1;
                        }
                    }));


            // Padding, text size and typeface are set only here, once per tab, while onTabChanged
            // changes only the colours.
            for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
                mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#525252")); // unselected
                mTabHost.getTabWidget().getChildAt(i).setPadding(3, 3, 3, 3);
                TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
                tv.setTextSize(13);
                tv.setTypeface(null, Typeface.NORMAL);
                tv.setTextColor(Color.parseColor("#FFFFFF"));
            }

            //this effects when it first loaded up
            mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor("#FFFFFF")); // selected
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title); //for Selected Tab
            tv.setTextSize(13);
            tv.setTextColor(Color.parseColor("#000000"));
            // A null drawable removes the dividers between tabs.
            mTabHost.getTabWidget().setDividerDrawable(null);

        }
    }//end refreshApps()


    /**
     * A package counts as present only if the package manager returns a launch intent for it,
     * which means it is installed and has a launchable activity.
     */
    public static boolean hasApp(Context c, String packageName)
    {
                PackageManager pm = c.getPackageManager();
                Intent i = pm.getLaunchIntentForPackage(packageName);
                //return true or false
        return ! (i ==null);

    }//end hasApp()

    /**
     * Returns false without starting anything when there is no launch intent, so the caller can
     * fall back to the store page.
     */
    public static boolean openApp(Context c, String packageName){
        PackageManager pm = c.getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(packageName);
        Log.d("APP","Package "+packageName);
        if(i==null){
            //if not open google play


            Log.d("APP","Package FALSE");
            return false;

        }else{

            i.addCategory(Intent.CATEGORY_LAUNCHER);
            c.startActivity(i);
            Log.d("APP","Package TRUE");
            return true;
        }//end if..else
    }//end openApp()

    class AppsAdapter extends BaseAdapter implements View.OnClickListener, Filterable {
        //adapter
        private ArrayList<AppInfo> filteredAppInfos = null;
        public AppsAdapter(ArrayList<AppInfo> _list) {
            // The adapter copies the list, so the first rows show every app until a filter runs.
            filteredAppInfos = new ArrayList<AppInfo>(_list);
        }


        @Override
        public int getCount() {
            return filteredAppInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            View view;

            if ( convertView == null ) {
                view = LayoutInflater.from(SuggestActivity.this).inflate(R.layout.listview_suggest_app, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.textName = (TextView) view.findViewById(R.id.text_name);
                viewHolder.imageIcon = (ImageView) view.findViewById(R.id.image_icon);

                // The listener is attached once per inflated row; recycled rows keep it.
                view.setOnClickListener(this);
            }
            else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            // The position is refreshed on each bind, and onClick reads it to find the app in
            // filteredAppInfos.
            viewHolder.position = position;
            view.setTag(viewHolder);

            AppInfo appInfo = filteredAppInfos.get(position);

            viewHolder.textName.setText(appInfo.name);
            //loading image to viewHolder
            Picasso.with(SuggestActivity.this)
                    .load(appInfo.icon)
                    .into(viewHolder.imageIcon);

            return view;
        }


        @Override
        public void onClick(View v) {
            ViewHolder viewHolder = (ViewHolder)v.getTag();
            // The position indexes the filtered list, so a tap resolves to the app shown under the
            // current tab.
            AppInfo appInfo = filteredAppInfos.get(viewHolder.position);
            boolean openedApp = openApp(SuggestActivity.this,appInfo.appId);
            if(!openedApp) {

                // The referrer query is appended unchanged to both store URIs after the app id.
                String param="&referrer=utm_source%3Dinapp%26utm_medium%3Dpromote%2520download%26utm_term%3Dfrom%2520";
                try {

                    // The market: URI is tried first. If no activity can handle it,
                    // ActivityNotFoundException triggers the https store page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appInfo.appId+param)));

                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" +  appInfo.appId+param)));
                }
            }//end if


        }//end onClick()

        /*
          Filter apps by tab group according to constraint
         */
        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. Android runs performFiltering on a worker thread
            // and publishResults on the UI thread.
            Filter filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    Log.d("FILTER","publishResults!!!!!!");
                    Log.d("FILTER","results.count! "+results.count);
                    // The outer adapter field is this same adapter, so notifying it redraws the
                    // list with the new rows.
                    filteredAppInfos=(ArrayList<AppInfo>) results.values;
                    adapter.notifyDataSetChanged();
                }//end publishResults()


                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();

                    // The constraint carries a tab's group number as text; for example "3" becomes
                    // 3 and keeps only apps whose tabGroup is 3.
                    int filterTabGroup = Integer.parseInt(constraint.toString());

                    // if no filters are added
                    if (constraint == null || constraint.length() == 0) {
                        Log.d("FILTER","NO FILTER!!!!!!");
                        results.values = filteredAppInfos;
                        results.count = filteredAppInfos.size();
                    }
                    else {
                        Log.d("FILTER", "FILTERING!!!!!!");
                        ArrayList<AppInfo> filterApps = new ArrayList<AppInfo>();
                        // The scan reads appInfos, not filteredAppInfos, so going from Math to
                        // Science still finds the group-2 apps.
                        for (AppInfo app : appInfos) {
                            if (app.tabGroup == filterTabGroup) {
                                filterApps.add(app);
                            }
                        }
                        results.values = filterApps;
                        results.count = filterApps.size();
                    }

                    return results;
                }
            };

            return filter;

        }
    }//end AppAdapter class







    /**
     * Caches a row's name and icon views together with the position it shows.
     */
    static class ViewHolder {
        TextView textName;
        ImageView imageIcon;
        int      position;
    }
}
