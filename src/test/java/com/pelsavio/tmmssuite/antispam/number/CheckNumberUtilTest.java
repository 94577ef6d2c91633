package com.pelsavio.tmmssuite.antispam.number;

import android.content.ContentValues;
import android.content.ContentResolver;

import com.pelsavio.tmmssuite.antispam.provider.AntiSpamProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Numbers match on their last seven digits, whatever their formatting. */
@RunWith(RobolectricTestRunner.class)
public class CheckNumberUtilTest {

    @Test
    public void checkNumberIsLastSevenDigits() {
        assertEquals("0109999", CheckNumberUtil.toCheckNumber("+1 (555) 010-9999", 7));
        assertEquals("12345", CheckNumberUtil.toCheckNumber("123-45", 7));
    }

    @Test
    public void numberWithoutDigitsIsNeverBlocked() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("UserNumber", "");
        values.put("CheckNumber", "");
        resolver.insert(AntiSpamProvider.BLOCKED_CALL_URI, values);
        assertNull(CheckNumberUtil.findBlocked(resolver, AntiSpamProvider.BLOCKED_CALL_URI,
                AntiSpamProvider.APPROVED_CALL_URI, "Private"));
    }
}
