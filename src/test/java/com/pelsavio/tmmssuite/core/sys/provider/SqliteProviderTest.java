package com.pelsavio.tmmssuite.core.sys.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelsavio.tmmssuite.antispam.provider.AntiSpamProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteProviderTest {

    /** A cursor from query still fills its window after a later insert (it is filled on first use). */
    @Test
    public void cursorOutlivesLaterWrite() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("CheckNumber", "0109999");
        resolver.insert(AntiSpamProvider.BLOCKED_CALL_URI, values);
        Cursor c = resolver.query(AntiSpamProvider.BLOCKED_CALL_URI, null, null, null, null);
        resolver.insert(AntiSpamProvider.BLOCKED_CALL_URI, values);
        assertEquals(2, c.getCount());
        c.close();
    }
}
