package com.pelsavio.tmmssuite.antispam.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.antispam.history.BlockHistoryStore;
import com.pelsavio.tmmssuite.antispam.number.CheckNumberUtil;
import com.pelsavio.tmmssuite.antispam.provider.AntiSpamProvider;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;
import com.pelsavio.tmmssuite.core.sys.Logger;

import java.lang.reflect.Method;

/**
 * Watches the phone state. A ringing call from a number on the blocked call list (and not on the
 * approved one) gets the chosen action and is logged; a silenced ringer is restored when the
 * phone goes idle.
 */
public class CallBlockReceiver extends BroadcastReceiver {

	/** The ringer mode before a blocked call silenced it, -1 when nothing was silenced. */
	private static int savedRingerMode = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && savedRingerMode >= 0) {
			audio.setRingerMode(savedRingerMode);
			savedRingerMode = -1;
			return;
		}
		// Since Android 9 the number comes only to apps holding READ_CALL_LOG, in a second broadcast.
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		AntiSpamSettings settings = AntiSpamSettings.getInstance();
		if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state) || number == null
				|| settings.get(AntiSpamSettings.CALL_BLOCK_ENABLED) != 1) {
			return;
		}
		String name = CheckNumberUtil.findBlocked(context.getContentResolver(),
				AntiSpamProvider.BLOCKED_CALL_URI, AntiSpamProvider.APPROVED_CALL_URI, number);
		if (name == null) {
			return;
		}
		int action = settings.get(AntiSpamSettings.CALL_BLOCK_ACTION);
		Logger.info("block call from " + number + ", action " + action);
		try {
			if (action == 2) {
				int mode = audio.getRingerMode();
				audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				// A repeated ringing broadcast must not take the silenced mode for the user's own.
				if (savedRingerMode < 0) {
					savedRingerMode = mode;
				}
			} else {
				endCall(context, settings);
				if (action == 1) {
					SmsManager.getDefault().sendTextMessage(number, null, settings.getSelectedReply(), null, null);
				}
			}
		} catch (SecurityException e) {
			Logger.error("call block action not permitted: " + e);
		}
		BlockHistoryStore.addCallHistory(name, number);
	}

	/** Before Android 9 the hidden telephony interface is the only way to hang up. */
	private static void endCall(Context context, AntiSpamSettings settings) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
			return;
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Method getITelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
			getITelephony.setAccessible(true);
			Object telephony = getITelephony.invoke(tm);
			telephony.getClass().getMethod("endCall").invoke(telephony);
		} catch (Exception e) {
			Logger.error("cannot end call: " + e);
			settings.set(AntiSpamSettings.CALL_BLOCK_INCOMPATIBLE, true);
		}
	}
}
