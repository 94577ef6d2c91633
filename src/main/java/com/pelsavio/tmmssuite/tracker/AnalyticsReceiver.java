/*
 * Handles the install referrer broadcast. The referrer extra is split into key-value pairs and the
 * five UTM values are saved to private preferences. The campaign name is kept in a static field.
 * An account value that looks like an e-mail address is handed to NetworkJobManager for prefill.
 * parseReferrerParams URL-decodes only when a percent sign is present and falls back to the raw
 * text if decoding fails. saveReferrerParams strips a trailing |FC marker from utm_campaign before
 * storing it and passes the unstripped value to ReferralParams.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the install referrer, stores its UTM parameters and prefills the
 * account e-mail when the referrer carries one.
 */
public class AnalyticsReceiver extends BroadcastReceiver {

	private final static String tag = LogTagUtil
			.getTag(AnalyticsReceiver.class);

	/**
	 * Order matters: saveReferrerParams treats the last entry, utm_campaign, specially.
	 */
	public final static String[] utmParams = { "utm_source", "utm_medium",
			"utm_term", "utm_content", "utm_campaign" };

	/**
	 * Static, so it lasts only as long as the process and is overwritten by each referrer that is
	 * handled.
	 */
	static String campaignName = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null || intent.getAction() == null) {
			return;
		}
		Logger.warn(tag, "onReceive = " + intent.getAction());
		try {
			// Touching the extras unparcels them, so a malformed bundle
			// fails here instead of later.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				extras.containsKey(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			String referrer = intent.getStringExtra("referrer");

			if (referrer == null || referrer.length() == 0) {
				Logger.warn(tag, "referrer == null");
				return;
			}
			Logger.debug(tag, "referrer=" + referrer);
			// Parse the referrer parameters to extract UTM values.
			Map<String, String> params = parseReferrerParams(referrer);
			saveReferrerParams(context, params);
			Logger.infoMessage(params.toString());

			if (params != null) {
				campaignName = params.get("utm_campaign");
				// Label built from the parameters present, in fixed order. For example, source a
				// and term c give #Source-a#Term-c. It is only logged.
				String adData = "";
				String utm_content = params.get("utm_content");
				String utm_source = params.get("utm_source");
				String utm_medium = params.get("utm_medium");
				String utm_term = params.get("utm_term");
				String account = params.get("account");
				if (utm_source != null) {
					adData += "#Source-" + utm_source;
				}
				if (utm_medium != null) {
					adData += "#Medium-" + utm_medium;
				}
				if (utm_term != null) {
					adData += "#Term-" + utm_term;
				}
				if (utm_content != null) {
					adData += "#Content-" + utm_content;
				}
				// A value counts as an e-mail only if it contains @; a missing or empty account
				// leaves any prefill as it was.
				if (account != null && !account.equals("") && account.contains("@")) {
					NetworkJobManager.getInstance(context).setPrefillEmail(account);
				}
				Logger.warn(tag, "Campaign_Name = " + campaignName + ", label = "
						+ adData);
			}

        return;
    }
	}

	static Map<String, String> parseReferrerParams(String referrerString) {
        if (referrerString == null) {
            return null;
        }

        String decoded;
        // Text without % is used as is. URLDecoder would also turn + into a space, so plain
        // referrers keep their + signs.
        if (referrerString.contains("%")) {
            try {
                decoded = URLDecoder.decode(referrerString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            } catch (IllegalArgumentException e) {
                decoded = referrerString;
                //when referrerString just contains %, try decode it will report this excpetion: java.lang.IllegalArgumentException: URLDecoder: Incomplete trailing escape (%) sequence
                Logger.info(tag, "string just contains %, no need decode");
            }
        } else {
            decoded = referrerString;
        }

        Logger.debug(tag, "In parseURLParameters, decoded = " + decoded);
        HashMap<String, String> map = new HashMap<String, String>();
        // Pairs are split on & and then on =. For a=1&b&c=2=3 the map gets a=1, b mapped to null,
        // and c=2, because text after a second = is not kept. A later duplicate key overwrites an
        // earlier one.
        String[] pairs = decoded.split("&");
        int length = pairs.length;
        Logger.debug(tag, "length = " + length);

        for(int i = 0; i < length; i++) {
            String[] keyValue = pairs[i].split("=");
            if (keyValue.length > 1) {
                map.put(keyValue[0], keyValue[1]);
                Logger.debug(tag, "keyValue[0] = " + keyValue[0] + ", keyValue[1] = " + keyValue[1]);
            } else if (keyValue.length == 1){
                map.put(keyValue[0], null);
            }
        }

        return map;
    }

    public static void saveReferrerParams(Context context, Map<String, String> params) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).edit();

        // Only keys in utmParams are stored, and only when they have a value, so a key with no
        // value leaves any earlier saved value in place.
        for (String key : utmParams) {
            String value = params.get(key);
            Logger.debug(tag, "value = " + value);
            if (value != null) {
                if (key.equals(utmParams[utmParams.length - 1])) {
                    // For spring|FC the stored value is spring. indexOf finds the first |FC, so
                    // for a|FCb|FC only a is kept.
                    if (value.endsWith("|FC")) {
                        Logger.info(tag, "Receive VID with FC flag");
                        editor.putString(key, value.substring(0, value.indexOf("|FC")));
                    } else {
                        editor.putString(key, value);
                    }

                    ReferralParams.setOriginalCampaign(context, value);
                } else {
                editor.putString(key, value);
            }
                
        }
    }

    // commit writes synchronously, so the values are on disk before onReceive goes on to read the
    // map.
    editor.commit();
    return;
	}

}
