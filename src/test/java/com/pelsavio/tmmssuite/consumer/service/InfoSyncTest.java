package com.pelsavio.tmmssuite.consumer.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Another edition of the app signed in to the same account sends its password hash and super key. */
@RunWith(RobolectricTestRunner.class)
public class InfoSyncTest {
    @Test
    public void aSiblingsSyncForTheSameAccountIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountTestSupport.reset(true);
        final PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        prefs.setHashedAccount("account-hash");

        app.sendBroadcast(new Intent("com.pelsavio.tmms.syncInfo").putExtra("sync_info",
                new InfoSyncPayload("account-hash", "com.pelsavio.other", "password-hash", "KEY123")));
        AccountTestSupport.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "password-hash".equals(prefs.hashedPassword());
            }
        });
        assertEquals("KEY123", prefs.superKey());
    }
}
