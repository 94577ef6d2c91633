package com.pelsavio.tmmssuite.uninstallprotection;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.uicomponent.Dialog2;

/**
 * Asks the user to confirm turning uninstall protection on; finishes with RESULT_OK when
 * confirmed and RESULT_CANCELED otherwise.
 */
public class EnableAlertDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        Dialog2 dialog = new Dialog2.AlertDialogBuilder(this)
                .setTitle(R.string.up_enable_title)
                .setMessage(R.string.up_enable_message)
                .setPositiveButton(R.string.up_enable_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        setResult(RESULT_OK);
                    }
                })
                .setNegativeButton(R.string.up_enable_cancel, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}
