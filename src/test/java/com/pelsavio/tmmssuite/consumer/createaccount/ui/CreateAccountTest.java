package com.pelsavio.tmmssuite.consumer.createaccount.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/** Account creation in two pages: e-mail and names, then the password with its strength meter. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newAccountIsMadeInTwoPages() throws Exception {
        AccountTestSupport.reset(true);
        PreferenceHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setupAccountCompeted(false);
        final CreateAccountBaseInfoPageActivity first =
                Robolectric.buildActivity(CreateAccountBaseInfoPageActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.et_email)).setText("hal@example.com");
        ((EditText) first.findViewById(R.id.et_name_1)).setText("Hal");
        ((EditText) first.findViewById(R.id.et_name_2)).setText("Ito");
        first.findViewById(R.id.btn_next).performClick();
        AccountTestSupport.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(first).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(first).getNextStartedActivity();
        AccountInfo info = (AccountInfo) next.getSerializableExtra("account_info");
        assertEquals("hal@example.com", info.getEmail());
        assertEquals("036", info.getCountry());

        final CreateAccountPwdPageActivity second =
                Robolectric.buildActivity(CreateAccountPwdPageActivity.class, next).setup().get();
        EditText password = (EditText) second.findViewById(R.id.et_pwd);
        password.requestFocus();
        password.setText("abcdefgh");
        assertEquals(second.getString(R.string.pwd_remainder_weak), text(second, R.id.tv_pwd_error_msg));
        password.setText("Vq7#Lm2!Xe9$Rt4@");
        assertEquals(second.getString(R.string.pwd_remainder_strong), text(second, R.id.tv_pwd_error_msg));
        ((EditText) second.findViewById(R.id.et_repwd)).setText("Vq7#Lm2!Xe9$Rt4@");
        second.findViewById(R.id.btn_create_account).performClick();
        AccountTestSupport.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return second.isFinishing();
            }
        });
        List<StandInServer.Request> sent = StandInServer.get().received("/tmpn/GetClientAuthentication");
        String register = sent.get(sent.size() - 1).body;
        assertTrue(register, register.contains("\"Country\":\"036\"") && register.contains("\"FirstName\":\"Hal\""));
        assertTrue(PreferenceHelper.getInstance(second).isSetupAccountCompleted());
    }

    @Test
    public void differentRepeatedPasswordSendsNothing() throws Exception {
        AccountTestSupport.reset(true);
        AccountInfo info = new AccountInfo();
        info.setEmail("ivy@example.com");
        CreateAccountPwdPageActivity page = Robolectric.buildActivity(CreateAccountPwdPageActivity.class,
                new Intent().putExtra("account_info", info)).setup().get();
        ((EditText) page.findViewById(R.id.et_pwd)).setText("Vq7#Lm2!Xe9$Rt4@");
        ((EditText) page.findViewById(R.id.et_repwd)).setText("Vq7#Lm2!Xe9$Rt4*");
        page.findViewById(R.id.btn_create_account).performClick();
        AccountTestSupport.pump();
        assertEquals(page.getString(R.string.create_account_pwd_not_match), text(page, R.id.tv_repwd_error_msg));
        assertTrue(AccountTestSupport.startedServices.isEmpty());
    }

    @Test
    public void setUpDialogLeadsToSignInAndClosesOnceTheAccountIsSetUp() throws Exception {
        AccountTestSupport.reset(true);
        SetUpAccountDialog dialog = Robolectric.buildActivity(SetUpAccountDialog.class).setup().get();
        dialog.findViewById(R.id.btn_sign_in).performClick();
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals(112, next.getIntExtra("from_page", -1));
        AccountHelper.resetAccountState(dialog);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
    }
}
