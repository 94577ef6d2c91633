package com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.ui;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

/**
 * Edits the e-mail address Secret Snap photos go to. Only a valid address is saved.
 */
public class EditEmailAddressActivity extends TrackedActivity {
    private EditText emailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_autoreply_sms);
        getSupportActionBar().setTitle(R.string.edit_email);
        emailEdit = (EditText) findViewById(R.id.tv_msg);
        emailEdit.setText(AppPrefs.getSnoopCameraEmailAddress(this));
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = emailEdit.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    Toast.makeText(EditEmailAddressActivity.this, R.string.email_style_wrong, Toast.LENGTH_LONG).show();
                    return;
                }
                AppPrefs.setSnoopCameraEmailAddress(address);
                finish();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
