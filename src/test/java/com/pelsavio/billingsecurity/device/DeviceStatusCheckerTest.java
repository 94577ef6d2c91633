package com.pelsavio.billingsecurity.device;

import android.content.Context;

import com.pelsavio.billingsecurity.launcher.ActionEvent;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusCheckerTest {
    private final List<String> events = new ArrayList<String>();

    @Subscribe
    public void onEvent(ActionEvent event) {
        events.add(event.getAction());
    }

    @Test
    public void deviceCheckStoresItsAnswerAndRunsAgainAfterTheInterval() {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        AppPrefs.setLastSafetynetTime(System.currentTimeMillis() - 11 * 86400000L);
        AppPrefs.setLastSafetynetBasicintegrity(true);
        assertTrue(DeviceStatusChecker.isSafetyNetRequired());

        ShadowBuild.setTags("test-keys");
        EventBus.getDefault().register(this);
        try {
            DeviceStatusChecker.runSafetyNetCheck(context);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(1, events.size());
        assertEquals("action_safetynet_finish", events.get(0));
        assertFalse(DeviceStatusChecker.isDeviceSecure());
        assertFalse(DeviceStatusChecker.isSafetyNetRequired());
    }
}
