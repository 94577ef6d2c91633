package com.pelsavio.tmmssuite.antispam.sms.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.pelsavio.tmmssuite.antispam.history.BlockHistoryStore;
import com.pelsavio.tmmssuite.antispam.number.CheckNumberUtil;
import com.pelsavio.tmmssuite.antispam.provider.AntiSpamProvider;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;
import com.pelsavio.tmmssuite.core.sys.Logger;

/**
 * A received SMS from a number on the blocked text list (and not on the approved one) is logged
 * and the broadcast aborted, so the message store never gets it where the platform allows that
 * (PlatformFeatures.isTextBlockingSupported).
 */
public class SmsBlockReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AntiSpamSettings.getInstance().get(AntiSpamSettings.TEXT_BLOCK_ENABLED) != 1) {
			return;
		}
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (parts == null || parts.length == 0 || parts[0] == null) {
			return;
		}
		String number = parts[0].getOriginatingAddress();
		String name = CheckNumberUtil.findBlocked(context.getContentResolver(),
				AntiSpamProvider.BLOCKED_TEXT_URI, AntiSpamProvider.APPROVED_TEXT_URI, number);
		if (name == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : parts) {
			body.append(part.getMessageBody());
		}
		Logger.info("block text from " + number);
		BlockHistoryStore.addTextHistory(name, number, body.toString());
		if (isOrderedBroadcast()) {
			abortBroadcast();
		}
	}
}
