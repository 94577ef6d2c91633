/*
 * Receives result broadcasts carrying a bundle under CALLBACK_BUNDLE_KEY and forwards it to a
 * registered Handler as a Message whose what is the bundle's event type. When no handler is
 * registered, only the token event is handled: its token is written to the token history database
 * with the current time. setCallbackHandler is the only writer of the shared static handler.
 * onReceive stores the application context before calling dispatchResult, so saveToken can reach
 * the database.
 */
package com.pelsavio.tmmssuite.supporttool.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.supporttool.db.TokenHistoryDb;

import java.util.Date;

public class LogCollectionCallbackReceiver extends BroadcastReceiver {
	private static final String tag = "LogCollectionCallbackReceiver";
	/**
	 * Static, so it is shared by every receiver instance; null means no handler is listening.
	 */
	private static Handler callbackHandler = null;
	static String lock = "lock";
	private Context context = null;
	public static void setCallbackHandler(Handler handler) {
		synchronized (lock) {
			callbackHandler = handler;	
		}
	}
	/**
	 * Errors are printed and swallowed, so a failed insert drops the token without stopping the
	 * broadcast.
	 */
	private void saveToken(String token, long timestamp) {
		try {
			long ret = TokenHistoryDb.getInstance(context).insertToken(token, timestamp);
			Logger.info(tag, "Add row:" + ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dispatchResult(Bundle data, int eventType) {
		if (callbackHandler != null) {
			Message message = Message.obtain();
			message.setData(data);
			message.what = eventType;
			callbackHandler.sendMessage(message);
		} else {
			Logger.info(tag, "callBackHandler is null save token to DB directly");
			// this event carries the upload token
			if (eventType == 36865) {
				Logger.info(tag, "save token to DB directly");
				String token = data.getString("CALLBACK_BUNDLE_TOKEN_KEY");
				saveToken(token, new Date().getTime());

			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (context == null || intent == null || intent.getAction() == null) {
			return;
		}
		Bundle data = intent.getBundleExtra("CALLBACK_BUNDLE_KEY");
		this.context = context.getApplicationContext();
		if (data == null) {
			Logger.info(tag, "get callback data bundle is null");
			return;
		}
		int eventType = data.getInt("CALLBACK_BUNDLE_WHAT_KEY");
		String resultMsg = data.getString("CALLBACK_BUNDLE_RESULT_KEY");
		Logger.info(tag, "get action:" + intent.getAction() + ", what:" + eventType + ", result" + resultMsg);
		dispatchResult(data, eventType);
	}
}
