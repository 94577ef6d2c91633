/*
 * Uploads a log to a support service through three SOAP calls around a file transfer.
 * requestSupportToken gets a token and upload path, and startProductLog registers the log and
 * returns an index. A sender from ReportSenderFactory then transfers the file, and
 * completeProductLog reports completion with that index. setContext and setConfig must be called
 * before upload, since the SOAP client takes the context and the sender type and server info come
 * from config; each step's null or empty result stops the sequence.
 */
package com.pelsavio.tmmssuite.supporttool.upload;

import android.content.Context;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.supporttool.model.CommDataObject;
import com.pelsavio.tmmssuite.supporttool.model.CtisUploadInfo;
import com.pelsavio.tmmssuite.supporttool.model.CtisUploadResult;
import com.pelsavio.tmmssuite.supporttool.report.factory.ReportSenderFactory;
import com.pelsavio.tmmssuite.supporttool.report.sender.ReportSender;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.supporttool.transport.SoapClient;
import org.apache.commons.lang3.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LogUploader {
    public LogUploader() {
    }
 
    /**
     * Start and end times are sent as text in this pattern, year first with a 24-hour clock.
     */
    private DateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private String formatNow() {
        return dateFormat.format(new Date());
    }

	private Context context = null;
	private CommDataObject config = null;
	private final String logTag = LogTagUtil.getTag(LogUploader.class);
	
	/**
	 * Returns null only when no token was obtained. Otherwise it returns the token result, which
	 * carries the completion reply only if the transfer succeeded. Any exception is printed and
	 * the result built so far is returned.
	 */
	public CtisUploadResult upload(CtisUploadInfo ctisUploadInfo)
	{
	    CtisUploadResult result = null;
		try {
		    // The start time is stored on the info object first because the startProductLog call
		    // reads it back from there.
		    ctisUploadInfo.setStartDatetime(formatNow());

	        //RequestSupportToken
	        result = requestSupportToken(ctisUploadInfo.getEndpointId(),ctisUploadInfo.getProductName(),ctisUploadInfo.getProductVersion());

		    if (null != result)
		    {
	
	            //startProductLog
	            String compleIndex = startProductLog(ctisUploadInfo.getEndpointId(),ctisUploadInfo.getLogFileName(),ctisUploadInfo.getLogFileLength(),ctisUploadInfo.getStartDatetime(),ctisUploadInfo.getOsName(),ctisUploadInfo.getOsVersion(),ctisUploadInfo.getProductName(),ctisUploadInfo.getProductVersion(),ctisUploadInfo.getAdditionalInfo());
	
	            // An empty index from startProductLog means registration failed, so no transfer is
	            // attempted.
	            if (!StringUtils.isEmpty(compleIndex)) {
	                // start upload
	                ReportSender pUploader = ReportSenderFactory.create(config.getSenderType());
	                if (null != pUploader) {
	                    String zip_path = result.getUploadPath();
	                    // Writes the upload path from the token reply into the shared config's
	                    // server info, so the sender transfers to that path.
	                    config.getServerInfo().setUploadPath(zip_path);
	                    pUploader.setCommData(config);
	                    if(pUploader.send()) {
	                        Logger.info(logTag,"upload successsul");
	                        ctisUploadInfo.setEndDatetime(formatNow());
	                        result.setCompleteResult(completeProductLog(ctisUploadInfo.getEndpointId(), compleIndex,ctisUploadInfo.getEndDatetime(),ctisUploadInfo.getProductName(),ctisUploadInfo.getProductVersion()));
	                    }
	                    else {
	                        Logger.info(logTag,"upload failed");
	                    }
	                }
	            }

		    }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * The key is sent as the endpoint identification. Returns null when the call throws, the reply
	 * is empty, or either part of it is empty.
	 */
	public CtisUploadResult requestSupportToken(String key,String productName,String productVersion)
	{
		Logger.debug(logTag, "CTIS_GetSupportTokenWithoutGuid...");
		CtisUploadResult ret = null;
		
		try {
			// Parameters go in a HashMap here, so the client sees them in no fixed order, unlike
			// in startProductLog.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("sP_EntpointIdentification", key);
			map.put("sP_ProductName", productName);
			map.put("sP_ProductVersion", productVersion);

			SoapClient client = new SoapClient(context);
			String result = client.callWebService(
					"GetSupportTokenWithoutGuid", map);

			Logger.debug(logTag, "result: " + result);
			if (!StringUtils.isEmpty(result)) {
				// The reply is split on commas, so "abc,/logs/in" gives token "abc" and path
				// "/logs/in", and any parts after the second are ignored. A reply with no comma
				// makes sp[1] throw, and the catch leaves the result null.
				String[] sp = result.split(",");
				String supportToken = "";
				String uploadPath = "";

				if (null != sp && sp.length > 0) {
					supportToken = sp[0];
					uploadPath = sp[1];
				}			

				if (StringUtils.isEmpty(supportToken) || StringUtils.isEmpty(uploadPath)) {
					return null; 
	            }

				ret = new CtisUploadResult();
				ret.setUploadPath(uploadPath);
				ret.setSupportToken(supportToken);			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		return ret;
	}
	

	/**
	 * Returns the service reply, or an empty string if the call throws; upload stores it as the
	 * complete result.
	 */
	public String completeProductLog(String key,String compleIndex,String endDatetime,String productName,String productVersion)
	{
	    Logger.debug(logTag, "ProductLogToCompleteWithoutGuid...");
        String ret = "";
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("sP_EntpointIdentification", key);         
            map.put("P_CompleteIndex", compleIndex); 
            map.put("Upload_Datetime_Completed", endDatetime);
            map.put("sP_ProductName", productName);
            map.put("sP_ProductVersion", productVersion);

            SoapClient client = new SoapClient(context);
            ret = client.callWebService("ProductLogToCompleteWithoutGuid", map);
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }

        return ret;
	}
	
	
	/**
	 * Returns the completion index from the service, or an empty string if the call throws.
	 * fullPath is sent as the log file name.
	 */
	public String startProductLog(String key,String fullPath,String logFileLength,String startDatetime,String OSName,String OSVersion,String productName,String productVersion,String additionalInfo)
	{
	    Logger.debug(logTag, "CTIS_ProductLogToStartWithoutGuid...");
        String ret = "";
        try {
            //HashMap<String,Object> is not keep key and value in same order
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("sP_EntpointIdentification", key);         
            map.put("P_LogFileName", fullPath); 
            map.put("P_LogFileLength", logFileLength);
            map.put("Upload_Datetime_start", startDatetime);
            map.put("sP_OSName", OSName);
            map.put("sP_OSVersion", OSVersion);
            map.put("sP_ProductName", productName);
            map.put("sP_ProductVersion", productVersion);
            map.put("sP_AddtinalInfo", additionalInfo);
  
            SoapClient client = new SoapClient(context);
            ret = client.callWebService("ProductLogToStartWithoutGuid", map);
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }

        return ret;
	}

    public void setContext(Context context)
    {
        this.context=context;
    }

	public void setConfig(CommDataObject config) {
		this.config = config;
	}

}
