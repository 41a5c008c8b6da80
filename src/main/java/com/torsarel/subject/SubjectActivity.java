/*
 * Shows the subjects of one department, which arrives as a parcelable in the launching intent, and
 * opens MainActivity for the subject the user taps. onCreate reads the department, titles the
 * action bar with its name, starts an asynchronous subject fetch through the application's
 * DataHelper, and then attaches a banner ad. The fetch callback switches to the UI thread and
 * closes the progress dialog. It then either shows an error dialog that finishes the activity or
 * installs a SubjectAdapter over the returned list. The ad view is paused, resumed and destroyed
 * along with the activity.
 */
package com.torsarel.subject;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torsarel.data.DepartmentInfo;
import com.torsarel.data.SubjectInfo;
import com.torsarel.helper.DataHelper;
import com.torsarel.util.TransparentProgressDialog;

import java.util.ArrayList;

public class SubjectActivity extends ActionBarBaseActivity {

    private DepartmentInfo departmentInfo;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subject);

        // Without a department there is nothing to load, so a missing extra ends the activity
        // before any fetch starts or any ad is created.
        departmentInfo = getIntent().getParcelableExtra("departmentInfo");
        if ( departmentInfo == null ) {
            finish();
            return;
        }

        setupActionBar(departmentInfo.name);
        // Returns right away; the list is filled later from the DataHelper callback.
        loadData();

        // Do Admob
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.SMART_BANNER);

        LinearLayout layoutAdMob = (LinearLayout) findViewById(R.id.layout_adMob);
        // The banner is built in code and placed in the layout_adMob container, so the layout only
        // has to provide that LinearLayout.
        layoutAdMob.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        // adView is not created when the activity finishes early in onCreate
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    private void loadData() {
        // The cast works only while the manifest names MainApplication as the application class.
        final MainApplication mApp = (MainApplication) getApplicationContext();

        // The dialog stays up until the callback cancels it, on both success and failure.
        final TransparentProgressDialog progressDialog = TransparentProgressDialog.show(SubjectActivity.this, null, null);

        mApp.getDataHelper().getSubjects(departmentInfo.id, new DataHelper.OnResultObject() {
            @Override
            public void onResult(final boolean result, final Object object) {
                // The callback may run off the main thread, and views and dialogs may only be
                // touched on the UI thread.
                SubjectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();

                        if ( result == false ) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SubjectActivity.this);
                            builder.setMessage(R.string.alertmessage_recv_subject_failed);
                            builder.setPositiveButton(R.string.dialogbutton_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // With no subjects to show, confirming the error also closes
                                    // the screen and returns to the previous one.
                                    finish();
                                }
                            }).show();
                        }
                        else {
                            // The result object is cast to a subject list only when result is
                            // true.
                            refreshSubject((ArrayList<SubjectInfo>)object);
                        }
                    }
                });
            }
        });
    }

    private void refreshSubject(ArrayList<SubjectInfo> subjectInfos) {
        ListView listView = (ListView) findViewById(R.id.listview_subject);
        // Each call builds a new adapter, which replaces any earlier one on the list.
        SubjectAdapter adapter = new SubjectAdapter(subjectInfos);
        listView.setAdapter(adapter);
    }

    class SubjectAdapter extends BaseAdapter implements View.OnClickListener {

        private ArrayList<SubjectInfo> subjectInfos;

        public SubjectAdapter( ArrayList<SubjectInfo> _list ) {
            // The adapter copies the incoming list, so later changes to the caller's list do not
            // change the rows.
            subjectInfos = new ArrayList<SubjectInfo>(_list);
        }


        @Override
        public int getCount() {
            return subjectInfos.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are not looked up through getItem or getItemId; onClick finds the subject
            // through the position stored in the row's ViewHolder.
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

            // A click listener is attached only when a row is first inflated, because recycled
            // rows already carry it, and this adapter serves as the listener for all rows.
            if ( convertView == null ) {
                view = LayoutInflater.from(SubjectActivity.this).inflate(R.layout.listview_subject, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.textName = (TextView) view.findViewById(R.id.text_name);

                view.setOnClickListener(this);
            }
            else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            // The position is rewritten on every bind because a recycled row can show a different
            // subject each time; onClick relies on it being current.
            viewHolder.position = position;
            view.setTag(viewHolder);

            SubjectInfo subjectInfo = subjectInfos.get(position);

            viewHolder.textName.setText(subjectInfo.name);

            return view;
        }

        @Override
        public void onClick(View v) {
            // The tag set in getView maps the tapped row back to its index in subjectInfos.
            ViewHolder viewHolder = (ViewHolder)v.getTag();
            SubjectInfo subjectInfo = subjectInfos.get(viewHolder.position);

            // Open MainActivity for the selected subject
            Intent intent = new Intent(SubjectActivity.this, MainActivity.class);
            // MainActivity receives both the department and the chosen subject as parcelable
            // extras.
            intent.putExtra("departmentInfo", departmentInfo);
            intent.putExtra("subjectInfo", subjectInfo);
            startActivity(intent);
        }
    }


    /**
     * Holds the row's text view and the adapter position it shows, so rows are not searched again
     * with findViewById.
     */
    static class ViewHolder {
        TextView textName;
        int      position;
    }
}
