package com.pelsavio.tmmssuite.consumer.license.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/** An activation key goes to the licence server, which refuses it; the page says so. */
@RunWith(RobolectricTestRunner.class)
public class InputAKActivityTest {
    private static final int[] GRIDS = {R.id.btn_enter_ak_grid01, R.id.btn_enter_ak_grid02,
            R.id.btn_enter_ak_grid03, R.id.btn_enter_ak_grid04, R.id.btn_enter_ak_grid05};

    private InputAKActivity enterKey(String... groups) {
        InputAKActivity page = Robolectric.buildActivity(InputAKActivity.class).setup().get();
        for (int i = 0; i < GRIDS.length; i++) {
            ((EditText) page.findViewById(GRIDS[i])).setText(groups[i]);
        }
        page.findViewById(R.id.btn_enter_ak_ok).performClick();
        return page;
    }

    private static void signedIn(String email) throws Exception {
        NetworkJobManager jobs = AccountTestSupport.reset(true);
        AccountTestSupport.createAccount(jobs, email, "Secret-123");
        jobs.startCreateCredential(false, email, "Secret-123");
        AccountTestSupport.await("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
    }

    @Test
    public void refusedKeyIsShownAsRefused() throws Exception {
        signedIn("joe@example.com");

        final InputAKActivity page = enterKey("abcd", "EFGH", "IJKL", "MNOP", "QRST");
        final TextView error = (TextView) page.findViewById(R.id.ak_error_msg);
        AccountTestSupport.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(page.getString(R.string.enter_ak_err_msg_incorrect_code), error.getText().toString());
        List<StandInServer.Request> sent = StandInServer.get().received("/license/GetActivateCodeInfo");
        assertTrue(sent.get(sent.size() - 1).body.contains("ABCD-EFGH-IJKL-MNOP-QRST"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void pastedKeyIsSpreadOverTheGrids() throws Exception {
        signedIn("pia@example.com");
        InputAKActivity page = Robolectric.buildActivity(InputAKActivity.class).setup().get();
        EditText first = (EditText) page.findViewById(GRIDS[0]);
        first.requestFocus();
        first.setText("ABCD-EFGH-IJKL-MNOP-QRST");
        String[] groups = {"ABCD", "EFGH", "IJKL", "MNOP", "QRST"};
        for (int i = 0; i < GRIDS.length; i++) {
            assertEquals(groups[i], ((EditText) page.findViewById(GRIDS[i])).getText().toString());
        }
    }

    @Test
    public void keyIsNotSentWithoutNetwork() throws Exception {
        signedIn("kai@example.com");
        AccountTestSupport.startedServices.clear();
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        InputAKActivity page = enterKey("ABCD", "EFGH", "IJKL", "MNOP", "QRST");
        AccountTestSupport.pump();
        assertEquals(Integer.valueOf(1016), shadowOf(page).getLastShownDialogId());
        assertFalse(AccountTestSupport.startedServices.contains("com.pelsavio.tmmssuite.start.GetActivateCodeInfoRequest"));
    }
}
