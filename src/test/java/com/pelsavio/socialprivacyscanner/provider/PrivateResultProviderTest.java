package com.pelsavio.socialprivacyscanner.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The result provider's single-row URIs: the one insert answers is read, changed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class PrivateResultProviderTest {

    @Test
    public void insertedRowIsReadChangedAndDeletedByItsUri() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String network : new String[]{"facebook", "twitter"}) {
            Uri list = Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/" + network + "/private");
            ContentValues row = new ContentValues();
            row.put("content", "first");
            resolver.insert(list, row);
            row.put("content", "second");
            Uri second = resolver.insert(list, row);

            row.put("content", "changed");
            assertEquals(1, resolver.update(second, row, null, null));
            Cursor c = resolver.query(second, null, null, null, null);
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("changed", c.getString(c.getColumnIndex("content")));
            c.close();
            assertEquals(1, resolver.delete(second, null, null));
            c = resolver.query(list, null, null, null, null);
            assertEquals(1, c.getCount());
            c.close();
        }
    }
}
