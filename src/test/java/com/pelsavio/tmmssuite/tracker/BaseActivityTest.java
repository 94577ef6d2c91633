package com.pelsavio.tmmssuite.tracker;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** A resumed activity is reported to analytics as a screen, under its mapped path. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    public static class HelpActivity extends BaseActivity {
    }

    static String currentScreen() throws Exception {
        Field f = FirebaseAnalytics.class.getDeclaredField("currentScreen");
        f.setAccessible(true);
        return (String) f.get(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void resumeReportsScreen() throws Exception {
        Robolectric.buildActivity(HelpActivity.class).setup();
        assertEquals("/MainUi/Help", currentScreen());
    }
}
