package com.pelsavio.tmmssuite.antispam.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.config.SettingsStore;
import com.pelsavio.tmmssuite.core.sys.preference.BooleanPreference;
import com.pelsavio.tmmssuite.core.sys.preference.IntPreference;
import com.pelsavio.tmmssuite.core.sys.preference.StringPreference;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Call and text blocking settings, kept in the "antispam_preference" file. */
public class AntiSpamSettings extends SettingsStore {

	/** 1 when incoming calls from the blocked list are blocked, else 0. */
	public static final IntPreference CALL_BLOCK_ENABLED = new IntPreference("call_block_enabled", 0);
	/** 1 when texts from the blocked list are blocked, else 0. */
	public static final IntPreference TEXT_BLOCK_ENABLED = new IntPreference("text_block_enabled", 0);
	/** Set when this device gave no way to hang up a call. */
	public static final BooleanPreference CALL_BLOCK_INCOMPATIBLE = new BooleanPreference("call_block_incompatible", false);
	/** What a blocked call gets: 0 hang up, 1 hang up and reply by SMS, 2 silence. */
	public static final IntPreference CALL_BLOCK_ACTION = new IntPreference("call_block_action", 0);
	public static final IntPreference SELECTED_REPLY_INDEX = new IntPreference("selected_reply_index", 0);
	public static final IntPreference SELECTED_MMS_REPLY_INDEX = new IntPreference("selected_mms_reply_index", 0);
	private static final StringPreference AUTO_REPLY_MESSAGES = new StringPreference("auto_reply_messages", null);

	private static AntiSpamSettings instance;

	private final Context context;

	private AntiSpamSettings(Context context) {
		super(context.getSharedPreferences("antispam_preference", Context.MODE_PRIVATE));
		this.context = context;
	}

	public static synchronized AntiSpamSettings getInstance() {
		if (instance == null) {
			instance = new AntiSpamSettings(AppContextProvider.get(AppContextHolder.context));
		}
		return instance;
	}

	/** The auto-reply messages; one default message while none is stored. */
	public String[] getAutoReplyMessages() {
		String stored = get(AUTO_REPLY_MESSAGES);
		try {
			JSONArray array = new JSONArray(stored == null ? "[]" : stored);
			String[] messages = new String[array.length()];
			for (int i = 0; i < messages.length; i++) {
				messages[i] = array.getString(i);
			}
			if (messages.length > 0) {
				return messages;
			}
		} catch (JSONException e) {
		}
		return new String[] { context.getString(R.string.antispam_default_reply) };
	}

	/** Stores the messages; empty entries are left out, so a cleared slot is removed. */
	public void setAutoReplyMessages(String[] messages) {
		List<String> kept = new ArrayList<String>();
		for (String message : messages) {
			if (message != null && message.length() > 0) {
				kept.add(message);
			}
		}
		set(AUTO_REPLY_MESSAGES, new JSONArray(kept).toString());
	}

	/** The message chosen by SELECTED_REPLY_INDEX, or the first when the index is out of range. */
	public String getSelectedReply() {
		String[] messages = getAutoReplyMessages();
		int index = get(SELECTED_REPLY_INDEX);
		return messages[index >= 0 && index < messages.length ? index : 0];
	}
}
