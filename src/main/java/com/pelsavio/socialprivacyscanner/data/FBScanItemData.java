package com.pelsavio.socialprivacyscanner.data;

import java.util.List;
import java.util.Map;

/**
 * One scanned setting: its id, title, current option key (numeric text), the possible options
 * (key to label; a label holding "null" marks an on/off switch, key 0 = off) and the option keys
 * that are a privacy risk.
 */
public class FBScanItemData {
    private final String itemId;
    private final String title;
    private String current;
    private final Map<Integer, String> possibleValueMap;
    private final List<String> riskValues;

    public FBScanItemData(String itemId, String title, String current,
                          Map<Integer, String> possibleValueMap, List<String> riskValues) {
        this.itemId = itemId;
        this.title = title;
        this.current = current;
        this.possibleValueMap = possibleValueMap;
        this.riskValues = riskValues;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public Map<Integer, String> getPossibleValueMap() {
        return possibleValueMap;
    }

    /**
     * True when the current option is a risky one.
     */
    public boolean isRisk() {
        return isRisk(current);
    }

    public boolean isRisk(String value) {
        return value != null && riskValues.contains(value.trim());
    }
}
