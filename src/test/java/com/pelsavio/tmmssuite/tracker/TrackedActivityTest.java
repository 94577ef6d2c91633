package com.pelsavio.tmmssuite.tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Every TrackedActivity reports its screen on resume, as BaseActivity does. */
@RunWith(RobolectricTestRunner.class)
public class TrackedActivityTest {
    public static class RateDialogActivity extends TrackedActivity {
    }

    @Test
    public void resumeReportsScreen() throws Exception {
        Robolectric.buildActivity(RateDialogActivity.class).setup();
        assertEquals("/MainUi/Rate", BaseActivityTest.currentScreen());
    }
}
