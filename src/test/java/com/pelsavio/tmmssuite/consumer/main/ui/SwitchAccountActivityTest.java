package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Switching to the account an activation key belongs to, and transferring a licence, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void confirm(final SwitchAccountActivity screen, String password) {
        ((EditText) screen.findViewById(R.id.linked_password)).setText(password);
        screen.findViewById(R.id.sign_in).performClick();
        ((AlertDialog) shadowOf(screen).getDialogById(1101)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void switchSignsInAsTheKeysAccountOnlyWithItsPassword() throws Exception {
        final NetworkJobManager jobs = AccountTestSupport.reset(true);
        AccountTestSupport.createAccount(jobs, "kim.switch@example.com", "Secret-kim1");
        // as InputAKActivity opens it for a key of another account
        Intent open = new Intent(app, SwitchAccountActivity.class).putExtra("linked_account", "kim.switch@example.com")
                .putExtra("input_ak", "NOT-A-KEY").putExtra("ActivateCodeType", "AK").putExtra("isOverSeat", false);
        final SwitchAccountActivity screen = Robolectric.buildActivity(SwitchAccountActivity.class, open).setup().get();
        assertEquals("ki***@example.com", ((TextView) screen.findViewById(R.id.linked_account)).getText().toString());

        confirm(screen, "Secret-kim2");
        final TextView hint = screen.findViewById(R.id.tv_pwd_error_hint);
        AccountTestSupport.pumpUntil(() -> hint.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.incorrect), hint.getText().toString());

        confirm(screen, "Secret-kim1");
        AccountTestSupport.pumpUntil(screen::isFinishing);
        assertTrue(jobs.isLogin());
        assertEquals("kim.switch@example.com", jobs.getAccount());
        assertEquals(TmmsSuiteComMainEntry.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void transferListRefusedByTheLicenceServerEndsTheTransfer() throws Exception {
        AccountTestSupport.reset(true);
        // as the dashboard opens it when the account's licence can move to this device
        final TransferLicense transfer = Robolectric.buildActivity(TransferLicense.class,
                new Intent(app, TransferLicense.class).putExtra("GK_KEY", "")).setup().get();
        AccountTestSupport.pumpUntil(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.unable_to_continue), shadowOf(error).getTitle().toString());
        assertEquals(0, ((android.widget.ListView) transfer.findViewById(R.id.transferablelist)).getAdapter().getCount());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountTestSupport.pump();
        assertTrue(transfer.isFinishing());
    }
}
