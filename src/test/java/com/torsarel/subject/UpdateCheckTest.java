package com.torsarel.subject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void onlyANewerMajorOrMinorVersionNeedsAnUpdate() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertEquals("1.0.7", app.getAppVersion());
        String[] remote = {"1.1.0", "2.0", "1.0.8", "1.0.7", "1.0.6", "0.9.9"};
        boolean[] needs = {true, true, false, false, false, false};
        for (int i = 0; i < remote.length; i++)
            assertEquals(remote[i], needs[i], app.isNeedUpdate(remote[i]));
    }
}
