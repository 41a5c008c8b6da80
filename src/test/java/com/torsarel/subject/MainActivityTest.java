/*
 * Robolectric tests for the main subject screen, checked against the stub server's data. The
 * screen has a toolbar title and a pager with a Lesson tab and a More Subjects tab. The Lesson
 * list mixes headers, teachers, units and ad rows. The More Subjects list opens an installed app
 * or its store page. The menu shares the store link or opens help. start() launches the screen and
 * waits until both pager pages have adapters, since the lists fill only after the server answers.
 * Other tests cover the failure alerts and a screen destroyed before its data arrives. Launch
 * counting through app.getExecuteCount makes the second start open SuggestActivity.
 */
package com.torsarel.subject;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsarel.data.TeacherInfo;
import com.torsarel.data.UnitInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends ServerTestBase {

    /**
     * This is the expected query suffix for More Subjects rows. It is shared by the market: and
     * https store addresses checked below.
     */
    static final String REFERRER = "&referrer=utm_source%3Dinapp%26utm_medium%3Dmore%2520subject%26utm_term%3Dfrom%2520com.torsarel.literature";

    /** The list of the pager's page (0: Lesson, 1: More Subjects). */
    private static ListView page(MainActivity main, int index) {
        // Relies on the fragment manager listing the pager's fragments in page order, and on each
        // fragment already having its view; otherwise getView is null.
        return (ListView) main.getSupportFragmentManager().getFragments().get(index).getView().findViewById(R.id.listview_unit_fragment);
    }

    private MainActivity start() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> page(main, 0).getAdapter() != null && page(main, 1).getAdapter() != null);
        return main;
    }

    @Test
    public void startShowsTheSubjectAndItsTabsAndSuggestsAppsFromTheSecondStart() throws Exception {
        MainActivity main = start();
        assertEquals("Literature", ((Toolbar) main.findViewById(R.id.tool_bar)).getTitle());
        // The tabs view's first child is the strip that holds one TextView per tab, in page order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("Lesson", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("More Subjects", ((TextView) strip.getChildAt(1)).getText().toString());
        strip.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(strip.getChildAt(1).isSelected());
        strip.getChildAt(0).performClick();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // The first start counts once and launches nothing.
        assertEquals(1, app.getExecuteCount());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The second start raises the count to 2. The suggestion screen is then launched later, so
        // the test waits with peekNextStartedActivity, which leaves the intent queued for the
        // following get.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals(2, app.getExecuteCount());
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(SuggestActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lessonTabListsTeachersAndUnitsAndOpensThem() throws Exception {
        MainActivity main = start();
        ListView list = page(main, 0);
        Adapter rows = list.getAdapter();
        // The fourteen rows run as follows: a TEACHERS header at 0, rows up to the ad at 4, a
        // UNITS header at 5, then units from 6 with a second ad at 11.
        assertEquals(14, rows.getCount());
        assertEquals("TEACHERS", rows.getItem(0));
        assertEquals("UNITS", rows.getItem(5));
        for (int ad : new int[]{4, 11})
            assertNull(rows.getView(ad, null, list).findViewById(R.id.text_name));
        assertEquals("Reading Fiction", text(list, 6, R.id.text_name));

        // A row view built afresh by getView still carries its click handling, so clicking it
        // starts the target activity.
        rows.getView(1, null, list).performClick();
        Intent teacher = shadowOf(main).getNextStartedActivity();
        assertEquals(TeacherInfoActivity.class.getName(), teacher.getComponent().getClassName());
        assertEquals("Margaret Ellis", ((TeacherInfo) teacher.getParcelableExtra("teacherInfo")).name);
        // Row 12 comes after the ad at 11 and must still open the unit whose id is 106.
        rows.getView(12, null, list).performClick();
        Intent unit = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), unit.getComponent().getClassName());
        assertEquals(106, ((UnitInfo) unit.getParcelableExtra("unitInfo")).id);
    }

    @Test
    public void leavingBeforeTheTabsHaveTheirDataIsQuiet() throws Exception {
        // Stored versions as new as any: the version answer, which may come after the units,
        // clears none of the tables awaited below.
        SharedPreferences.Editor versions = app.getSharedPreferences("BrightstormVersion", 0).edit();
        for (String data : new String[]{"departments", "subjects", "units", "topics", "episodes", "teacher"})
            versions.putInt(data + "Version", Integer.MAX_VALUE);
        // commit writes at once, so the stored versions are in place before the activity reads
        // them.
        versions.commit();
        // The whole create-to-destroy sequence runs while the server's monitor is held.
        synchronized (server) { // the server answers once the screen is gone
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        // Success means the late answers are still stored after the screen is gone: both tables
        // gain rows.
        waitFor(() -> !app.getDbHelper().selectUnit(0).isEmpty() && !app.getDbHelper().selectApp(0).isEmpty());
    }

    @Test
    public void serverFailureShowsTheAlertsAndOkCloses() throws Exception {
        setServer(server.baseUrl() + "/down");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Both alerts are expected in turn. After the first OK the host is already finishing, so
        // the second call's final wait passes at once.
        assertAlertClosesHost(R.string.alertmessage_recv_unit_failed, main);
        assertAlertClosesHost(R.string.alertmessage_recv_app_failed, main);
    }

    @Test
    public void moreSubjectsTabListsTheOtherActiveAppsAndOpensThemOrTheirStorePage() throws Exception {
        // Chemistry is registered as an installed package with a launcher activity, so its row
        // opens the app. Algebra has no such entry, so its row goes to the store.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName chemistry = new ComponentName("com.torsarel.chemistry", "com.torsarel.subject.MainActivity");
        packages.addActivityIfNotPresent(chemistry);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(chemistry, launcher);

        MainActivity main = start();
        ListView list = page(main, 1);
        // The list holds the other subjects' apps; the current subject is not among them.
        assertEquals(Arrays.asList("Algebra", "Biology", "Chemistry", "Grammar", "SAT Prep"), names(list));
        View row = list.getAdapter().getView(0, null, list);
        waitFor(() -> ((ImageView) row.findViewById(R.id.image_icon)).getDrawable() != null);

        row.performClick();
        // Algebra is not installed, so its click opens the market: store address plus the
        // referrer.
        assertEquals("market://details?id=com.torsarel.algebra" + REFERRER, shadowOf(main).getNextStartedActivity().getDataString());
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals(chemistry, shadowOf(main).getNextStartedActivity().getComponent());

        // Without a store app the https page opens.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves throws, so the market:
        // intent fails. The browser registered here for https gives the fallback page an activity
        // to open.
        ComponentName browser = new ComponentName("com.android.browser", "Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        row.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.torsarel.algebra" + REFERRER,
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuSharesTheStoreLinkAndOpensHelp() throws Exception {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the assertion message so that a failure shows the whole shared
        // string.
        assertTrue(text, text.startsWith("Click here to download Literature tutoring videos app!"));
        assertTrue(text, text.endsWith(" https://play.google.com/store/apps/details?id=com.torsarel.literature"
                + "&referrer=utm_source%3Dinapp%26utm_medium%3Dshare%2520button"));

        shadowOf(main).clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
