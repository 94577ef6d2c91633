package com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.uicomponent.Dialog2;

/**
 * Picks after how many incorrect unlock attempts Secret Snap takes a photo (1 to 5).
 */
public class IncorrectAttemptDialog extends BaseActivity {
    private static final String[] COUNTS = {"1", "2", "3", "4", "5"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String current = AppPrefs.getSnoopCameraIncorrectAttempts();
        String[] items = new String[COUNTS.length];
        int checked = -1;
        for (int i = 0; i < COUNTS.length; i++) {
            items[i] = String.format(getString(R.string.snoop_camera_attempts), COUNTS[i]);
            if (COUNTS[i].equals(current)) {
                checked = i;
            }
        }
        Dialog2 dialog = new Dialog2.AlertDialogBuilder(this)
                .setTitle(R.string.snoop_camera_title)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrefs.setSnoopCameraIncorrectAttempts(COUNTS[which]);
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
