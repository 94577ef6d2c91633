package com.pelsavio.tmmssuite.password.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordCheckActivityTest {

    @Test
    public void rightPasswordGives100WrongIsRefusedCancelGives102() throws Exception {
        NetworkJobManager jobs = NetworkJobManager.getInstance(RuntimeEnvironment.getApplication());
        jobs.setAccount("user@mail.example");
        jobs.setAccountID("A1");
        jobs.setHashedPassword(com.pelsavio.tmmssuite.core.util.HashUtil.digest("Secret1!" + "A1", "SHA-256"));

        PasswordCheckActivity check = Robolectric.buildActivity(PasswordCheckActivity.class).setup().get();
        ((EditText) check.findViewById(R.id.password_chk_edit)).setText("Wrong1!");
        check.findViewById(R.id.password_chk_ok).performClick();
        assertFalse(check.isFinishing());

        ((EditText) check.findViewById(R.id.password_chk_edit)).setText("Secret1!");
        check.findViewById(R.id.password_chk_ok).performClick();
        assertTrue(check.isFinishing());
        assertEquals(100, shadowOf(check).getResultCode());

        PasswordCheckActivity cancelled = Robolectric.buildActivity(PasswordCheckActivity.class).setup().get();
        cancelled.findViewById(R.id.password_chk_cancel).performClick();
        assertEquals(102, shadowOf(cancelled).getResultCode());
    }
}
