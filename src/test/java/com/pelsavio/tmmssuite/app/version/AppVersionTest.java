package com.pelsavio.tmmssuite.app.version;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The version comes from the manifest: versionName 10.6.1, versionCode 2261. */
@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {
    @Test
    public void readsManifestVersion() {
        AppContextProvider.set(AppContextHolder.context, RuntimeEnvironment.getApplication());
        assertEquals("10.6.1", AppVersion.getVersionName());
        assertEquals("2261", AppVersion.getBuildVersion());
    }
}
