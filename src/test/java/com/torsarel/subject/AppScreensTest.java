/*
 * Robolectric tests for the app's smaller screens, run against the server replacement that
 * ServerTestBase starts and points the app at. The screens covered are the suggested-apps tabs,
 * the teacher list and teacher detail, help and terms, the promoted-app popup, the intro and
 * purchase pages, and the install-referrer broadcast. Most tests start an activity and use waitFor
 * to run the main looper until the server's answers or a picture reach the views. They then check
 * the views, tap a close control and assert that the activity is finishing. The shadows named in
 * @Config apply to every test in the class, not only the tab test.
 */
package com.torsarel.subject;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.conversiontracking.InstallReceiver;
import com.torsarel.data.AppInfo;
import com.torsarel.data.TeacherInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = {AppScreensTest.RealTabActivity.class, AppScreensTest.RealTabHost.class, AppScreensTest.RealTabSpec.class})
public class AppScreensTest extends ServerTestBase {

    /** Robolectric's own tab shadows keep tabs out of the TabWidget; these let the platform's code run. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    // With the empty RealTabHost registered for TabHost, TabHost gets nothing from Robolectric
    // beyond the plain view-group shadow.
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // RealTabSpec has no superclass shadow and no methods, so every TabSpec call reaches the
    // platform implementation.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // setupActivity takes the activity through create, start and resume. commitNow adds the
    // fragment at once rather than on a later looper pass, so the fragment's view exists when this
    // returns.
    private FragmentActivity host(Fragment fragment) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    @Test
    public void suggestTabsFilterTheAppsByTabGroup() throws Exception {
        SuggestActivity suggest = Robolectric.setupActivity(SuggestActivity.class);
        final TabHost tabs = suggest.getTabHost();
        // The tabs appear only after the app has run for a while. Waiting for all four keeps the
        // setCurrentTab calls below inside the range of existing tabs.
        waitFor(() -> tabs.getTabWidget().getTabCount() == 4);
        final ListView list = (ListView) suggest.findViewById(R.id.list1);
        // expected and labels pair by index. For example, tab 1 is tagged "Science" and must list
        // Biology then Chemistry, in that order.
        String[][] expected = {{"Algebra"}, {"Biology", "Chemistry"}, {"Grammar"}, {"SAT Prep"}};
        String[] labels = {"Math", "Science", "English", "Test Prep"};
        for (int tab = 0; tab < 4; tab++) {
            tabs.setCurrentTab(tab);
            assertEquals(labels[tab], tabs.getCurrentTabTag());
            final List<String> want = Arrays.asList(expected[tab]);
            // The list may not match right after a tab switch, so the check is repeated. names
            // builds each row afresh from the adapter, so views that are not on screen are still
            // compared.
            waitFor(() -> names(list).equals(want));
        }
        suggest.findViewById(R.id.image_close).performClick();
        assertTrue(suggest.isFinishing());
    }

    @Test
    public void teachersShowInSectionsByDepartmentAndScrollToTheChosenOne() throws Exception {
        // Reached by a tap, as on a phone. Out of touch mode the list selects its first teacher, and a
        // relayout while it scrolls (a picture arriving) snaps it back to that row.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Only the id matters here: 6 picks the teacher the list must scroll to, and the other
        // fields are left empty.
        TeacherInfo chosen = new TeacherInfo(6, "", "", "", "");
        TeacherActivity teachers = Robolectric.buildActivity(TeacherActivity.class,
                new Intent(app, TeacherActivity.class).putExtra("teacherInfo", chosen)).setup().get();
        final ListView list = (ListView) teachers.findViewById(R.id.listview_teacher);
        waitFor(() -> list.getAdapter() != null);
        // The ten rows mix section headers with teachers. Headers such as "Math" at 0 and "Test
        // Prep" at 8 are disabled, and teacher rows like row 1 are enabled.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Math", list.getAdapter().getItem(0));
        assertFalse(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(1));
        assertEquals("Test Prep", list.getAdapter().getItem(8));
        // Since "Test Prep" heads row 8, row 9 is the last and only teacher in that section. The
        // list counts as scrolled to it once row 9 is visible and the top row is no longer row 0.
        waitFor(() -> list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() == 9);
    }

    @Test
    public void teachersFailureAlertClosesTheScreen() throws Exception {
        // The test expects requests under this address to fail, so that the teacher-failure alert
        // is shown.
        setServer(server.baseUrl() + "/down");
        TeacherActivity teachers = Robolectric.setupActivity(TeacherActivity.class);
        assertAlertClosesHost(R.string.alertmessage_recv_teacher_failed, teachers);
    }

    @Test
    public void teacherDetailShowsTheTeacherAndCloses() throws Exception {
        // Replacing "/api2" in the base address points the picture at the same stub server. For
        // example, an address ending in /api2 becomes one ending in /images/teacher1.png.
        TeacherInfo teacher = new TeacherInfo(1, "Ann Reed", "Hill School", "Poetry and drama.",
                server.baseUrl().replace("/api2", "/images/teacher1.png"));
        final TeacherInfoActivity detail = Robolectric.buildActivity(TeacherInfoActivity.class,
                new Intent(app, TeacherInfoActivity.class).putExtra("teacherInfo", teacher)).setup().get();
        assertEquals("Ann Reed", ((TextView) detail.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Hill School", ((TextView) detail.findViewById(R.id.text_school)).getText().toString());
        assertEquals("Poetry and drama.", ((TextView) detail.findViewById(R.id.text_desc)).getText().toString());
        // The picture loads off the main thread, so its drawable is null until the looper has
        // delivered it.
        waitFor(() -> ((ImageView) detail.findViewById(R.id.image_teacher)).getDrawable() != null);
        detail.findViewById(R.id.image_close).performClick();
        assertTrue(detail.isFinishing());

        // Started with no teacherInfo extra, the activity is already finishing after create alone.
        assertTrue(Robolectric.buildActivity(TeacherInfoActivity.class).create().get().isFinishing());
    }

    // Checks three things: the body text's start, the title in the action bar's custom view (which
    // must have a text_title view), and that the home item finishes the screen.
    private void assertTextScreen(ActionBarActivity screen, int text, int title, String beginning) {
        assertTrue(((TextView) screen.findViewById(text)).getText().toString().startsWith(beginning));
        TextView titleView = (TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.text_title);
        assertEquals(screen.getString(title), titleView.getText().toString());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helpAndTermsShowTheirPagesUnderTheTitledBar() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        Typeface face = ((TextView) help.findViewById(R.id.text_help)).getTypeface();
        // The Typeface shadow's font description records the asset path the face was created from,
        // which shows that the help text uses that font file.
        assertEquals("fonts/OpenSans-Regular.ttf", shadowOf(face).getFontDescription().getFamilyName());
        assertTextScreen(help, R.id.text_help, R.string.actionbar_help, "Help");
        assertTextScreen(Robolectric.setupActivity(TermsAndPrivacyActivity.class),
                R.id.text_termsandprivacy, R.string.actionbar_terms, "Terms");
    }

    @Test
    public void promotedAppOffersItsStorePage() throws Exception {
        // The icon address is derived from the base address the same way as the teacher picture.
        AppInfo promoted = new AppInfo(3, "Biology", "com.torsarel.biology",
                server.baseUrl().replace("/api2", "/images/app1.png"), 1, 0, 2);
        Intent intent = new Intent(app, PromoteAppActivity.class).putExtra("appInfo", promoted);
        final PromoteAppActivity screen = Robolectric.buildActivity(PromoteAppActivity.class, intent).setup().get();
        assertEquals("Biology", ((TextView) screen.findViewById(R.id.text_name)).getText().toString());
        waitFor(() -> ((ImageView) screen.findViewById(R.id.image_icon)).getDrawable() != null);
        // startsWith allows more query text after the referrer part.
        screen.findViewById(R.id.btn_try).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith(
                "market://details?id=com.torsarel.biology&referrer=utm_source%3Dinapp%26utm_medium%3Dpopup"));
        assertTrue(screen.isFinishing());

        // The first screen has already finished, so a second one is built from the same intent to
        // test the close button on its own.
        PromoteAppActivity closed = Robolectric.buildActivity(PromoteAppActivity.class, intent).setup().get();
        closed.findViewById(R.id.image_close).performClick();
        assertTrue(closed.isFinishing());
        // Without an appInfo extra, this screen also finishes during create.
        assertTrue(Robolectric.buildActivity(PromoteAppActivity.class).create().get().isFinishing());
    }

    @Test
    public void introAndPurchasePagesShowTheirLayoutByIndex() {
        // The index -1 row expects the third page's text again, so an index outside 0 to 2 must
        // show the last page.
        int[] intro = {R.string.intro_01, R.string.intro_02, R.string.intro_03, R.string.intro_03};
        int[] purchase = {R.string.purchase_01, R.string.purchase_02, R.string.purchase_03, R.string.purchase_03};
        int[] index = {0, 1, 2, -1};
        for (int i = 0; i < index.length; i++) {
            // Fresh fragments are made for each index, and pageText hosts each in a new activity,
            // so no fragment is added twice.
            IntroFragment introPage = new IntroFragment();
            introPage.setPageIndex(index[i]);
            PurchaseFragment purchasePage = new PurchaseFragment();
            purchasePage.setPageIndex(index[i]);
            assertEquals(app.getString(intro[i]), pageText(introPage));
            assertEquals(app.getString(purchase[i]), pageText(purchasePage));
        }
    }

    /** Shows the page in a host activity and returns its first view's text. */
    private String pageText(Fragment page) {
        host(page);
        // The cast requires the fragment's root view to be a ViewGroup whose first child is a
        // TextView.
        return ((TextView) ((android.view.ViewGroup) page.getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void installReferrerReachesConversionTracking() {
        // sendBroadcast only queues the intent, so the receiver runs when the main looper is idled
        // on the next line.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=inapp"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The static field lastReferrer keeps the last referrer the receiver saw; it is read here
        // to show that the extra reached it unchanged.
        assertEquals("utm_source=inapp", InstallReceiver.lastReferrer);
    }
}
