/*
 * Shows the About screen: the product version, a summary line chosen from ProviderConfig flags,
 * and links to the EULA, privacy and data-notice pages through ACTION_VIEW intents, plus an in-app
 * third-party license screen. Tapping the logo feeds a counter in showPasswordDialog, and every
 * tenth tap opens a password dialog. The entry is checked by checkPassword, and a match opens
 * VersionActivity. clickCount is the only state kept between taps. The ButterKnife fields are
 * filled by bind in onCreate before any listener uses them.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.encrypt.CipherUtil;
import com.pelsavio.tmmssuite.app.version.AppVersion;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LegalUrls;
import com.pelsavio.uicomponent.Dialog2;

public class AboutPageActivity extends TrackedActivity {

    /**
     * Counts logo taps since the last dialog; showPasswordDialog sets it back to zero each time it
     * reaches ten.
     */
    private int clickCount = 0;

    @BindView(R.id.tv_open_data_notice)
    TextView tvOpenDataNotice;
    @BindView(R.id.ico_tm_logo)
    ImageView imgLogo;
    private TextView tvProductVersion;
    private TextView tvOpenSsl;

    private void showPasswordDialog() {
        // Taps 1 through 9 only increment and return. The tenth sets the count back to 0 and goes
        // on to build the dialog, so the next dialog needs another ten taps.
        clickCount ++;
        if(clickCount < 10) {
            return;
        }
        clickCount = 0;

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_pwd, null);
        final EditText editText = view.findViewById(R.id.edit_password);
        // Auto-dismiss is turned off, so closing is left to the listeners. Cancel dismisses
        // directly, while OK goes through checkPassword, which dismisses only on a match and
        // otherwise keeps the dialog open for another try.
        final Dialog dialog = new Dialog2.AlertDialogBuilder(this).setTitle(
                R.string.confirm).setView(view).setAutoDismiss(false).setNegativeButton(
                R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(
                        R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkPassword(dialog, editText);
                            }
                        }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Logger.debug("onShow");
                try {
                    // Focus is requested first, then the soft keyboard is asked for 500 ms later
                    // on the field's message queue. Any exception here is printed and the dialog
                    // still shows.
                    editText.requestFocus();
                    final InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        editText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialogInterface, int keyCode,
                    KeyEvent event) {
                // Enter submits the same way as OK and is consumed; every other key returns false
                // so the dialog handles it normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    checkPassword(dialogInterface, editText);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Outside touches no longer close the dialog, so a stray tap does not discard the typed
        // entry.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Encrypts the typed text with CipherUtil and compares the result with a fixed expected
     * string. Equal strings dismiss the dialog and start VersionActivity; otherwise the field is
     * cleared and refocused for another attempt. Any exception is printed and leaves the dialog as
     * it is.
     */
    private void checkPassword(DialogInterface dialog, EditText pw) {
        try {
            String inputKey = pw.getText().toString();
            String encryptedInput = CipherUtil.encrypt("<ENCRYPTION_KEY>", inputKey, true);
            String correctKey = "D83D78AD62C7E6CF7D9A1AB2FA6E0D33";
            if (encryptedInput.equals(correctKey)) {
                dialog.dismiss();
                Intent intent = new Intent(AboutPageActivity.this, VersionActivity.class);
                startActivity(intent);
            } else {
                pw.setText("");
                pw.requestFocus();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_page);
        // Must follow setContentView so the annotated views exist to be bound. tvOpenDataNotice
        // and imgLogo are used below and stay null without this call.
        ButterKnife.bind(this);
        getSupportActionBar().setTitle(R.string.preference_about_title);
        tvProductVersion = findViewById(R.id.tv_product_version);
        // The label is the localized prefix string followed directly by
        // AppVersion.getVersionName(), with no separator added here.
        tvProductVersion.setText(getString(R.string.product_version)+ AppVersion.getVersionName());
        TextView tvOpenEula = findViewById(R.id.tv_open_eula);
        TextView tvOpenPrivacy = findViewById(R.id.tv_open_privacy);

        tvOpenEula.setMovementMethod(LinkMovementMethod.getInstance());
        tvOpenPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvOpenDataNotice.setMovementMethod(LinkMovementMethod.getInstance());

        tvOpenEula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(LegalUrls.getEulaUrl(AboutPageActivity.this)));
                startActivity(intent);
            }
        });
        tvOpenPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(LegalUrls.getPrivacyUrl(AboutPageActivity.this)));
                startActivity(intent);
            }
        });
        tvOpenSsl = findViewById(R.id.tv_open_ssl);
        tvOpenSsl.setMovementMethod(LinkMovementMethod.getInstance());
        tvOpenSsl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutPageActivity.this, ThirdPartyLicenseActivity.class);
                // Adds the app's own package name as a category on the explicit intent to
                // ThirdPartyLicenseActivity.
                intent.addCategory(getPackageName());
                startActivity(intent);
            }
        });

        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showPasswordDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The summary is chosen on every resume rather than once in onCreate, so it follows the
        // current ProviderConfig flags.
        TextView version = findViewById(R.id.tv_product_name);
        int summary = R.string.summary_version;
        // Later checks override earlier ones. With both flags set, the cessp_jp summary wins over
        // the beta one; with neither set, summary_version stays.
        if (ProviderConfig.isFeatureIDisabled()) {
            summary = R.string.summary_version_beta;
        }
        if (ProviderConfig.isEnabledAndCessp()) {
            summary = R.string.summary_version_cessp_jp;
        }
        version.setText(summary);
    }

    @OnClick(R.id.tv_open_data_notice)
    public void onViewClicked() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(LegalUrls.getGdprDataUrl(this)));
        startActivity(i);
    }
}
