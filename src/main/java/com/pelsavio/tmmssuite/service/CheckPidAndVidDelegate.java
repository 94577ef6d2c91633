/*
 * Execution hooks for an HTTP post job that detect whether the job changed the product ID or
 * referral campaign. beforeExcution records both values and afterExcution reads them again; on a
 * difference it hands the new pair to ServiceUtil.onPidOrVidChange. The before hook must run
 * first, or the comparison starts from null.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.ReferralParams;

public class CheckPidAndVidDelegate implements HTTPPostJob.ExcutionDelegate{
    public static final String TAG = ServiceConfig.makeLogTag(CheckPidAndVidDelegate.class);
    private String originalPid = null;
    private String originalVid = null;
    private Context ctx = null;
    public CheckPidAndVidDelegate(Context ctx){
        this.ctx = ctx;
    }
    @Override
    public void afterExcution() {
        NetworkJobManager jobManager = NetworkJobManager.getInstance(ctx);

        String newPid = jobManager.pid();
        String newVid = ReferralParams.getReferralCampaign(ctx);
        
        if(ServiceUtil.pidOrVidChange(originalPid, originalVid, newPid, newVid)){
            Logger.info(TAG, "PID or VID update: " + originalPid+" "+originalVid+" "+newPid+" "+newVid);
            // The last argument says whether the PID itself changed, as opposed to only the
            // referral campaign.
            ServiceUtil.onPidOrVidChange(newPid, newVid, jobManager, ctx,ServiceUtil.pidChange(originalPid, newPid));
        }
    }

    @Override
    public void beforeExcution() {
        NetworkJobManager jobManager = NetworkJobManager.getInstance(ctx);
        originalPid = jobManager.pid();
        originalVid = ReferralParams.getReferralCampaign(ctx);
    }
}
