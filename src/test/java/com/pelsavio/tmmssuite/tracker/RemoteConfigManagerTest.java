package com.pelsavio.tmmssuite.tracker;

import static org.junit.Assert.assertEquals;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    @Test
    public void fetchPublishesTheDefaultsOfTheConfigXml() {
        HashMap<String, String> published = AppContextProvider.get(AppContextHolder.REMOTE_CONFIG_VALUES);
        published.clear();

        RemoteConfigManager.fetchConfig(RuntimeEnvironment.getApplication());

        assertEquals("0.5", published.get("wtp_scam_match_rate"));
        assertEquals("none", published.get("iap_purchase_item"));
        assertEquals(10, published.size());
    }
}
