package com.pelsavio.socialprivacyscanner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelsavio.socialprivacyscanner.data.FBScanData;
import com.pelsavio.socialprivacyscanner.data.FBScanItemData;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {
    static final String FB_SCAN = "{\"groups\":[{\"id\":\"timeline\",\"tag\":\"Timeline\",\"items\":["
            + "{\"id\":\"34\",\"title\":\"Who can see what others post?\",\"current\":\"0\","
            + "\"values\":{\"2\":\"Only me\",\"0\":\"Public\",\"1\":\"Friends\"},\"risks\":[\"0\"]},"
            + "{\"id\":\"24\",\"current\":\"1\",\"values\":{\"0\":\"null\",\"1\":\"null\"},\"risks\":[\"1\"]},"
            + "{\"id\":\"31\",\"title\":\"Review tags\",\"current\":1,\"values\":{\"0\":\"null\",\"1\":\"null\"},\"risks\":[0]}]}]}";

    @Test
    public void facebookScanGivesRiskyItemsOptionsInKeyOrderAndKnownTitles() throws Exception {
        List<FBScanData> groups = new JSONHelper().parseScanJSONStrng2DataObject(FB_SCAN);
        assertEquals(1, groups.size());
        assertEquals(2, groups.get(0).getPrivacyCount());
        List<FBScanItemData> items = groups.get(0).getItemList();
        assertEquals("[0, 1, 2]", items.get(0).getPossibleValueMap().keySet().toString());
        assertTrue(items.get(0).isRisk());
        assertFalse(items.get(0).isRisk("1"));
        // a known Facebook id without a title takes the short title of FBItemMap
        assertEquals("Do you want other...", items.get(1).getTitle());
        // numbers in the JSON count as their text
        assertFalse(items.get(2).isRisk());
        assertTrue(items.get(2).isRisk("0"));
    }

    @Test
    public void updateChangesOnlyTheNamedItemAndSaysWhenThereIsNone() throws Exception {
        JSONHelper helper = new JSONHelper();
        String updated = helper.updateScanJSON(FB_SCAN, "34", "1");
        List<FBScanItemData> items = helper.parseScanJSONStrng2DataObject(updated).get(0).getItemList();
        assertEquals("1", items.get(0).getCurrent());
        assertFalse(items.get(0).isRisk());
        assertEquals("1", items.get(1).getCurrent());
        assertNull(helper.updateScanJSON(FB_SCAN, "99", "1"));

        String tw = "{\"settings\":[{\"id\":\"protected\",\"title\":\"Protect your Tweets\",\"current\":\"0\","
                + "\"values\":{\"0\":\"null\",\"1\":\"null\"},\"risks\":[\"0\"]}]}";
        assertEquals(1, helper.parseTwitterJson(tw).get(0).getPrivacyCount());
        assertEquals(0, helper.parseTwitterJson(helper.updateTwitterScanJSON(tw, "protected", "1")).get(0).getPrivacyCount());
    }

    @Test(expected = JSONException.class)
    public void scanWithoutGroupsIsRefused() throws Exception {
        new JSONHelper().parseScanJSONStrng2DataObject("{\"settings\":[]}");
    }
}
