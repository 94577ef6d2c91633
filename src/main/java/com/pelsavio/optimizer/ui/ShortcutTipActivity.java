/*
 * Shows a title-less window with two buttons. OK passes the confirmation to
 * ViewUtil.onShortcutConfirmed and then closes the window, while Not now just closes it.
 */
package com.pelsavio.optimizer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class ShortcutTipActivity extends BaseActivity {

    public static void launch(Context aContext) {
        Intent intent = new Intent(aContext, ShortcutTipActivity.class);
        // Sets no NEW_TASK flag, so the launching context should be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        aContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.optimizer_shortcut_added);
        ViewUtil.setupWindow(this);

        View notNow = findViewById(R.id.btn_not_now);
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View ok = findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtil.onShortcutConfirmed(ShortcutTipActivity.this);
                finish();
            }
        });
    }
}
