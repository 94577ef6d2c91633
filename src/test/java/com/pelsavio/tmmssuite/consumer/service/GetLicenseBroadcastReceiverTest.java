package com.pelsavio.tmmssuite.consumer.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence job's error broadcast, as the application registers its receiver. */
@RunWith(RobolectricTestRunner.class)
public class GetLicenseBroadcastReceiverTest {

    private static void licenceError(Application app, int code) {
        JobResult<Integer> result = new JobResult<Integer>();
        result.result = code;
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.pelsavio.tmmssuite.GetLicenseRequest.erro")
                .addCategory(app.getPackageName()).putExtra("job_result", result));
    }

    @Test
    public void endOfServiceErrorIsKeptOtherErrorsAreOnlyLogged() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.getInstance(app).setEOS(false);
        licenceError(app, 95000001);
        assertFalse(PreferenceHelper.getInstance(app).isEOS());
        licenceError(app, 95000518);
        assertTrue(PreferenceHelper.getInstance(app).isEOS());
    }
}
