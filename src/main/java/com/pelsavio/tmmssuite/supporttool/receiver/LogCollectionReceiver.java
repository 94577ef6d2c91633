/*
 * Routes three log-collection actions to BackendService by retargeting the received intent, so its
 * action and extras reach the service unchanged. A collect task with a missing or empty tCode
 * extra is dropped, and any other action is ignored.
 */
package com.pelsavio.tmmssuite.supporttool.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.supporttool.deviceinfo.DeviceInfoReporter;
import com.pelsavio.tmmssuite.supporttool.service.BackendService;
import org.apache.commons.lang3.StringUtils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class LogCollectionReceiver extends BroadcastReceiver {
	private static final String tag = LogTagUtil.getTag(LogCollectionReceiver.class);
	@Override
	public void onReceive(Context context, Intent intent) {

		if (context == null || intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		Logger.info(tag, "receive action " + action);
        try {
            if (action.equals("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK")) {
                String tCode = intent.getStringExtra(DeviceInfoReporter.tCodeKey);
                if (StringUtils.isEmpty(tCode)) {
                    return;
                }
            } else if (action.equals("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK")) {
                // forwarded without further checks
            } else if (action.equals("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK")) {
                // forwarded without further checks
            } else {
                return;
            }

            // setClass makes the broadcast an explicit intent for BackendService while keeping its
            // action and extras.
            intent.setClass(context, BackendService.class);
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.warnMessage("Not allowed to start service BackendService");
        }
	}
}
