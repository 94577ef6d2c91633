/*
 * HTTP job that asks the server which remote command belongs to a transaction ID and dispatches
 * it. genRequestString sends the device's unique ID and the transaction ID. processResponseBody
 * rejects non-200 codes, then maps the command to a follow-up job or to a RemoteCommand result,
 * and queues an AcceptedCommandRequest for each command it started or accepted. The job deletes
 * itself from the job store once dispatch finishes without an exception.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;

import com.pelsavio.tmmssuite.consumer.MainService;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ConfirmCommandRequest extends HTTPPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(ConfirmCommandRequest.class);

    private String transactionID = null;

    public ConfirmCommandRequest(Boolean isRetryWhenPossible,
            String transactionID, String pJobID) {
        // The second flag is always the opposite of the retry flag, and no error action is given.
        super(isRetryWhenPossible,
                !isRetryWhenPossible,
                true,
                "com.pelsavio.tmmssuite.start.ConfirmCommandRequest",
                "com.pelsavio.tmmssuite.ConfirmCommandRequest.succ", null,
                ServiceConfig.HTTP_TMPN_URL + "ConfirmCommand", pJobID);
        this.transactionID = transactionID;
    }

    @Override
    protected String genRequestString() throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("UniqueID", serviceDelegate.prefHelper.uid());
        map.put("TransactionID", transactionID);

        String requestString = ProtocolJsonParser
                .genRequest(this.getClass(), map);

        Logger.info(TAG, "Confirm Command request is " + requestString);

        return requestString;
    }

    @Override
    protected String processResponseBody(String responseBody)
            throws ResponseDecodingException,
            ServiceErrorException {

        ProtocolJsonParser.ConfirmCommandResponse response = ProtocolJsonParser.parseResponse(ProtocolJsonParser.ConfirmCommandResponse.class, responseBody);
        // parse response
        String responseCode = response.responseCode;
        
        Logger.info(TAG, response.toString());
        // judge whether confirm command return correct code
        if (!responseCode.equals("200")) {
            Logger.error(TAG, "Confirm Command error! " + responseCode + " "
                    + response.responseError);
            // The code is parsed for the exception, so "401" becomes 401; a non-numeric code
            // throws NumberFormatException instead.
            int error = Integer.parseInt(responseCode);
            throw new ServiceErrorException(error);
        }

        String commandStr = response.Command;

        if (commandStr != null)
            Logger.info(TAG, "---Receive remote command " + commandStr);
        
        // A fresh PUSH job ID, used for any follow-up job started below.
        String pJobId = NetworkJobManager
                .genJobID(NetworkJobManager.JobTrigType.PUSH);
        boolean needConfirmed = false;
        // Gates device-side commands: PASSWORD and every branch after PMAC are handled only when
        // this is true.
        boolean isOmega = isRealAccountMode(false);
        
        if (commandStr != null) {
            // LICENSE, UPGRADE and PMAC are dispatched in any mode; PASSWORD only in real-account
            // mode, and otherwise it is left unconfirmed.
            if (commandStr.equals("LICENSE")) {
                serviceDelegate.storeAndExcuteJob(
                        "com.pelsavio.tmmssuite.start.GetLicenseRequest", new Object[] {
                                isRetryWhenPossible, pJobId });
                needConfirmed = true;
            } else if (commandStr.equals("PASSWORD")) {
            	if(!isOmega) {
            		needConfirmed = false;
            	} else {
                    serviceDelegate.storeAndExcuteJob(
                            "com.pelsavio.tmmssuite.start.SyncPasswordRequest", new Object[] {
                                    isRetryWhenPossible, pJobId });
                    needConfirmed = true;
            	}
                
            } else if (commandStr.equals("UPGRADE")) {
                // receiving app upgrade command
                serviceDelegate.storeAndExcuteJob(
                        "com.pelsavio.tmmssuite.start.PmacUpgrade", new Object[] {
                                isRetryWhenPossible,
                                PmacUpgrade.genPmacURL(serviceDelegate,
                                        serviceDelegate.prefHelper.locale(),
                                        serviceDelegate.prefHelper.pid()),
                                pJobId });
                needConfirmed = true;
            } else if (commandStr.equals("PMAC")) {
            	// receiving a popup command for this device
            	serviceDelegate.storeAndExcuteJob(
            			"com.pelsavio.tmmssuite.start.GetPopupByDeviceRequest", new Object[] {
            					isRetryWhenPossible,
            					this.transactionID,
            					pJobId });
            	needConfirmed = true;
            } else if(isOmega){
                if (commandStr.equals("LOCATE")) {
                    // LOCATE records the time of the remote locate before falling into the generic
                    // handling below.
                    serviceDelegate.prefHelper.setLastRemoteLocateTime(System
                            .currentTimeMillis());
                }
                
                RemoteCommand rcmd = new RemoteCommand(commandStr,
                        transactionID);
                JobResult result = new JobResult();
                // The RemoteCommand travels as the job result, so onSuccess or sendErrorBroadCast
                // can report command and transaction together.
                result.result = rcmd;
                
                if (commandStr.equals("LOCK")) {
                    boolean mainCheck = false;
                    Context context = AppContextProvider.getContext(AppContextHolder.application);
                    
                    // LOCK needs the locate preference, a lock route (default lock support or
                    // overlay permission) and lock permission; failing any one sends an error
                    // broadcast and leaves the command unconfirmed.
                    mainCheck = AppPrefs.getLocate()
                        && (ViewUtil.hasDefaultLockSupport() || PermissionUtil.isOverlayAllowed(context));
                    
                    if (mainCheck
                        && PermissionUtil.isLockAllowed(context)) {
                        onSuccess(result);
                        needConfirmed = true;
                    } else {
                        sendErrorBroadCast(result);
                    }
                } else if (commandStr.equals("RESET_PASSWORD")) {
                    // The billing agent is reset before the device-admin check, so this happens
                    // even when the password reset fails.
                    MainService.getBillingAgent().reset();
                    
                    Context context = AppContextProvider.getContext(AppContextHolder.application);
                    if (DeviceAdminUtil.isAdminActive(context)
                            && DeviceAdminUtil.resetPasswordAndLock(context)) {
                        onSuccess(result);
                        needConfirmed = true;
                    } else {
                        Logger.warn(TAG,
                                "DeviceAdmin is not activated or failed to reset password");
                        sendErrorBroadCast(result);
                    }
                } else if (commandStr.equals("FREEZE_APP")) {
                    if (ViewUtil.isFreezeAppSupported()
                        && WTPService.isSdkSupported()
                        && WTPService.isAccessibilityEnabled()) {
                        onSuccess(result);
                        needConfirmed = true;
                    } else {
                        sendErrorBroadCast(result);
                    }
                } else { // any other remote command
                    // Every other command, LOCATE included, depends only on the locate preference.
                    if (AppPrefs.getLocate()) {
                        onSuccess(result);
                        needConfirmed = true;
                    } else {
                        sendErrorBroadCast(result);
                    }
                }
            }
        } else {
            Logger.error(TAG, "Receive remote command = null");
        }
        
        // The acknowledgement gets its own job ID and carries the command string; a confirmed
        // "LOCK", for example, queues AcceptedCommandRequest with the transaction ID and "LOCK".
        if(needConfirmed) {
            pJobId = NetworkJobManager.genJobID(NetworkJobManager.JobTrigType.PUSH);
            Logger.info(TAG, "Begin to confirm receiving command for "+ transactionID);
            serviceDelegate.storeAndExcuteJob("com.pelsavio.tmmssuite.start.AcceptedCommandRequest",
                    new Object[] { isRetryWhenPossible, transactionID, commandStr, pJobId } );
        }

        Logger.info(TAG, "finished ConfirmCommand");

        // Reached only when no exception was thrown above; on a non-200 response the job stays
        // stored.
        serviceDelegate.jobStore.deleteJob(jobID);

        return responseCode;
    }

    /**
     * Pairs a command with its transaction ID for receivers of the job result; the fixed
     * serialVersionUID keeps serialized instances compatible while the fields stay unchanged.
     */
    public static class RemoteCommand implements Serializable {
        private static final long serialVersionUID = 4845264512948304883L;
        public String commandString = null;
        public String transactionID = null;
                
        public RemoteCommand(String commandStr, String transactionID) {
            this.commandString = commandStr;
            this.transactionID = transactionID;
        }
    }
}
