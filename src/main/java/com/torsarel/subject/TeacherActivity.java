/*
 * Shows every teacher in one sectioned list with a header per department. When the launching
 * intent names a teacher, that teacher's row is scrolled to the vertical middle of the list.
 * onCreate reads the optional teacher, starts an asynchronous fetch of teacher groups, attaches a
 * banner ad and sets the title. On success, refreshTeacher adds a section with its own
 * TeacherAdapter for each department to a SeparatedListAdapter. It then posts a runnable that
 * works out the teacher's flat row index and scrolls there. getViewByPosition supplies the row
 * view used to measure the row height.
 */
package com.torsarel.subject;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.torsarel.data.DepartmentTeacherInfo;
import com.torsarel.data.TeacherInfo;
import com.torsarel.helper.DataHelper;
import com.torsarel.util.SeparatedListAdapter;
import com.torsarel.util.TransparentProgressDialog;

import java.util.ArrayList;

public class TeacherActivity extends ActionBarBaseActivity {

    private TeacherInfo selectTeacher;
    private AdView adView;
    private int rowHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_teacher);

        // This may be null; in that case the list loads without scrolling to any teacher.
        selectTeacher = getIntent().getParcelableExtra("teacherInfo");

        loadData();

        // Do Admob
        adView = new AdView(this);
        // The ad unit id is read from string resources.
        adView.setAdUnitId(getString(R.string.admob_teacher));
        adView.setAdSize(AdSize.SMART_BANNER);

        LinearLayout layoutAdMob = (LinearLayout) findViewById(R.id.layout_adMob);
        layoutAdMob.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        setupActionBar(R.string.teachers);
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
        adView.destroy();
        super.onDestroy();
    }

    private void loadData() {
        final MainApplication mApp = (MainApplication) getApplicationContext();

        final TransparentProgressDialog progressDialog = TransparentProgressDialog.show(TeacherActivity.this, null, null);

        // get teachers grouped by department
        mApp.getDataHelper().getTeacherGroups(new DataHelper.OnResultObject() {
            @Override
            public void onResult(final boolean result, final Object object) {
                TeacherActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();

                        // A failed fetch shows an alert whose OK button also finishes the
                        // activity.
                        if (result == false) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TeacherActivity.this);
                            builder.setMessage(R.string.alertmessage_recv_teacher_failed);
                            builder.setPositiveButton(R.string.dialogbutton_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    finish();
                                }
                            }).show();
                        } else {
                            refreshTeacher((ArrayList<DepartmentTeacherInfo>)object);
                        }
                    }
                });
            }
        });
    }

    private void refreshTeacher(final ArrayList<DepartmentTeacherInfo> teacherInfos) {
        // If the list is empty, no adapter is set and nothing is scrolled.
        if ( !teacherInfos.isEmpty() ) {
            // Section titles are drawn with the listview_header layout.
            SeparatedListAdapter adapter = new SeparatedListAdapter(this, R.layout.listview_header);

            for (DepartmentTeacherInfo departmentTeacherInfo : teacherInfos) {
                // Sections are added in the order received, so the flat list holds a header and
                // then its teachers, for each department in turn.
                adapter.addSection(departmentTeacherInfo.departmentName, new TeacherAdapter(departmentTeacherInfo.teacherInfos));
            }

            final ListView listView = (ListView) findViewById(R.id.listview_teacher);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if ( selectTeacher != null ) {
                // The post delays the scan until after the new adapter's layout pass, so the list
                // height and visible positions are current.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        int rowIndex = 0;
                        boolean bProcessed = false;
                        // For example, with sections of 2 and 3 teachers, the headers are at rows
                        // 0 and 3. If the wanted teacher is second in the second section, the loop
                        // ends with rowIndex 5.
                        for ( int sectionIt=0; sectionIt<teacherInfos.size(); sectionIt++ ) {
                            // First Row is header
                            rowIndex++;

                            for ( int teacherIt=0; teacherIt<teacherInfos.get(sectionIt).teacherInfos.size(); teacherIt++ ) {
                                // If this is Selected teacher
                                if ( teacherInfos.get(sectionIt).teacherInfos.get(teacherIt).id == selectTeacher.id ) {
                                    ListView listView = (ListView) findViewById(R.id.listview_teacher);
                                    View row = getViewByPosition(rowIndex, listView);
                                    // UNSPECIFIED specs let the row report its natural height,
                                    // even when it is a detached view built by getViewByPosition.
                                    int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                    int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                    row.measure(measuredWidth, measuredHeight);

                                    // This offset from the top centres the row; for example, an
                                    // 800 px list and a 100 px row give 400 - 50 = 350.
                                    int paddingBottom = listView.getHeight()/2 - row.getMeasuredHeight()/2;

                                    listView.smoothScrollToPositionFromTop(rowIndex, paddingBottom);
                                    bProcessed = true;
                                    break;
                                }

                                rowIndex++;
                            }

                            // This leaves the section loop once the row is found; if no id
                            // matches, the list is not scrolled.
                            if ( bProcessed ) {
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Visible rows are the children from the first visible position onward; for example, first 4
     * with 6 children covers 4 to 9, so position 7 is child 3. Other positions get a new view from
     * the adapter that is not attached to the list.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    class TeacherAdapter extends BaseAdapter implements View.OnClickListener {

        private ArrayList<TeacherInfo> teacherInfos;

        public TeacherAdapter( ArrayList<TeacherInfo> _list ) {
            // The adapter copies its section's teachers, so later changes to the department's list
            // do not change these rows.
            teacherInfos = new ArrayList<TeacherInfo>(_list);
        }


        @Override
        public int getCount() {
            return teacherInfos.size();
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
                view = LayoutInflater.from(TeacherActivity.this).inflate(R.layout.listview_teacher, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.imageProfile = (ImageView) view.findViewById(R.id.image_profile);
                viewHolder.textName = (TextView) view.findViewById(R.id.text_name);
                viewHolder.textSchool = (TextView) view.findViewById(R.id.text_school);
                viewHolder.textShortDesc = (TextView) view.findViewById(R.id.text_shortDesc);

                // The listener is attached once per inflated row, and recycled rows keep it.
                view.setOnClickListener(this);
            }
            else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            rowHeight = view.getHeight();
            // The position is relative to this section's adapter, not the whole list, and is
            // refreshed each time a recycled row is bound.
            viewHolder.position = position;
            view.setTag(viewHolder);

            TeacherInfo teacherInfo = teacherInfos.get(position);

            viewHolder.textName.setText(teacherInfo.name);
            viewHolder.textSchool.setText(teacherInfo.school);
            viewHolder.textShortDesc.setText(teacherInfo.shortDesc);

            // Picasso loads the thumbnail asynchronously into the reused ImageView, replacing any
            // earlier request for that view.
            Picasso.with(TeacherActivity.this)
                    .load(teacherInfo.thumbnail)
                    .into(viewHolder.imageProfile);

            return view;
        }

        @Override
        public void onClick(View v) {
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            TeacherInfo teacherInfo = teacherInfos.get(viewHolder.position);

        }
    }


    /**
     * Caches a teacher row's image and text views, plus its position within its section.
     */
    static class ViewHolder {
        ImageView imageProfile;
        TextView  textName;
        TextView  textSchool;
        TextView  textShortDesc;
        int       position;
    }
}
