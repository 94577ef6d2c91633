package com.pelsavio.tmmssuite.broadcast;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.pelsavio.tmmssuite.consumer.antitheft.receiver.AndroidUserSwitchReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receivers the manifest marks for runtime registration get registered, and unregistered again. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastRegistryTest {
    @Test
    public void registersMarkedManifestReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        final List<BroadcastReceiver> got = new ArrayList<BroadcastReceiver>();
        BroadcastRegistry.register(app, new BroadcastRegistry.Callback() {
            @Override
            public void onSuccess(List<BroadcastReceiver> receivers) {
                got.addAll(receivers);
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }
        }, null);

        assertEquals(1, got.size());
        assertTrue(got.get(0) instanceof AndroidUserSwitchReceiver);
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_USER_BACKGROUND)));

        BroadcastRegistry.unregister(app, got);
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_USER_BACKGROUND)).size());
    }
}
