/*
 * Holds an item ID, a suggestion and a pw string, each fixed by the constructor and read back
 * through getters with no other behavior.
 */
package com.pelsavio.socialprivacyscanner.twitter.business;

public class TwitterConfigModel {

    private String itemID;
    private String suggestion;
    private String pw;

    public TwitterConfigModel(String itemID, String suggestion, String pw) {
        super();
        this.itemID = itemID;
        this.suggestion = suggestion;
        this.pw = pw;
    }

    public String getItemID() {
        return itemID;
    }

    public String getPw() {
        return pw;
    }

    public String getSuggestion() {
        return suggestion;
    }

}
