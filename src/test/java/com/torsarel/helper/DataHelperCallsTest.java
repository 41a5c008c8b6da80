/*
 * Calls DataHelper's teacher and app methods against the stub server and the app's DBHelper,
 * seeding the local app table directly to decide what the calls find. Failure cases point the
 * server at a /down URL, so what the calls return shows what the database holds.
 */
package com.torsarel.helper;

import com.torsarel.data.AppInfo;
import com.torsarel.data.TeacherInfo;
import com.torsarel.subject.ServerTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

/** DataHelper's teacher and app-cache calls; the catalogue calls are in DataLayerTest. */
public class DataHelperCallsTest extends ServerTestBase {

    private DataHelper data() {
        return app.getDataHelper();
    }

    private static List<Integer> teacherIds(List<?> teachers) {
        List<Integer> ids = new ArrayList<>();
        for (Object t : teachers)
            ids.add(((TeacherInfo) t).id);
        return ids;
    }

    private Object[] teachers() throws Exception {
        return await(r -> data().getTeachers((s, o) -> { r[1] = o; r[0] = s; }));
    }

    @Test
    public void getTeachersReplacesTheTeacherTable() throws Exception {
        DBHelper db = app.getDbHelper();
        // Teacher 99 exists only locally; after a successful getTeachers the table holds exactly
        // the server's ids 1 to 6, so the row is removed, not merged.
        db.updateTeacher(new TeacherInfo(99, "Old Teacher", "Old School", "Left.", "none"));
        Object[] r = teachers();
        List<Integer> all = Arrays.asList(1, 2, 3, 4, 5, 6);
        assertEquals(Arrays.asList(true, all, all), Arrays.asList(r[0], teacherIds((List<?>) r[1]), teacherIds(db.selectTeacher(0))));
        // A failed fetch reports false with a null list and leaves the stored teachers untouched.
        setServer(server.baseUrl() + "/down");
        r = teachers();
        assertEquals(Arrays.asList(false, null, all), Arrays.asList(r[0], r[1], teacherIds(db.selectTeacher(0))));
    }

    /** Caches apps 1..n, the first installed, the others not. */
    private void cacheApps(int n) {
        for (int id = 1; id <= n; id++)
            app.getDbHelper().updateApp(new AppInfo(id, "App " + id, "com.torsarel.app" + id, "icon", 1, id == 1 ? 1 : 0, 1));
    }

    @Test
    public void getAppsDbAnswersFromTheCachedAppsOnly() {
        // With the server down and nothing cached, getAppsDb never calls back.
        setServer(server.baseUrl() + "/down");
        final List<Object> answers = new ArrayList<>();
        data().getAppsDb("com.torsarel.literature", (s, o) -> answers.add(o));
        assertEquals(0, answers.size());
        cacheApps(3);
        // Once three apps are cached, the single answer lists them in id order.
        data().getAppsDb("com.torsarel.literature", (s, o) -> answers.add(o));
        List<String> names = new ArrayList<>();
        for (Object a : (List<?>) answers.get(0))
            names.add(((AppInfo) a).name);
        assertEquals(Arrays.asList("App 1", "App 2", "App 3"), names);
    }

    @Test
    public void getPromoteAppPicksAnyNotInstalledCachedApp() {
        final TreeSet<Integer> picked = new TreeSet<>();
        cacheApps(1);
        // With only app 1 cached, and it installed, there is nothing to promote and no callback.
        data().getPromoteApp((s, o) -> picked.add(((AppInfo) o).id));
        assertEquals(0, picked.size());
        cacheApps(3);
        // Forty calls must between them return both 2 and 3 and never the installed app 1.
        for (int i = 0; i < 40; i++)
            data().getPromoteApp((s, o) -> picked.add(((AppInfo) o).id));
        assertEquals(new TreeSet<>(Arrays.asList(2, 3)), picked);
    }

    @Test
    public void hasSuggestAppTellsWhetherAnyAppIsCached() {
        final List<Object> answers = new ArrayList<>();
        // Both calls answer: false on an empty table and true once one app is cached.
        data().hasSuggestApp((s, o) -> answers.add(o));
        cacheApps(1);
        data().hasSuggestApp((s, o) -> answers.add(o));
        assertEquals(Arrays.asList(false, true), answers);
    }
}
