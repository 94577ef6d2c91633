/*
 * Reads and writes referral campaign data in the private shared-preferences file
 * ReferralParamsFile, through static helpers on a class that cannot be instantiated.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.Context;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class ReferralParams {
    public static final String logTag = LogTagUtil.tagOf(ReferralParams.class);
    
    private ReferralParams(){}
    
    public static String getReferralCampaign(Context context) {
    	String vid = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).getString("utm_campaign", null);
        // With no stored utm_campaign, a fixed campaign value is returned, so callers never get
        // null.
        if (vid == null) {
            Logger.warn(logTag, "VID get from file is empty, " + "get it from string.xml instead");
        	vid = "USZC295192";
        }
        return vid;
    }
    
    public static void setReferralCampaign(Context context, String vid) {
    	// Ignores null and the text null in any letter case, so a campaign stored earlier is not
    	// overwritten by an empty value.
    	if(vid == null || vid.equalsIgnoreCase("null")){
    		return;
    	}
    	// commit writes synchronously, so a following getReferralCampaign sees the new value.
    	context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).edit().putString("utm_campaign", vid).commit();
    }
    
    public static String getReferralSource(Context context){
    	return context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).getString("utm_source", null);
    }
    
    public static void setOriginalCampaign(Context context, String campaign) {
    	if(campaign == null){
    		return;
    	}
    	
    	context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).edit().putString("original_utm_campaignoriginal", campaign).commit();
    }
}
