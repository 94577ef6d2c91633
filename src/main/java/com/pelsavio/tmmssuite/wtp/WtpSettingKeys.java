/*
 * Defines shared, typed keys for settings and per-URL data, each wrapping a distinct string name.
 * The keys fall into three groups: browser and Google Play details, data about a URL being blocked
 * or checked, and browser and device flags.
 */
package com.pelsavio.tmmssuite.wtp;

import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.wtp.urlcheck.ServerUrlFunction;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlCheckResult;

public class WtpSettingKeys {
    public static final DataKey<ServerUrlFunction> serverUrlFunctionKey = new DataKey<ServerUrlFunction>("KeyWtpServerUrlFunction");
    public static final DataKey<String> browserPkgNameKey = new DataKey<String>("KeyWtpBrowserPkgName");
    /**
     * The Boolean keys are built with a second argument of false, while the String, array and
     * object keys get only a name.
     */
    public static final DataKey<Boolean> googlePlayShowPopUpKey = new DataKey<Boolean>("KeyWtpGooglePlayShowPopUp", false);
    public static final DataKey<Boolean> googlePlayTrackUnknownKey = new DataKey<Boolean>("KeyWtpGooglePlayTrackUnknown", false);
    public static final DataKey<String> googlePlayAppNameKey = new DataKey<String>("KeyWtpGooglePlayAppName");
    public static final DataKey<String> googlePlayAppDevKey = new DataKey<String>("KeyWtpGooglePlayAppDev");

    public static final DataKey<String> blockUrlKey = new DataKey<String>("KeyWtpBlockUrl");
    public static final DataKey<String> checkUrlKey = new DataKey<String>("KeyWtpCheckUrl");
    /**
     * Holds a String array rather than a single value, unlike the other URL keys.
     */
    public static final DataKey<String[]> blockUrlInfoKey = new DataKey<String[]>("KeyWtpBlockUrlInfo");
    public static final DataKey<UrlCheckResult> urlEntryKey = new DataKey<UrlCheckResult>("KeyWtpUrlEntry");

    public static final DataKey<Boolean> isChromeKey = new DataKey<Boolean>("KeyWtpIsChrome", false);
    public static final DataKey<Boolean> isChromeBetaKey = new DataKey<Boolean>("KeyWtpIsChromeBeta", false);
    public static final DataKey<Boolean> isSamsungS4Key = new DataKey<Boolean>("KeyWtpIsSamsungS4", false);
    public static final DataKey<Boolean> untestedKey = new DataKey<Boolean>("KeyWtpUntested", false);
}
