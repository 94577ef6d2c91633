package com.pelsavio.tmmssuite.antispam.call;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.antispam.history.BlockHistoryStore;
import com.pelsavio.tmmssuite.antispam.number.CheckNumberUtil;
import com.pelsavio.tmmssuite.antispam.provider.AntiSpamProvider;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Incoming calls against the block and approved lists, with each blocked-call action. */
@RunWith(RobolectricTestRunner.class)
public class CallBlockReceiverTest {
    private Application app;
    private AntiSpamSettings settings;

    /** Puts a number on a list as the import screen does. */
    static void addToList(Context context, Uri list, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("UserName", name);
        values.put("UserNumber", number);
        values.put("CheckNumber", CheckNumberUtil.toCheckNumber(number, 7));
        context.getContentResolver().insert(list, values);
    }

    private void ring(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(app.getMainLooper()).idle();
    }

    private String loggedNumber() {
        Cursor c = BlockHistoryStore.queryCallHistory();
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("UserNumber")) : null;
        } finally {
            c.close();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        settings = AntiSpamSettings.getInstance();
        settings.set(AntiSpamSettings.CALL_BLOCK_ENABLED, 1);
        settings.set(AntiSpamSettings.CALL_BLOCK_ACTION, 0);
        addToList(app, AntiSpamProvider.BLOCKED_CALL_URI, "Spam", "+1 (555) 010-9999");
    }

    @Test
    public void blockedNumberIsLoggedInHistory() {
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5550109999");
        assertEquals("5550109999", loggedNumber());
    }

    @Test
    public void approvedListWinsOverBlockedList() {
        addToList(app, AntiSpamProvider.APPROVED_CALL_URI, "Friend", "555 0109999");
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5550109999");
        assertNull(loggedNumber());
    }

    @Test
    public void nothingIsBlockedWhileSwitchedOff() {
        settings.set(AntiSpamSettings.CALL_BLOCK_ENABLED, 0);
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5550109999");
        assertNull(loggedNumber());
    }

    @Test
    public void silenceActionMutesRingerUntilIdle() {
        settings.set(AntiSpamSettings.CALL_BLOCK_ACTION, 2);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5550109999");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        ring(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void hangUpAndReplySendsSelectedMessage() {
        settings.set(AntiSpamSettings.CALL_BLOCK_ACTION, 1);
        settings.setAutoReplyMessages(new String[] { "first", "call me later" });
        settings.set(AntiSpamSettings.SELECTED_REPLY_INDEX, 1);
        ring(TelephonyManager.EXTRA_STATE_RINGING, "5550109999");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550109999", sent.getDestinationAddress());
        assertEquals("call me later", sent.getText());
    }
}
