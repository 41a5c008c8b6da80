/*
 * Robolectric tests for the topic list of a unit, the video screen the topics open, the
 * rate-the-app prompt, and the list of a department's subjects. topics(unitId) builds the
 * TopicActivity intent from the static department and subject infos plus a unit with the given id.
 * Each test waits for the server's answer with waitFor. The rate tests drive
 * MainApplication.processRateDialog through the stored videoPlayCount, nextRateDate and
 * rateThisApp preferences. The video test replaces the process exit with an exception, so that the
 * player's state can be checked after the licence refuses the stream.
 */
package com.torsarel.subject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.longtailvideo.jwplayer.model.PlaybackManager;
import com.torsarel.data.DepartmentInfo;
import com.torsarel.data.EpisodeInfo;
import com.torsarel.data.SubjectInfo;
import com.torsarel.data.UnitInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class TopicsAndVideoTest extends ServerTestBase {

    @Before
    public void freshProcess() {
        // The static flag is cleared before each test, so a value left by an earlier test does not
        // decide whether the rate prompt appears.
        MainApplication.rateThisApp = false;
    }

    private Intent topics(int unitId) {
        // Only the unit id varies between tests; it selects which topics the stub server returns.
        return new Intent(app, TopicActivity.class).putExtra("departmentInfo", MainApplication.departmentInfo)
                .putExtra("subjectInfo", MainApplication.subjectInfo).putExtra("unitInfo", new UnitInfo(unitId, "Unit", true, 15));
    }

    private ListView topicList(ActivityController<TopicActivity> screen) throws Exception {
        ListView list = (ListView) screen.get().findViewById(R.id.listview_topic);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static int icon(ListView list, int row) {
        ImageView type = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.image_type);
        // Reads the resource id the row's type drawable was created from, so the icon can be
        // compared with R.drawable ids.
        return shadowOf(type.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void topicsShowSectionsOrAFlatListWithAdRows() throws Exception {
        ListView sections = topicList(Robolectric.buildActivity(TopicActivity.class, topics(101)).setup());
        Adapter rows = sections.getAdapter();
        // Unit 101 has sections: headers at 0 and 5, ad rows at 4 and 7, and topics in between.
        assertEquals(8, rows.getCount());
        assertEquals("Plot and Structure", rows.getItem(0));
        assertEquals("Character", rows.getItem(5));
        for (int ad : new int[]{4, 7})
            assertNull(rows.getView(ad, null, sections).findViewById(R.id.text_name));
        assertEquals("What Is Plot?", text(sections, 1, R.id.text_name));
        assertEquals("5:12", text(sections, 1, R.id.text_duration));
        // Row 1 is a concept topic and row 2 is a problem topic, each with its own active icon.
        assertEquals(R.drawable.ic_action_concept_active, icon(sections, 1));
        assertEquals(R.drawable.ic_action_problem_active, icon(sections, 2));

        ListView flat = topicList(Robolectric.buildActivity(TopicActivity.class, topics(106)).setup());
        // Unit 106 has no headers. Row 0 is already a topic, the ad row is at 5, and the last
        // topic follows at 6.
        assertEquals(7, flat.getAdapter().getCount());
        assertEquals("From Subject to Theme", text(flat, 0, R.id.text_name));
        assertNull(flat.getAdapter().getView(5, null, flat).findViewById(R.id.text_name));
        assertEquals("Kinds of Conflict", text(flat, 6, R.id.text_name));
    }

    @Test
    public void topicsFailureAlertClosesTheScreen() throws Exception {
        setServer(server.baseUrl() + "/down");
        assertAlertClosesHost(R.string.alertmessage_recv_topic_failed,
                Robolectric.buildActivity(TopicActivity.class, topics(101)).setup().get());
    }

    /** Turns System.exit into an exception, so the licence's refusal can be seen. */
    static class ExitTrap extends SecurityManager {
        /**
         * Any call to System.exit throws instead, with the status in the message, so "exit 0"
         * below means exit was called with status 0.
         */
        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }

        /**
         * Overridden as empty so that every other permission check passes while the trap is
         * installed.
         */
        @Override
        public void checkPermission(Permission permission) {
        }
    }

    @Test
    public void episodeLoadsItsStreamIntoThePlayerWhereTheLicenceRefusesIt() throws Exception {
        // The PlaybackManager singleton is cleared, so getInstance below returns the model built
        // during this test.
        Field model = PlaybackManager.class.getDeclaredField("instance");
        model.setAccessible(true);
        model.set(null, null);
        ActivityController<TopicActivity> screen = Robolectric.buildActivity(TopicActivity.class, topics(101)).setup();
        ListView list = topicList(screen);
        // Row 1 is the first topic of unit 101, and its episode carries the embed code checked
        // next.
        list.getAdapter().getView(1, null, list).performClick();
        Intent episode = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("Lt01PlAa", ((EpisodeInfo) episode.getParcelableExtra("episodeInfo")).embed);

        System.setSecurityManager(new ExitTrap());
        try {
            Robolectric.buildActivity(VideoPlayActivity.class, episode).setup();
            fail("the licence let the stream load");
        } catch (Throwable refused) {
            // Whatever wraps the exit exception, the cause chain is followed down to the
            // SecurityException the trap threw.
            while (!(refused instanceof SecurityException))
                refused = refused.getCause();
            assertEquals("exit 0", refused.getMessage());
        } finally {
            // The trap is removed even if the assertions fail, so later tests can exit normally.
            System.setSecurityManager(null);
        }
        PlaybackManager player = PlaybackManager.getInstance();
        // The stream address is built from the embed code, which shows that the stream reached the
        // player before the refusal.
        assertEquals("http://content.jwplatform.com/manifests/Lt01PlAa.m3u8", player.getPlaylist().getCurrent().getDefaultURL());
        assertNull(player.getPlaylistItem());
        // Opening the video raised the stored play count from 0 to 1.
        assertEquals(1, app.getSharedPreferences(MainApplication.PREF_NAME, 0).getInt("videoPlayCount", 0));
    }

    private static Dialog shownDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateDialogOpensBackOnTheTopicsAfterTheThirdVideo() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(MainApplication.PREF_NAME, 0);
        // A count of 3 with no stored nextRateDate makes the prompt due, as rateDialogRules shows.
        prefs.edit().putInt("videoPlayCount", 3).commit();
        ActivityController<TopicActivity> screen = Robolectric.buildActivity(TopicActivity.class, topics(101)).setup();
        ListView list = topicList(screen);
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(VideoPlayActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming stands in for coming back from the video, which is when the prompt
        // is shown.
        screen.pause().resume();
        Dialog prompt = shownDialog();
        prompt.findViewById(R.id.button_rate_it_now).performClick();
        assertTrue(prefs.getBoolean("rateThisApp", false));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rateourapp_title), shadowOf(rate).getTitle().toString());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The store page is started later than the click, hence the wait with peek before reading
        // it.
        waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.torsarel.literature", shadowOf(screen.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateDialogRules() {
        TopicActivity topic = Robolectric.buildActivity(TopicActivity.class, topics(101)).setup().get();
        SharedPreferences prefs = app.getSharedPreferences(MainApplication.PREF_NAME, 0);
        boolean[] result = new boolean[1];
        // The one-element array lets the lambda record the last result passed to onResult.
        MainApplication.OnResult onResult = rated -> result[0] = rated;
        prefs.edit().putInt("videoPlayCount", 2).commit();
        // Two plays are not enough for a prompt.
        assertFalse(app.processRateDialog(topic, onResult));
        prefs.edit().putInt("videoPlayCount", 3).putLong("nextRateDate", System.currentTimeMillis() + 60000).commit();
        // Three plays are enough, but a stored date one minute ahead still holds the prompt back.
        assertFalse(app.processRateDialog(topic, onResult));

        long[] days = {7, 30};
        int[] buttons = {R.id.button_remind_it_later, R.id.button_no_thanks};
        for (int i = 0; i < 2; i++) {
            MainApplication.rateThisApp = false;
            // Each round clears the static flag and the stored date, so a prompt is due again.
            prefs.edit().remove("nextRateDate").commit();
            assertTrue(app.processRateDialog(topic, onResult));
            // A second call while the first prompt is open returns false.
            assertFalse(app.processRateDialog(topic, onResult));
            long before = System.currentTimeMillis();
            shownDialog().findViewById(buttons[i]).performClick();
            long postponed = prefs.getLong("nextRateDate", 0) - before;
            // A day is 86,400,000 ms, so later must postpone about 604,800,000 ms and no thanks
            // about 2,592,000,000 ms. Up to two hours of difference is allowed.
            assertTrue(Math.abs(postponed - days[i] * 86400000L) < 3600000L * 2);
            // Neither button reports the app as rated.
            assertFalse(result[0]);
        }
        MainApplication.rateThisApp = false;
        prefs.edit().remove("nextRateDate").putBoolean("rateThisApp", true).commit();
        // A stored rateThisApp of true stops any further prompt, even with the count at 3 and no
        // date set.
        assertFalse(app.processRateDialog(topic, onResult));
    }

    @Test
    public void subjectsOfTheDepartmentOpenTheirMainScreen() throws Exception {
        Intent intent = new Intent(app, SubjectActivity.class).putExtra("departmentInfo", new DepartmentInfo(3, "English"));
        SubjectActivity subjects = Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
        ListView list = (ListView) subjects.findViewById(R.id.listview_subject);
        waitFor(() -> list.getAdapter() != null);
        // Department 3 lists Literature and then Grammar.
        assertEquals(Arrays.asList("Literature", "Grammar"), names(list));
        list.getAdapter().getView(1, null, list).performClick();
        Intent main = shadowOf(subjects).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Row 1, Grammar, opens the main screen with subject id 16, and the department is passed
        // along unchanged.
        assertEquals(16, ((SubjectInfo) main.getParcelableExtra("subjectInfo")).id);
        assertEquals(3, ((DepartmentInfo) main.getParcelableExtra("departmentInfo")).id);
    }
}
