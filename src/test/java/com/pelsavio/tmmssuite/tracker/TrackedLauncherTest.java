package com.pelsavio.tmmssuite.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.pelsavio.standin.StandInServer;

import com.pelsavio.optimizer.ui.OptimizerMainEntry;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.pmac.PmacMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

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
    public void pmacNotificationOpensItsUrlAndSendsTheClick() throws Exception {
        AccountTestSupport.reset(true);
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).setupAccountCompeted(true);
        final String click = StandInServer.get().baseUrl() + "/pmac/click?id=7";
        Intent open = notified("{\"NOTIFICATION_ACTION\":\"GOTOURL\",\"URL\":\"https://offer.example/a?b=1\","
                + "\"FEEDBACK_URL_CLICK\":\"" + click + "\"}");
        Intent next = launch(open);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://offer.example/a?b=1", next.getDataString());
        AccountTestSupport.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StandInServer.get().received("/pmac/click").isEmpty();
            }
        });
    }

    /** A PMAC message as the job engine answers it; returns what its notification opens. */
    private static Intent notified(String json) {
        Application app = RuntimeEnvironment.getApplication();
        JobResult<String> result = new JobResult<>();
        result.result = Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
        Intent intent = new Intent("com.pelsavio.tmmssuite.GetPopupByDeviceRequest.succ").addCategory(app.getPackageName());
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent.putExtra("job_result", result));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(nm).getNotification(PmacMessage.NOTIFICATION_ID).contentIntent).getSavedIntent();
    }

    @Test
    public void launchWithoutExtrasOpensNothing() {
        assertNull(launch(new Intent(RuntimeEnvironment.getApplication(), TrackedLauncher.class)));
    }
}
