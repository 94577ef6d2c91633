package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SsoLoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void chooserListsTheSavedAccountsAndOffersAnotherSignIn() throws Exception {
        AccountTestSupport.reset(true);
        AppPrefs.setCredentialList("[{\"credential_id\":\"c-1\",\"account_info\":{\"email\":\"one@example.com\",\"first_name\":\"One\",\"last_name\":\"User\"}},"
                + "{\"credential_id\":\"c-2\",\"account_info\":{\"email\":\"two@example.com\",\"first_name\":\"Two\",\"last_name\":\"User\"}}]");
        SsoLoginActivity chooser = Robolectric.buildActivity(SsoLoginActivity.class,
                new Intent(app, SsoLoginActivity.class).putExtra("from_page", 103)).setup().get();
        assertEquals(2, ((ListView) chooser.findViewById(R.id.sso_list)).getAdapter().getCount());

        chooser.findViewById(R.id.sign_in_another).performClick();
        Intent other = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Login.class.getName(), other.getComponent().getClassName());
        assertEquals(105, other.getIntExtra("from_page", -1));
    }

    @Test
    public void editWithNoStoredCredentialListDoesNotCrash() throws Exception {
        AccountTestSupport.reset(true);
        AppPrefs.setCredentialList(null);
        SsoLoginActivity chooser = Robolectric.buildActivity(SsoLoginActivity.class,
                new Intent(app, SsoLoginActivity.class).putExtra("from_page", 103)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView edit = ReflectionHelpers.getField(chooser, "editMenuView");
        edit.performClick();
        assertEquals(chooser.getString(R.string.sso_menu_edit), edit.getText().toString());
    }
}
