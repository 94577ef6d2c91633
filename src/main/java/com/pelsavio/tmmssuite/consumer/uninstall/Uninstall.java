/*
 * Starts the system uninstall screen for this package, first routing through PasswordCheckActivity
 * when device admin is active and the UP feature is enabled. In both paths device admin is removed
 * before the uninstall request, and the activity finishes either way.
 */
package com.pelsavio.tmmssuite.consumer.uninstall;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.password.ui.PasswordCheckActivity;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;

/**
 * <p>
 * Activity used by the user to uninstall the app, asking for the password first when required
 * </p>
 *
 */
public class Uninstall extends BaseActivity {
    
    private static int REQUEST_PASSWORD = 1;

    private void sendUninstallIntent() {
        Uri packageURI = Uri.parse("package:" + getPackageName()); //$NON-NLS-1$
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("onActivityResult", "check resultCode" + String.valueOf(resultCode));
        // The request code is not checked; only a result code of 100 leads to uninstall, and any
        // other result just finishes the activity.
        if (resultCode == 100) {
            DeviceAdminUtil.removeAdmin(this);
            sendUninstallIntent();
        }
        finish();
    }

	@Override
    public void onCreate(Bundle icicle) {
        // Window features must be requested before content is added, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        ViewUtil.setupActivity(this);
        if (DeviceAdminUtil.isAdminActive(this) && AppPrefs.getUpFeatureEnabled()) {
            Intent intent = new Intent(Uninstall.this, PasswordCheckActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("uninstall", 1);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_PASSWORD);
        } else {
            DeviceAdminUtil.removeAdmin(this);
            sendUninstallIntent();
            finish();
        }
    }
}
