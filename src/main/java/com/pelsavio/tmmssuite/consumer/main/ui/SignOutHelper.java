package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;

/**
 * Signs the account out of this device: the account, its password hash and the single-sign-on
 * token are forgotten. The licence of the device stays.
 */
public class SignOutHelper {

    public static void signOut(Context context, boolean showSignIn) {
        Logger.info("SignOutHelper", "signOut");
        NetworkJobManager jobManager = NetworkJobManager.getInstance(context);
        jobManager.setAccount("");
        jobManager.setAccountID("");
        jobManager.setHashedPassword("");
        jobManager.setFinishRegister(false);
        AppPrefs.setSignIn(false);
        AppPrefs.setAccount("");
        AppPrefs.setEncryptedPassword("");
        SsoTokenStore.saveToken(context, "");

        if (showSignIn) {
            Intent intent = new Intent(context, Login.class);
            intent.putExtra("from_page", 105);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }
}
