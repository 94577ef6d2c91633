/*
 * Builds the device's PMAC request URL and handles the PMAC JSON reply. The reply is parsed into a
 * response object, any earlier PMAC notification is cleared, and a new one is posted with the
 * reply's notification text and URL. The job then removes itself from the job store and returns
 * null.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;

import com.pelsavio.tmmssuite.core.sys.Logger;

import org.json.JSONException;

public class PmacUpgrade extends HTTPGetJob {
    public static final String TAG = ServiceConfig.makeLogTag(PmacUpgrade.class);
    
    public PmacUpgrade(Boolean http, String MobileID, String deviceID) {
        super(http, !http, true, "com.pelsavio.tmmssuite.start.PmacUpgrade", null, null, MobileID, deviceID);
    }
    
    /**
     * Fills the format with device ID, vendor ID and mobile ID, in that order; an empty vendor ID
     * is sent as "DEFAULT".
     */
    public static String genPmacURL(Context mContext, String MobileID, String deviceID) {
        String url = String.format(ServiceConfig.PMAC_URL_FORMAT, 
                deviceID,
                ServiceConfig.getVID(mContext).equals("")? "DEFAULT":ServiceConfig.getVID(mContext),
                MobileID);
        return url;
    }
    
    @Override
    protected String processResponseBody(String repBody) throws ResponseDecodingException, ServiceErrorException {
        Logger.info(TAG, "Pmac response " + repBody);
        // A JSON parse failure is rethrown as ResponseDecodingException, so nothing below runs:
        // the notification is untouched and the job stays in the store.
        ProtocolJsonParser.PmacUpgrateResponse pmacUpgrateResp = null;
        try {
            pmacUpgrateResp = ProtocolJsonParser.fillParameters(ProtocolJsonParser.PmacUpgrateResponse.class, repBody, null);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ResponseDecodingException(e);
        }
        // Clearing first means the new notification replaces any earlier PMAC one rather than
        // sitting beside it.
        Notification4PMAC.clearNotification(serviceDelegate);
        Notification4PMAC.setNoGoogleAccountNotification(serviceDelegate, pmacUpgrateResp.Notification, pmacUpgrateResp.URL);
        Logger.info(TAG, "finished pmac upgrade");
        // The job is deleted only after the reply has been parsed and the notification shown.
        serviceDelegate.jobStore.deleteJob(jobID);
        return null;
    }
}
