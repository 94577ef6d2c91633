package com.pelsavio.tmmssuite.consumer.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** E-mail sign-in and the password popup, against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Login signIn(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("from_page", 105)).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        return login;
    }

    @Test
    public void rightPasswordSignsInAndReturnsToTheCaller() throws Exception {
        final NetworkJobManager jobs = AccountTestSupport.reset(true);
        AccountTestSupport.createAccount(jobs, "eve@example.com", "Secret-eve1");
        final Login login = signIn("eve@example.com", "Secret-eve1");
        AccountTestSupport.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertTrue(jobs.isLogin());
        assertEquals("eve@example.com", jobs.getAccount());
    }

    @Test
    public void wrongPasswordIsShownAsWrong() throws Exception {
        NetworkJobManager jobs = AccountTestSupport.reset(true);
        AccountTestSupport.createAccount(jobs, "fay@example.com", "Secret-fay1");
        final Login login = signIn("fay@example.com", "Secret-fay2");
        AccountTestSupport.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog wrong = shadowOf(login).getDialogById(1015);
                return wrong != null && wrong.isShowing();
            }
        });
        assertFalse(jobs.isLogin());
        assertFalse(login.isFinishing());
    }

    @Test
    public void pageShowsItsHintAndForgotPasswordLink() throws Exception {
        AccountTestSupport.reset(true);
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("from_page", 105)).setup().get();
        TextView hint = (TextView) login.findViewById(R.id.account_hint_discription);
        assertEquals(login.getString(R.string.sign_in_account_hint), hint.getText().toString().trim());
        TextView forgot = (TextView) login.findViewById(R.id.forget_password);
        assertEquals(login.getString(R.string.sign_in_forget_password), forgot.getText().toString());
        forgot.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());
    }

    @Test
    public void popupReportsTheSignInToItsCaller() throws Exception {
        NetworkJobManager jobs = AccountTestSupport.reset(true);
        AccountTestSupport.createAccount(jobs, "gus@example.com", "Secret-gus1");
        final SignInPopupActivity popup = Robolectric.buildActivity(SignInPopupActivity.class,
                new Intent().putExtra("account", "gus@example.com")).setup().get();
        ((EditText) popup.findViewById(R.id.password_chk_edit)).setText("Secret-gus1");
        popup.findViewById(R.id.password_chk_ok).performClick();
        AccountTestSupport.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return popup.isFinishing();
            }
        });
        assertTrue(jobs.isLogin());
        assertEquals(jobs.isFullLicense() ? 103 : 100, shadowOf(popup).getResultCode());
    }
}
