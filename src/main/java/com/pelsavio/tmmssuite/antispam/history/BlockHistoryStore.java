package com.pelsavio.tmmssuite.antispam.history;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelsavio.tmmssuite.antispam.number.CheckNumberUtil;
import com.pelsavio.tmmssuite.antispam.provider.AntiSpamProvider;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

/** The log of blocked calls and texts, newest first. */
public class BlockHistoryStore {

	private static ContentResolver resolver() {
		return AppContextProvider.get(AppContextHolder.context).getContentResolver();
	}

	private static Cursor query(Uri uri) {
		return resolver().query(uri, null, null, null, "BlockTime DESC");
	}

	public static Cursor queryCallHistory() {
		return query(AntiSpamProvider.CALL_HISTORY_URI);
	}

	public static Cursor queryTextHistory() {
		return query(AntiSpamProvider.TEXT_HISTORY_URI);
	}

	private static void add(Uri uri, String name, String number, String body) {
		ContentValues values = new ContentValues();
		values.put("UserName", name);
		values.put("UserNumber", number);
		values.put("CheckNumber", CheckNumberUtil.toCheckNumber(number, 7));
		values.put("BlockTime", System.currentTimeMillis());
		if (body != null) {
			values.put("Body", body);
		}
		resolver().insert(uri, values);
	}

	public static void addCallHistory(String name, String number) {
		add(AntiSpamProvider.CALL_HISTORY_URI, name, number, null);
	}

	public static void addTextHistory(String name, String number, String body) {
		add(AntiSpamProvider.TEXT_HISTORY_URI, name, number, body);
	}
}
