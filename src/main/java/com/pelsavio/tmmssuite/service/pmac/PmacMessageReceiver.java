/*
 * Shows push messages delivered as a JobResult broadcast. The result is base64-decoded and parsed
 * with PmacMessage.parseJson. Survey links are stored through PmacSurvey and shown only when its
 * checks pass. Every other action becomes a notification unless PreferenceManager2 reports that
 * kind disabled.
 */
package com.pelsavio.tmmssuite.service.pmac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.tmmssuite.core.sys.Logger;
import android.util.Base64;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.pmac.PmacMessage.Action;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class PmacMessageReceiver extends BroadcastReceiver{
    
    private static final String LOG_TAG = LogTagUtil.getTag(PmacMessageReceiver.class);
    
    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        // Broadcasts without extras or without a JobResult are ignored silently.
        if (null == context || null == receivedIntent || receivedIntent.getExtras() == null) {
            return;
        }
        Bundle extras = receivedIntent.getExtras();
        JobResult result = JobResult.getJobResult(extras);
        if (result == null) {
            return;
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which the catch below
            // absorbs; the decoded bytes use the platform default charset.
            String notify = new String(Base64.decode((String) result.result, Base64.DEFAULT));
            PmacMessage pmacMessage = PmacMessage.parseJson(notify);
            // Identity comparison works here because parseJson returns the EMPTY instance itself
            // on failure; a valid object without a known action is also dropped.
            if (PmacMessage.EMPTY.equals(pmacMessage) || pmacMessage.getAction() == Action.NONE) {
                Logger.error(LOG_TAG, "empty or wrong content");
                return;
            }
            if ((pmacMessage.getAction() == Action.GOTOURL || pmacMessage.getAction() == Action.SURVEY)
                    && PmacSurvey.isSurvey(pmacMessage.mUrl)) {

                if(!PreferenceManager2.isNotifySurveyEnabled()){
                    return;
                }

                // Save the survey to show
                PmacSurvey.save(context, (String) result.result, pmacMessage);

                // Display happens right away only when PmacSurvey.checkMatchedNull holds, or the
                // license is invalid and checkMatchedExpired holds; otherwise the survey just
                // stays saved.
                if (PmacSurvey.checkMatchedNull()
                        || (!LicenseFacade.isLicenseValid(context) && PmacSurvey.checkMatchedExpired())) {
                    PmacSurvey.checkToShow(context);
                }

            } else {
                if(pmacMessage.getAction() == Action.INAPPBUY
                        && !PreferenceManager2.isNotifyPurchaseEnabled()){
                    return;
                }
                pmacMessage.setNotification(context);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
