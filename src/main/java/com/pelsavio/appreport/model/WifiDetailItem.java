package com.pelsavio.appreport.model;

/**
 * One row of the Wi-Fi detail list: type 0 is a network head, 1 a risk row.
 */
public class WifiDetailItem {
    private int type;
    private CategoryItem category;
    private UsageSession risk;

    public WifiDetailItem(int type, CategoryItem category, UsageSession risk) {
        this.type = type;
        this.category = category;
        this.risk = risk;
    }

    public int getType() {
        return type;
    }

    public CategoryItem getCategory() {
        return category;
    }

    public UsageSession getRisk() {
        return risk;
    }
}
