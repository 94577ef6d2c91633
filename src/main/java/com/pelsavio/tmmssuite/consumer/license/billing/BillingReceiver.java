package com.pelsavio.tmmssuite.consumer.license.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.consumer.createaccount.ui.AccountHelper;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

/**
 * A purchase kept for lack of an account asks for account setup; a purchase the licence server
 * has taken is consumed at the store.
 */
public class BillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.info("BillingReceiver", "receive " + action);
        if ("com.pelsavio.tmmssuite.IAPUnCompleted".equals(action)) {
            PreferenceHelper.getInstance(context).setupAccountCompeted(false);
            AccountHelper.showIapPrompt(context);
        } else if ("com.pelsavio.tmmssuite.SetLicenseRequest.succ".equals(action)) {
            JobResult result = JobResult.getJobResult(intent.getExtras());
            if (result != null && result.result instanceof NetworkJobManager.LicenseInformation) {
                BillingAgent.consumePurchaseByOrderId(((NetworkJobManager.LicenseInformation) result.result).iapOrderID);
            }
        }
    }
}
