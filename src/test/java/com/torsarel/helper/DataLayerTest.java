/*
 * Runs DataHelper's catalogue calls twice, first with the stub server up and then with it at
 * /down, and requires the same answers both times, so the first run must have stored everything in
 * the database. It then checks checkVersion. After filling every table, the test sets the stored
 * table versions, lowers one of them to 0, and asserts which tables are emptied and that the
 * lowered version is replaced. A last test checks the preferences a fresh install leaves and that
 * the episode and app tables take the isLocked and tabGroup values.
 */
package com.torsarel.helper;

import android.content.SharedPreferences;

import com.torsarel.data.AppInfo;
import com.torsarel.data.DepartmentInfo;
import com.torsarel.data.EpisodeInfo;
import com.torsarel.data.SubjectEpisodeInfo;
import com.torsarel.data.SubjectInfo;
import com.torsarel.data.TeacherInfo;
import com.torsarel.data.TopicInfo;
import com.torsarel.data.UnitInfo;
import com.torsarel.subject.MainApplication;
import com.torsarel.subject.ServerTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DataLayerTest extends ServerTestBase {


    private DataHelper data() {
        return app.getDataHelper();
    }

    private Object departments() throws Exception {
        // Returns only the result slot, the department list, dropping the status.
        return await(r -> data().getDepartments((s, o) -> { r[1] = o; r[0] = s; }))[1];
    }

    private Object[] units() throws Exception {
        // Subject 15 is Literature; the callback carries units, teachers and episode-type counts
        // in slots 1 to 3.
        return await(r -> data().getUnits(15, (s, a, b, c) -> { r[1] = a; r[2] = b; r[3] = c; r[0] = s; }));
    }

    private Object topics(int unitId) throws Exception {
        return await(r -> data().getTopics(unitId, (s, o) -> { r[1] = o; r[0] = s; }))[1];
    }

    /** Reads every catalogue call and checks it against the server's data. */
    private void assertCatalogue() throws Exception {
        List<String> names = new ArrayList<>();
        for (DepartmentInfo department : (ArrayList<DepartmentInfo>) departments())
            names.add(department.name);
        assertEquals(Arrays.asList("Math", "Science", "English", "Test Prep", "College Counseling"), names);

        // Department 3 must hold two subjects, with Literature, id 15, first; 15 is the subject
        // units() asks for.
        ArrayList<SubjectInfo> subjects = (ArrayList<SubjectInfo>) await(r -> data().getSubjects(3, (s, o) -> { r[1] = o; r[0] = s; }))[1];
        assertEquals(2, subjects.size());
        assertEquals("Literature", subjects.get(0).name);
        assertEquals(15, subjects.get(0).id);

        Object[] units = units();
        ArrayList<UnitInfo> unitInfos = (ArrayList<UnitInfo>) units[1];
        assertEquals(7, unitInfos.size());
        assertEquals(101, unitInfos.get(0).id);
        assertTrue(unitInfos.get(0).isFree);
        assertEquals(3, ((ArrayList<TeacherInfo>) units[2]).size());
        ArrayList<SubjectEpisodeInfo> types = (ArrayList<SubjectEpisodeInfo>) units[3];
        assertEquals(11, types.get(0).count);
        assertEquals(11, types.get(1).count);

        ArrayList<TopicInfo> topics = (ArrayList<TopicInfo>) topics(101);
        assertEquals(2, topics.size());
        assertEquals(3, topics.get(0).episodeInfos.size());
        assertEquals(1, topics.get(1).episodeInfos.size());
        EpisodeInfo episode = topics.get(0).episodeInfos.get(0);
        assertEquals(1011, episode.topicId);
        assertEquals(0, episode.isLocked);

        ArrayList<AppInfo> apps = (ArrayList<AppInfo>) await(r -> data().getApps("com.torsarel.literature", false, (s, o) -> { r[1] = o; r[0] = s; }))[1];
        assertEquals(5, apps.size());
        assertEquals(1, apps.get(0).tabGroup);
    }

    @Test
    public void catalogueComesFromTheServerOnceThenFromTheDatabase() throws Exception {
        assertCatalogue();
        setServer(server.baseUrl() + "/down");
        assertCatalogue();
        // Topics of unit 102 were never fetched, so with the server down there is nothing to
        // answer from and the status is false.
        assertEquals(false, await(r -> data().getTopics(102, (s, o) -> { r[1] = o; r[0] = s; }))[0]);
    }

    private void fillAndCheckVersion(String lowered, boolean reported, String cleared) throws Exception {
        // Fills every table first, so that a count of zero afterwards can only come from
        // checkVersion clearing it.
        departments();
        units();
        topics(101);
        await(r -> data().getTeacherGroups((s, o) -> { r[1] = o; r[0] = s; }));
        SharedPreferences versions = app.getSharedPreferences("BrightstormVersion", 0);
        // commit writes synchronously, so checkVersion sees these values; the last putInt
        // overrides one key with 0.
        versions.edit().putInt("departmentsVersion", 3).putInt("subjectsVersion", 4).putInt("unitsVersion", 5)
                .putInt("topicsVersion", 6).putInt("episodesVersion", 7).putInt("teacherVersion", 2)
                .putInt(lowered, 0).commit();
        assertEquals(reported, await(r -> data().checkVersion((s, o) -> { r[1] = o; r[0] = s; }))[0]);

        DBHelper db = app.getDbHelper();
        // The subjectTeachers and subjectEpisodes counts are read for subject 15, the subject
        // filled above.
        int[] counts = {db.selectDepartment(0).size(), db.selectSubjectTeachers(15).size(), db.selectSubjectEpisode(15).size(),
                db.selectUnit(0).size(), db.selectTopic(0, false).size(), db.selectEpisode(0).size(), db.selectTeacher(0).size()};
        String[] tables = {"departments", "subjectTeachers", "subjectEpisodes", "units", "topics", "episodes", "teachers"};
        for (int i = 0; i < tables.length; i++)
            assertEquals(lowered + " " + tables[i], cleared.contains(tables[i]), counts[i] == 0);
        // The lowered version must have been replaced with a positive value.
        assertTrue(versions.getInt(lowered, 0) > 0);
    }

    @Test
    public void checkVersionClearsTheTablesItsRulesName() throws Exception {
        fillAndCheckVersion("unitsVersion", false, "subjectEpisodes units topics episodes");
        fillAndCheckVersion("topicsVersion", false, "topics episodes");
        fillAndCheckVersion("teacherVersion", false, "subjectTeachers units teachers");
        // After the teacher tables were cleared, units() fetches again and finds the same three
        // teachers for subject 15.
        assertEquals(3, ((ArrayList<?>) units()[2]).size());
        fillAndCheckVersion("departmentsVersion", true, "departments subjectTeachers subjectEpisodes units topics episodes");
    }

    @Test
    public void schemaUpgradeRunsOnceOnAFreshInstall() {
        SharedPreferences prefs = app.getSharedPreferences(MainApplication.PREF_NAME, 0);
        // The preferences show the upgrade reached db_version 2 and recorded the app version.
        assertEquals(2, prefs.getInt("db_version", 0));
        assertEquals("1.0.7", prefs.getString("app_version", null));
        DBHelper db = app.getDbHelper();
        // Writes that set isLocked and tabGroup must succeed and read the values back.
        assertTrue(db.updateEpisode(new EpisodeInfo(1, "Theme", 1, "key", 1011, 60, 1)));
        assertEquals(1, db.selectEpisode(1).get(0).isLocked);
        assertTrue(db.updateApp(new AppInfo(1, "Algebra", "com.torsarel.algebra", "icon", 1, 0, 4)));
        assertEquals(4, db.selectApp(1).get(0).tabGroup);

        // A second onCreate leaves db_version at 2.
        app.onCreate();
        assertEquals(2, prefs.getInt("db_version", 0));
    }
}
