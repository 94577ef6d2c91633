package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
