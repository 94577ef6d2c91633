/*
 * Edits the stored lock message: onCreate initializes AppPrefs, shows the layout and fills the
 * text field from AppPrefs.getMessage. Save stores non-empty text or else shows a toast and keeps
 * the old message; Save and Cancel both finish the activity.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

public class EditLockMessage extends TrackedActivity {
    EditText messageEdit;
    Button saveButton;

    Button cancelButton;
    int pendingCode = -1;

    private void initViews(){
        messageEdit = (EditText) findViewById(R.id.tv_msg);
        saveButton = (Button) findViewById(R.id.btn_save);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        messageEdit.setText(AppPrefs.getMessage());
        saveButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String msg = messageEdit.getText().toString();
                // Empty input is not saved, but the screen still closes.
                if (msg.length() != 0) {
                    AppPrefs.setMessage(msg);
                } else {
                    showToast(R.string.sms_null_notice);
                }
                finish();

            }
        });

        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showToast(int msgId) {
        Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_LONG).show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_autoreply_sms);
        // Initialized before initViews reads the stored message.
        AppPrefs.init(getApplicationContext());

        getSupportActionBar().setTitle(R.string.antitheft_edit_msg);

        initViews();

    }
    @Override
    protected void onStart() {
        super.onStart();
    }
}
