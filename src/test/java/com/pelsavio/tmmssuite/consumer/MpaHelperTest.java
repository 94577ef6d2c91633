package com.pelsavio.tmmssuite.consumer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelsavio.mpa.MpaClient;
import com.pelsavio.mpa.datacollect.CollectorPrefs;
import com.pelsavio.mpa.datacollect.DataCollector;
import com.pelsavio.mpa.feedback.DefaultFeedbackManager;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MpaHelperTest {
    private Context context;

    /** The MPA singletons keep the first test's context; each test starts from none. */
    static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{MpaClient.class, DataCollector.class, DefaultFeedbackManager.class,
                com.pelsavio.mpa.db.DatabaseHelper.class, com.pelsavio.mpa.RecordIndex.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        context = RuntimeEnvironment.getApplication();
        AppPrefs.init(context);
        AppPrefs.setMpaNormal(true);
        MpaHelper.enabled = true;
    }

    @Test
    public void collectionStaysOffWithoutOptIn() {
        AppPrefs.setHelpImproveTmms(false);
        MpaHelper.startMpa(context);
        assertFalse(AppPrefs.getMpaStarted());
        assertFalse(new CollectorPrefs(context).isStarted());
    }

    @Test
    public void optInStartsCollectionAndOptOutStopsIt() {
        AppPrefs.setHelpImproveTmms(true);
        MpaHelper.startMpa(context);
        assertTrue(AppPrefs.getMpaStarted());
        assertTrue(new CollectorPrefs(context).isStarted());

        AppPrefs.setHelpImproveTmms(false);
        MpaHelper.stopMpa(context);
        assertFalse(new CollectorPrefs(context).isStarted());
    }
}
