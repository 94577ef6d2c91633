package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutPageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutOpensTheLegalPagesAndTheThirdPartyLicences() {
        ProviderConfig.setAppContext(app);
        AppPrefs.init(app);
        AboutPageActivity about = Robolectric.buildActivity(AboutPageActivity.class).setup().get();

        about.findViewById(R.id.tv_open_eula).performClick();
        Intent eula = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, eula.getAction());
        assertTrue(eula.getDataString(), eula.getDataString().startsWith("http"));

        about.findViewById(R.id.tv_open_ssl).performClick();
        Intent licences = shadowOf(about).getNextStartedActivity();
        assertEquals(ThirdPartyLicenseActivity.class.getName(), licences.getComponent().getClassName());
        ThirdPartyLicenseActivity page = Robolectric.buildActivity(ThirdPartyLicenseActivity.class, licences).setup().get();
        assertEquals("file:///android_asset/3plinfo.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.wv_license)).getLastLoadedUrl());
    }

    @Test
    public void hiddenAppInfoRefusesAWrongPasswordAndListsTheComponentVersions() {
        ProviderConfig.setAppContext(app);
        AppPrefs.init(app);
        AboutPageActivity about = Robolectric.buildActivity(AboutPageActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            about.findViewById(R.id.ico_tm_logo).performClick();
        }
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = password.findViewById(R.id.edit_password);
        field.setText("guess");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(password.isShowing());
        assertEquals("", field.getText().toString());
        assertEquals(null, shadowOf(about).getNextStartedActivity());

        // behind the password: each component's version, by name
        AppContextProvider.get(AppContextHolder.VERSION_INFO).put("Social Pattern", "1.2.3");
        VersionActivity versions = Robolectric.buildActivity(VersionActivity.class).setup().get();
        RecyclerView.Adapter rows = ((RecyclerView) versions.findViewById(R.id.recyclerview)).getAdapter();
        int last = rows.getItemCount() - 1;
        RecyclerView.ViewHolder row = rows.createViewHolder(versions.findViewById(R.id.recyclerview), rows.getItemViewType(last));
        rows.bindViewHolder(row, last);
        assertEquals("Social Pattern", ((TextView) row.itemView.findViewById(R.id.base_tv_11)).getText().toString());
        assertEquals("1.2.3", ((TextView) row.itemView.findViewById(R.id.base_tv_21)).getText().toString());
    }
}
