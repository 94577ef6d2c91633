/*
 * Stands between an uninstall attempt and device-admin removal by requiring a password check. On
 * creation it finishes at once if admin is inactive, and removes admin and finishes if the feature
 * preference is off. Otherwise it opens PasswordCheckActivity. Result 100 removes admin, 101 asks
 * again, and any other result just finishes. A static reference lets finishIfRunning close the
 * live instance from elsewhere.
 */
package com.pelsavio.tmmssuite.uninstallprotection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.password.ui.PasswordCheckActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

public class UninstallCheckWrapper extends Activity{

    private final int startMode = 1;

    /**
     * Set only after a password check has been launched, and cleared in onDestroy. finishIfRunning
     * therefore does nothing when no check is pending.
     */
    private static UninstallCheckWrapper currentInstance = null;

    public static void finishIfRunning() {
        if (null != currentInstance) {
            currentInstance.finish();
        }
    }

    private boolean isFeatureEnabled() {
        return AppPrefs.getUpFeatureEnabled();
    }

    private void launchPasswordCheck() {
        Intent intent = new Intent(UninstallCheckWrapper.this, PasswordCheckActivity.class);
        Bundle args   = new Bundle();
        args.putInt("uninstall", 2);
        intent.putExtras(args);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, startMode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("onActivityResult", "check resultCode" + String.valueOf(resultCode));
        // Result 101 returns before finish, so this activity stays alive to receive the repeated
        // check's result.
        switch (resultCode) {
            case 100:
                DeviceAdminUtil.removeAdmin(this);
                break;
            case 101:
                launchPasswordCheck();
                return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ViewUtil.setupWindow(this);

        if (!DeviceAdminUtil.isAdminActive(this)) {
            finish();
            return;
        }

        if (!isFeatureEnabled()) {
            DeviceAdminUtil.removeAdmin(this);
            finish();
            return;
        }

        launchPasswordCheck();

        currentInstance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentInstance = null;
    }
}
