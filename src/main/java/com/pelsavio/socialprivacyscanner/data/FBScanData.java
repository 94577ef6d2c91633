/*
 * Holds one scan's id, tag and item list, and counts the items that report a risk.
 */
package com.pelsavio.socialprivacyscanner.data;

import java.util.List;

public class FBScanData {
    private List<FBScanItemData> itemList;
    private String id;
    private String tag;

    public String getId() {
        return id;
    }

    public List<FBScanItemData> getItemList() {
        return itemList;
    }

    /**
     * Counts items whose isRisk is true; expects setItemList to have been called with a non-null
     * list.
     */
    public int getPrivacyCount() {
        int privacyCount = 0;
        for (FBScanItemData itemData : itemList) {
            if (itemData.isRisk()) {
                privacyCount++;
            }
        }
        return privacyCount;
    }

    public String getTag() {
        return tag;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setItemList(List<FBScanItemData> itemList) {
        this.itemList = itemList;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
