package com.pelsavio.socialprivacyscanner.data;

/**
 * One row of a privacy dialog: an option of a setting, or a suggested change of one setting
 * (current value, suggested value and the option key that sets it).
 */
public class PrivacyItemData {
    private String itemId;
    private String privacyTitle;
    private String singlePrivacyTitle;
    private String currentValue;
    private String propertyValue;
    private String propertyKey;
    private String optionId;
    private boolean notRecommended;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getPrivacyTitle() {
        return privacyTitle;
    }

    public void setPrivacyTitle(String privacyTitle) {
        this.privacyTitle = privacyTitle;
    }

    public String getSinglePrivacyTitle() {
        return singlePrivacyTitle;
    }

    public void setSinglePrivacyTitle(String singlePrivacyTitle) {
        this.singlePrivacyTitle = singlePrivacyTitle;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public boolean isNotRecommended() {
        return notRecommended;
    }

    public void setNotRecommended(boolean notRecommended) {
        this.notRecommended = notRecommended;
    }
}
