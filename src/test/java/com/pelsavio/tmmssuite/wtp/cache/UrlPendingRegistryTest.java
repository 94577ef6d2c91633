package com.pelsavio.tmmssuite.wtp.cache;

import android.content.Context;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A trusted Wi-Fi is known by its BSSID again after the registry is reloaded from the database. */
@RunWith(RobolectricTestRunner.class)
public class UrlPendingRegistryTest {
    @Test
    public void trustedBssidSurvivesAReload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, context);
        Thread add = new Thread(() -> WtpProvider.getRepository(context).addTrustedWifi("02:00:00:00:00:aa", "HomeNet"));
        add.start();
        add.join();
        UrlPendingRegistry.clear();
        assertFalse(UrlPendingRegistry.contains("02:00:00:00:00:aa"));

        UrlPendingRegistry.loadFromDatabase(context);
        CountDownLatch done = new CountDownLatch(1);
        WtpProvider.getExecutor().execute(done::countDown);
        done.await();
        assertTrue(UrlPendingRegistry.contains("02:00:00:00:00:aa"));
        assertFalse(UrlPendingRegistry.contains("HomeNet"));
    }
}
