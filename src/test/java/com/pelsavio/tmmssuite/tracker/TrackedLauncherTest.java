package com.pelsavio.tmmssuite.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelsavio.optimizer.ui.OptimizerMainEntry;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification trampoline: each Trigger code opens the screen it names. */
@RunWith(RobolectricTestRunner.class)
public class TrackedLauncherTest {

    private static Intent launch(Intent intent) {
        TrackedLauncher launcher = Robolectric.buildActivity(TrackedLauncher.class, intent).create().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static Intent trigger(int code) {
        return new Intent(RuntimeEnvironment.getApplication(), TrackedLauncher.class).putExtra("Trigger", code);
    }

    @Test
    public void lowBatteryNotificationOpensTheOptimizer() {
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).setupAccountCompeted(true);
        Intent next = launch(trigger(10));
        assertEquals(OptimizerMainEntry.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("OptimizerTriggerFrom", 0));
        assertEquals(10, next.getIntExtra("Trigger", 0));
    }

    @Test
    public void withoutAccountSetupOnlyTheMainScreenOpens() {
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).setupAccountCompeted(false);
        assertEquals(TmmsSuiteComMainEntry.class.getName(), launch(trigger(10)).getComponent().getClassName());
        Intent main = launch(trigger(1).putExtra("from_page", 3));
        assertEquals(TmmsSuiteComMainEntry.class.getName(), main.getComponent().getClassName());
        assertEquals(3, main.getIntExtra("from_page", 0));
    }

    @Test
    public void launchWithoutExtrasOpensNothing() {
        assertNull(launch(new Intent(RuntimeEnvironment.getApplication(), TrackedLauncher.class)));
    }
}
