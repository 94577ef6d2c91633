/*
 * Shows the permission detail screen and trims it to the device. The security-scan row is hidden
 * below Android 4.4, and the PC title row is hidden when ViewUtil.shouldHidePcSection says so. The
 * lost device protection icon is swapped for an attention icon while that protection is off. All
 * of these choices are made once in onCreate and are not refreshed later.
 */
package com.pelsavio.tmmssuite.consumer.scanner.healthcheck.permission;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class AllowPermissionDetailActivity extends TrackedActivity {

    private RelativeLayout securityScanLayout;
    private RelativeLayout pcTitleLayout;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.device_scan_permission_detail);
        getSupportActionBar().setTitle(R.string.permissions_dialog_title_grant);
        // Both lookups must follow setContentView, because findViewById searches the layout
        // inflated there.
        securityScanLayout = (RelativeLayout) this.findViewById(R.id.rl_security_scan);
        pcTitleLayout = (RelativeLayout) this.findViewById(R.id.rl_pc_title);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            securityScanLayout.setVisibility(View.GONE);
        }
        if (ViewUtil.shouldHidePcSection(this)) {
            pcTitleLayout.setVisibility(View.GONE);
        }
        if (!AntitheftHelper.isLostDeviceProtectionEnabled()) {
            ImageView ldp_icon = (ImageView) this.findViewById(R.id.img_ldp_icon);
            ldp_icon.setImageResource(R.drawable.icon_feature_permissions_attension);
        }
    }

}
