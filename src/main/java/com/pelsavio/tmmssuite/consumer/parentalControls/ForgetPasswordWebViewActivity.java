/*
 * Loads the forgot-password web page for the current account, falling back to a prefilled email
 * when the stored account is empty or has no "@"; if the network job manager is unavailable, it
 * logs an error and leaves the page unloaded.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.CommonWebView;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceUtil;

public class ForgetPasswordWebViewActivity extends CommonWebView {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getResources().getString(R.string.app_lock_forget_password_title));

        disableSelfProtectionTemp();

        // URI generation
        NetworkJobManager manager = NetworkJobManager.getInstance(this);
        if (manager == null) {
            Logger.error("error: fail to get the instance of the network");
            return;
        }
        String account = manager.getAccount();
        if (TextUtils.isEmpty(account) || !account.contains("@")) {
            account = manager.prefillEmail();
        }
        userAgent = buildUserAgent(this);
        url = ServiceUtil.getForgetPwdUrl(this, account);
        // The menu helper is told the same URL that is loaded, so both refer to one page.
        mMenuComOperation.setBrowserUrl(url, false);
        loadPage(url, userAgent);
    }
}
