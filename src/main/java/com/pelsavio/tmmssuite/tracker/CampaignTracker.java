/*
 * Keeps the current campaign id in a static field and forwards it to FirebaseEventTracker, both
 * when it is set and when it is reported.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.Context;

public class CampaignTracker {
    public static String campaignId;
    public static boolean isReported;
    public static void setCampaign(Context context, String campaignId) {
        // A null id is still stored, which clears the campaign so a later reportCampaign does
        // nothing.
        CampaignTracker.campaignId = campaignId;
        if (CampaignTracker.campaignId == null) return;
        FirebaseEventTracker.getInstance(context).setCampaign(CampaignTracker.campaignId);
    }

    public static void reportCampaign(Context context) {
        if (campaignId == null) return;
        FirebaseEventTracker.getInstance(context).reportCampaign(campaignId);
    }
}
