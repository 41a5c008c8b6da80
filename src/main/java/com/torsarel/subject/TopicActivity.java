/*
 * Lists the episodes of one unit. It reads department, subject and unit from the launching intent,
 * fetches the unit's topics through the application's data helper while a progress dialog shows,
 * and builds the list once the result is back on the UI thread. Topics become titled sections when
 * any topic holds more than one episode; otherwise all episodes are merged into one flat list, and
 * in both cases ad rows are mixed in. Tapping an episode opens VideoPlayActivity with all four
 * info objects and sets a flag, so that later resumes ask the application whether to show a rating
 * dialog.
 */
package com.torsarel.subject;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.google.android.gms.analytics.Tracker;
import com.kobakei.ratethisapp.RateThisApp;
import com.torsarel.data.DepartmentInfo;
import com.torsarel.data.EpisodeInfo;
import com.torsarel.data.SubjectInfo;
import com.torsarel.data.TopicInfo;
import com.torsarel.data.UnitInfo;
import com.torsarel.helper.DataHelper;
import com.torsarel.util.SeparatedListAdapter;
import com.torsarel.util.TransparentProgressDialog;

import java.util.ArrayList;

public class TopicActivity extends ActionBarBaseActivity {
    private DepartmentInfo departmentInfo;
    private SubjectInfo subjectInfo;
    private UnitInfo unitInfo;
    private EpisodeInfo episodeInfo;

    private AdView adView;
    /**
     * Each ad view in this list is paused, resumed and destroyed together with the banner.
     */
    private ArrayList<AdView> adViewList = new ArrayList<>();

    private Tracker mTracker;

    private Intent intent;

    /**
     * Set true on the first episode tap and never cleared in this class, so every resume after
     * that asks processRateDialog.
     */
    private boolean isPlayedVideo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topic);

        MainApplication application = (MainApplication) getApplicationContext();

        departmentInfo = getIntent().getParcelableExtra("departmentInfo");
        subjectInfo = getIntent().getParcelableExtra("subjectInfo");
        unitInfo = getIntent().getParcelableExtra("unitInfo");

        // All three extras are required; if any is missing, the screen closes before the action
        // bar, the data load or the ad are set up.
        if (departmentInfo == null || subjectInfo == null || unitInfo == null)
            finish();
        else {
            setupActionBar(unitInfo.name);

            // Starts the asynchronous fetch, and the list is filled later in refreshTopic.
            loadData();

            // Create an ad.
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.admob_topic));
            adView.setAdSize(AdSize.SMART_BANNER);
            LinearLayout layoutAdMob = (LinearLayout) findViewById(R.id.layout_adMob);
            layoutAdMob.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            if ("FALSE".equals(getString(R.string.enable_admob_ad)))
                layoutAdMob.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else
            ret = super.onOptionsItemSelected(item);

        return ret;
    }

    @Override
    public void onPause() {
        adView.pause();
        for (AdView _adView : adViewList)
            _adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
        for (AdView _adView : adViewList)
            _adView.resume();

        // After a video was played, check whether to show the rating dialog
        if (isPlayedVideo) {
            MainApplication application = (MainApplication) getApplicationContext();
            // processRateDialog decides whether to show the dialog; only a true result builds the
            // RateThisApp config with this app's title and message and shows it.
            application.processRateDialog(TopicActivity.this, new MainApplication.OnResult() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        RateThisApp.Config config = new RateThisApp.Config();
                        config.setTitle(R.string.rateourapp_title);
                        config.setMessage(R.string.rateourapp_desc);
                        RateThisApp.init(config);
                        RateThisApp.showRateDialog(TopicActivity.this);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // The ad is not created when the activity finishes early in onCreate.
        if (adView != null)
            adView.destroy();
        for (AdView _adView : adViewList)
            _adView.destroy();
        super.onDestroy();
    }

    /**
     * Shows a progress dialog and asks the data helper for the topics of unitInfo.id. The callback
     * is handled on the UI thread because it updates views and dialogs.
     */
    private void loadData() {
        MainApplication application = (MainApplication) getApplicationContext();
        final TransparentProgressDialog progressDialog = TransparentProgressDialog.show(TopicActivity.this, null, null);
        application.getDataHelper().getTopics(unitInfo.id, new DataHelper.OnResultObject() {
            @Override
            public void onResult(final boolean result, final Object object) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is dismissed on both success and failure.
                        progressDialog.cancel();

                        if (!result)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TopicActivity.this);
                            // On failure the user can only acknowledge, and OK closes this screen
                            // since there is nothing to list.
                            builder.setMessage(R.string.alertmessage_recv_topic_failed);
                            builder.setPositiveButton(R.string.dialogbutton_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    finish();
                                }
                            }).show();
                        }
                        else
                            refreshTopic((ArrayList<TopicInfo>) object);
                    }
                });
            }
        });
    }

    /**
     * Picks the list layout. For example, topic A with 3 episodes and topic B with 1 give
     * hasHeader true, so the list gets sections A and B, each ending in an ad row. If every topic
     * has at most one episode, the episodes are concatenated into one flat adapter with an ad
     * after every five. An empty list leaves the ListView without an adapter.
     */
    private void refreshTopic(ArrayList<TopicInfo> topicInfos) {
        if (!topicInfos.isEmpty()) {
            boolean hasHeader = false;
            for (TopicInfo topicInfo : topicInfos) {
                // A topic with a null episode list never triggers sections.
                if (topicInfo.episodeInfos != null && topicInfo.episodeInfos.size() > 1) {
                    hasHeader = true;
                    break;
                }
            }

            if (hasHeader) {
                SeparatedListAdapter adapter = new SeparatedListAdapter(this);
                for (TopicInfo topicInfo : topicInfos)
                    adapter.addSection(topicInfo.name, new EpisodeAdapter(topicInfo.episodeInfos, true));

                ListView listView = (ListView)findViewById(R.id.listview_topic);
                listView.setAdapter(adapter);
            }
            else {
                ArrayList<EpisodeInfo> episodeInfos = new ArrayList<>();
                for (TopicInfo topicInfo : topicInfos) {
                    for (EpisodeInfo episodeInfo : topicInfo.episodeInfos)
                        episodeInfos.add(episodeInfo);
                }

                ListView listView = (ListView) findViewById(R.id.listview_topic);
                EpisodeAdapter adapter = new EpisodeAdapter(episodeInfos, false);
                listView.setAdapter(adapter);
            }
        }
    }

    /**
     * Caches a row's child views and its position. It is stored as the row's tag, so recycled rows
     * skip findViewById and click handling can find which episode was tapped.
     */
    static class ViewHolder {
        ImageView imageType;
        TextView textName;
        TextView textDuration;
        ImageView imageAction;
        int position;
    }

    /**
     * Adapts a copy of an episode list plus inserted ad rows. A row is an ad when its entry is
     * null or has a negative id, which gives the two view types. It also handles clicks on episode
     * rows.
     */
    class EpisodeAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<EpisodeInfo> episodeInfos;

        private boolean adAtBottom;

        public EpisodeAdapter(ArrayList<EpisodeInfo> _list, boolean _adAtBottom) {
            // The list is copied so that inserting ad placeholders does not alter the caller's
            // list.
            episodeInfos = new ArrayList<>(_list);

            adAtBottom = _adAtBottom;

            // Placeholder entries (id -1) are shown as ad rows
            if (adAtBottom)
                episodeInfos.add(new EpisodeInfo(-1, "", 0, "", 0, 0, 0) );
            else {
                // Inserts one ad per full group of five. With 12 episodes, count is 2: the first
                // insert at index 5 puts an ad after episodes 0-4. The second insert at index 11
                // falls after the next five, which now sit at 6-10, leaving episodes 10 and 11 at
                // indexes 12 and 13. The added i accounts for ads already inserted.
                int count = episodeInfos.size() / 5;
                for (int i = 0; i < count; i++)
                    episodeInfos.add((i + 1) * 5 + i, new EpisodeInfo(-1, "", 0, "", 0, 0, 0));
            }
        }

        @Override
        public int getCount() {
            return episodeInfos.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are not looked up through getItem; clicks locate their episode through the
            // ViewHolder position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            EpisodeInfo episodeInfo = episodeInfos.get(position);
            return (episodeInfo == null || episodeInfo.id < 0) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Type 0 rows are episodes inflated from listview_episode. Type 1 rows inflate
            // listview_admob and carry no holder or click listener.
            int viewType = getItemViewType(position);

            if (viewType == 0) {
                EpisodeInfo episodeInfo = episodeInfos.get(position);

                ViewHolder holder;
                // With two view types, ListView recycles a row only into the same type, so a
                // non-null convertView here is an episode row whose tag is a ViewHolder.
                if (convertView == null) {
                    convertView = LayoutInflater.from(TopicActivity.this).inflate(R.layout.listview_episode, parent, false);

                    holder = new ViewHolder();
                    holder.imageType = (ImageView) convertView.findViewById(R.id.image_type);
                    holder.textName = (TextView) convertView.findViewById(R.id.text_name);
                    holder.textDuration = (TextView) convertView.findViewById(R.id.text_duration);
                    holder.imageAction = (ImageView) convertView.findViewById(R.id.image_action);

                    // Only episode rows get the click listener, so ad rows do not respond to taps.
                    convertView.setOnClickListener(EpisodeAdapter.this);
                } else
                    holder = (ViewHolder) convertView.getTag();

                // The position is refreshed on every bind because a recycled row may now show a
                // different episode.
                holder.position = position;
                convertView.setTag(holder);

                holder.textName.setText(episodeInfo.name);

                // duration is in whole seconds; for example, 125 gives 2 and 5, shown as "2:05".
                int minute = episodeInfo.duration / 60;
                int seconds = episodeInfo.duration % 60;
                holder.textDuration.setText(String.format("%d:%02d", minute, seconds));
                holder.imageAction.setImageResource(R.drawable.ic_action_video_play);

                // contentType 1 uses the concept icon, and every other value uses the problem
                // icon.
                if (episodeInfo.contentType == 1)
                    holder.imageType.setImageResource(R.drawable.ic_action_concept_active);
                else
                    holder.imageType.setImageResource(R.drawable.ic_action_problem_active);

                holder.textName.setTextColor(Color.parseColor("#222222"));
            } else if (convertView == null)
                convertView = LayoutInflater.from(TopicActivity.this).inflate(R.layout.listview_admob, parent, false);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();

            // The tapped episode is kept in the activity field. The same info objects are passed
            // to the player under the keys this activity itself reads.
            episodeInfo = episodeInfos.get(holder.position);

            isPlayedVideo = true;

            intent = new Intent(TopicActivity.this, VideoPlayActivity.class);
            intent.putExtra("departmentInfo", departmentInfo);
            intent.putExtra("subjectInfo", subjectInfo);
            intent.putExtra("unitInfo", unitInfo);
            intent.putExtra("episodeInfo", episodeInfo);
            startActivity(intent);
        }
    }
}
