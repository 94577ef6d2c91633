package com.pelsavio.socialprivacyscanner.util;

import com.pelsavio.socialprivacyscanner.data.FBItemMap;
import com.pelsavio.socialprivacyscanner.data.FBScanData;
import com.pelsavio.socialprivacyscanner.data.FBScanItemData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and updates the scan JSON the page scripts report through notifyScanResult.
 * <p>
 * Facebook: {"groups":[{"id":..,"tag":..,"items":[item,..]},..]}.
 * Twitter: {"settings":[item,..]}, read as one group with id and tag "twitter".
 * Item: {"id":"31","title":"..","current":"0","values":{"0":"Public","1":"Friends"},"risks":["0"]}.
 * "title" may be left out for a known Facebook id (FBItemMap). "values" maps option keys to
 * labels, a label "null" marking an on/off switch (key 0 = off); "risks" lists the risky keys.
 */
public class JSONHelper {
    private static final String GROUPS = "groups";
    private static final String SETTINGS = "settings";
    private static final String ITEMS = "items";
    private static final String ID = "id";
    private static final String TAG = "tag";
    private static final String TITLE = "title";
    private static final String CURRENT = "current";
    private static final String VALUES = "values";
    private static final String RISKS = "risks";

    public List<FBScanData> parseScanJSONStrng2DataObject(String json) throws JSONException {
        JSONArray groups = new JSONObject(json).getJSONArray(GROUPS);
        List<FBScanData> list = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            list.add(parseGroup(group.getString(ID), group.optString(TAG), group.getJSONArray(ITEMS)));
        }
        return list;
    }

    public List<FBScanData> parseTwitterJson(String json) throws JSONException {
        List<FBScanData> list = new ArrayList<>();
        list.add(parseGroup("twitter", "twitter", new JSONObject(json).getJSONArray(SETTINGS)));
        return list;
    }

    /**
     * Returns the JSON with the item's current option replaced, or null when no item has that id.
     */
    public String updateScanJSON(String json, String itemId, String current) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray groups = root.getJSONArray(GROUPS);
        for (int i = 0; i < groups.length(); i++) {
            if (setCurrent(groups.getJSONObject(i).getJSONArray(ITEMS), itemId, current)) {
                return root.toString();
            }
        }
        return null;
    }

    public String updateTwitterScanJSON(String json, String itemId, String current) throws JSONException {
        JSONObject root = new JSONObject(json);
        return setCurrent(root.getJSONArray(SETTINGS), itemId, current) ? root.toString() : null;
    }

    private static boolean setCurrent(JSONArray items, String itemId, String current) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString(ID).equals(itemId)) {
                item.put(CURRENT, current);
                return true;
            }
        }
        return false;
    }

    private static FBScanData parseGroup(String id, String tag, JSONArray items) throws JSONException {
        List<FBScanItemData> itemList = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String itemId = item.getString(ID);
            Map<Integer, String> values = new TreeMap<>();
            JSONObject valueObj = item.getJSONObject(VALUES);
            JSONArray keys = valueObj.names();
            for (int k = 0; keys != null && k < keys.length(); k++) {
                values.put(Integer.parseInt(keys.getString(k)), valueObj.getString(keys.getString(k)));
            }
            List<String> risks = new ArrayList<>();
            JSONArray riskArray = item.getJSONArray(RISKS);
            for (int k = 0; k < riskArray.length(); k++) {
                risks.add(riskArray.getString(k));
            }
            String title = item.has(TITLE) ? item.getString(TITLE) : FBItemMap.getItemTitleByItemId(itemId);
            itemList.add(new FBScanItemData(itemId, title, item.getString(CURRENT), values, risks));
        }
        FBScanData data = new FBScanData();
        data.setId(id);
        data.setTag(tag);
        data.setItemList(itemList);
        return data;
    }
}
