package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTiPopupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SignInTiPopupActivity signInWith(String bizType) throws Exception {
        AccountTestSupport.reset(true);
        Intent start = new Intent(app, SignInTiPopupActivity.class).putExtra("account", "user@example.com").putExtra("from_page", 4);
        SignInTiPopupActivity popup = Robolectric.buildActivity(SignInTiPopupActivity.class, start).setup().get();
        // the licence the server answered: a trial that has ended
        NetworkJobManager.LicenseInformation licence = new NetworkJobManager.LicenseInformation("", bizType,
                String.valueOf(System.currentTimeMillis() / 1000 - 86400), "0");
        JobResult<NetworkJobManager.LicenseInformation> result = new JobResult<NetworkJobManager.LicenseInformation>();
        result.result = licence;
        NetworkCommunicationService.sendBroadCastJobResult(result, "com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ", app);
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    @Test
    public void signedInAccountIsStoredAndThePopupAnswersItsCaller() throws Exception {
        SignInTiPopupActivity popup = signInWith("T");
        assertTrue(popup.isFinishing());
        assertEquals(100, shadowOf(popup).getResultCode());
        assertEquals("user@example.com", AppPrefs.getAccount2());
    }
}
