package com.pelsavio.optimizer.config;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.alert.Snapshot;
import com.pelsavio.optimizer.estimate.AppDetail;
import com.pelsavio.optimizer.estimate.Connectivity;
import com.pelsavio.optimizer.estimate.Feature;
import com.pelsavio.optimizer.ui.JAFScheduleWifiReminderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptimizerConfigTest {

    /** Records what the config asks of "Just a phone". */
    static class Host implements OptimizerConfig.SourceHost {
        final List<String> calls = new ArrayList<String>();
        AutoActivateSettings settings;
        boolean enabled;

        public void setFeatureEnabled(Feature feature, boolean on) {
        }

        public boolean isFeatureEnabled(Feature feature) {
            return false;
        }

        public void setAutoActivateSettings(AutoActivateSettings s) {
            settings = s;
        }

        public AutoActivateSettings getState() {
            return settings;
        }

        public Snapshot activate() {
            calls.add("on");
            enabled = true;
            return new Snapshot();
        }

        public AppDetail deactivate() {
            calls.add("off");
            enabled = false;
            return new AppDetail(new Connectivity());
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    @Test
    public void scheduleAcrossMidnightTurnsTheModeOnAndOffAndRemindsOfWifi() {
        Context context = OptimizerTestSupport.startApp();
        // The reminder setting is held by a singleton that outlives earlier tests.
        WifiSettings.getInstance().setWifiReminder(true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AutoActivateSettings settings = new AutoActivateSettings(context);
        settings.setScheduleEnabled(true);
        settings.setScheduleStart(new TimeOfDay(23, 0));
        settings.setScheduleEnd(new TimeOfDay(7, 30));
        OptimizerConfig config = new OptimizerConfig(context);
        Host host = new Host();
        config.setHost(host);
        config.saveAutoActivateSettings(settings);

        config.checkSchedule(22 * 60 + 59);
        config.checkSchedule(23 * 60);
        config.checkSchedule(3 * 60);
        config.checkSchedule(7 * 60 + 30);
        config.checkSchedule(12 * 60);
        assertEquals("[on, off]", host.calls.toString());
        Intent reminder = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(JAFScheduleWifiReminderActivity.class.getName(), reminder.getComponent().getClassName());

        host.activate();
        config.checkSchedule(12 * 60);
        assertEquals("a mode turned on by hand stays on", "[on, off, on]", host.calls.toString());
    }
}
