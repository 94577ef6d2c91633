package com.pelsavio.tmmssuite.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsoTokenProviderTest {

    @Test
    public void tokenSharedThroughTheProviderIsReadBackByItsRow() {
        Robolectric.setupContentProvider(SsoTokenProvider.class, "com.pelsavio.tmmspersonal.apac.provider.sso");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("token", "tok-1");
        Uri row = resolver.insert(SsoTokenProvider.tokenUri, values);

        Cursor one = resolver.query(row, null, null, null, null);
        assertTrue(one.moveToFirst());
        assertEquals("tok-1", one.getString(one.getColumnIndexOrThrow("token")));
        assertEquals(1, one.getCount());
        one.close();

        try {
            resolver.query(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.sso/other"), null, null, null, null);
            throw new AssertionError("an unknown table was answered");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
