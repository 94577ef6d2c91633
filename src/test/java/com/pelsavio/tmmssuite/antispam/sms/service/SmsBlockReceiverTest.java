package com.pelsavio.tmmssuite.antispam.sms.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.Telephony;

import com.pelsavio.tmmssuite.antispam.history.BlockHistoryStore;
import com.pelsavio.tmmssuite.antispam.provider.AntiSpamProvider;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A text from the blocked text list is logged and kept from the receivers after this one. */
@RunWith(RobolectricTestRunner.class)
public class SmsBlockReceiverTest {
    /** SMS-DELIVER from +31641600986, 7-bit text "How are you?". */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void blockedTextIsLoggedAndAborted() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        AntiSpamSettings.getInstance().set(AntiSpamSettings.TEXT_BLOCK_ENABLED, 1);
        ContentValues values = new ContentValues();
        values.put("UserNumber", "0641600986");
        values.put("CheckNumber", "1600986");
        app.getContentResolver().insert(AntiSpamProvider.BLOCKED_TEXT_URI, values);

        final boolean[] reachedInbox = new boolean[1];
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        filter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reachedInbox[0] = true;
            }
        }, filter);

        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[] { hex(PDU) });
        sms.putExtra("format", "3gpp");
        app.sendOrderedBroadcast(sms, null);
        shadowOf(app.getMainLooper()).idle();

        Cursor c = BlockHistoryStore.queryTextHistory();
        assertTrue(c.moveToFirst());
        assertEquals("How are you?", c.getString(c.getColumnIndex("Body")));
        c.close();
        assertFalse(reachedInbox[0]);
    }
}
