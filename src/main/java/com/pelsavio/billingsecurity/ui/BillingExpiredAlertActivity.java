/*
 * Shows a two-button dialog: cancel just closes it, and buy opens one of three screens and then
 * closes it. The buy destination is chosen in order: the provider-config check first, then
 * free-trial status, then ExtendProtection as the fallback.
 */
package com.pelsavio.billingsecurity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class BillingExpiredAlertActivity extends BaseActivity {
    Button btnCancel;
    Button btnBuy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, while window features can still
        // change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billingsecurity_expired_dialog);
        ViewUtil.initActivity(this);

        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnBuy = (Button) findViewById(R.id.btn_buy);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;
                // Order matters: when isCESSP() holds, InputAKActivity opens even during a free
                // trial.
                if (ProviderConfig.isCESSP()) {
                    intent = new Intent(BillingExpiredAlertActivity.this, InputAKActivity.class);
                } else if (RemoteConfigManager.isInFreeTrial(BillingExpiredAlertActivity.this)) {
                    intent = new Intent(BillingExpiredAlertActivity.this, PremiumFeaturesPurchaseActivity.class);
                } else {
                    intent = new Intent(BillingExpiredAlertActivity.this, ExtendProtection.class);
                }
                startActivity(intent);
                finish();
            }
        });
    }
}
