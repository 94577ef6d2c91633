/*
 * Maps item id strings to short display titles, returning the id itself when it is unknown. Titles
 * longer than MAX_LENGTH are cut to MAX_LENGTH characters ending in "...", built in one shared
 * buffer.
 */
package com.pelsavio.socialprivacyscanner.data;

import java.util.HashMap;

public class FBItemMap {

    private static HashMap<String, String> titleMap = new HashMap<String, String>();
    private final static int MAX_LENGTH = 20;
    /**
     * Reused by every call and emptied before each use, so titles from earlier calls do not leak
     * into later ones.
     */
    private static final StringBuffer stringBuf = new StringBuffer(300);

    static {
        // timeline privacy
        titleMap.put("31", "Review posts friends tag you in before they appear on your timeline?");
        titleMap.put("33", "Who can see posts you've been tagged in on your timeline?");
        titleMap.put("34", "Who can see what others post on your timeline?");
        titleMap.put("35", "Review tags people add to your own posts before the tags appear on Facebook?");

        // search
        titleMap.put("20", "Who can see your future posts?");
        titleMap.put("23", "Who can look you up using the email address or phone number you provided?");
        titleMap.put("24", "Do you want other search engines to link to your timeline?");

        // app setting
        titleMap.put("81", "Apps others use");
        titleMap.put("82", "Instant personalization");
        titleMap.put("83", "Old versions of Facebook for mobile");
    }

    public static String getItemTitleByItemId(String itemId) {
        if (!titleMap.containsKey(itemId)) {
            return itemId;
        }
        String title = titleMap.get(itemId);
        // Example: "Who can see your future posts?" (30 chars) keeps its first 20, then the last 3
        // become "...", giving "Who can see your ..."; "Apps others use" (15) is returned as is.
        if (title.length() > MAX_LENGTH) {
            if(stringBuf.length()>0) {
                stringBuf.delete(0, stringBuf.length());
            }
            stringBuf.append(title);
            stringBuf.delete(MAX_LENGTH, stringBuf.length());
            stringBuf.replace(stringBuf.length()-3, stringBuf.length(), "...");
            title = stringBuf.toString();
        }
        return title;
    }
}
