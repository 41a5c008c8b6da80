/*
 * Robolectric tests of MainApplication: one checks which remote version strings trigger an update
 * against the installed 1.0.7, and one checks that the package name picks the subject that
 * onCreate publishes.
 */
package com.torsarel.subject;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void onlyANewerMajorOrMinorVersionNeedsAnUpdate() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertEquals("1.0.7", app.getAppVersion());
        String[] remote = {"1.1.0", "2.0", "1.0.8", "1.0.7", "1.0.6", "0.9.9"};
        // Paired by index with remote; 1.0.8 is newer only in its third part, so it still expects
        // false.
        boolean[] needs = {true, true, false, false, false, false};
        for (int i = 0; i < remote.length; i++)
            assertEquals(remote[i], needs[i], app.isNeedUpdate(remote[i]));
    }

    @Test
    public void theBiologyBuildShowsBiology() {
        MainApplication biology = new MainApplication();
        // Swaps ContextWrapper's base context so that getPackageName returns the biology package;
        // this must happen before onCreate runs.
        ReflectionHelpers.setField(biology, "mBase", new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.torsarel.biology";
            }
        });
        biology.onCreate();
        // subjectInfo is static, so onCreate's result is read from the class.
        assertEquals("Biology", MainApplication.subjectInfo.name);
    }
}
