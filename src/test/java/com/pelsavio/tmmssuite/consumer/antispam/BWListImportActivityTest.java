package com.pelsavio.tmmssuite.consumer.antispam;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.ReadOnlyProvider;
import com.pelsavio.tmmssuite.antispam.provider.AntiSpamProvider;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Numbers imported from the contacts into the blocked call list, once per number. */
@RunWith(RobolectricTestRunner.class)
public class BWListImportActivityTest {

    /** The phone numbers of the address book. */
    public static class Contacts extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] { Phone._ID, Phone.TYPE, Phone.DISPLAY_NAME, Phone.NUMBER });
            c.addRow(new Object[] { 1, Phone.TYPE_MOBILE, "Ann", "+1 555 010 9999" });
            c.addRow(new Object[] { 2, Phone.TYPE_WORK, "Ann at work", "555-010-9999" });
            c.addRow(new Object[] { 3, Phone.TYPE_HOME, "Bob", "5550101234" });
            return c;
        }
    }

    private static void await(Application app, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(app.getMainLooper()).idle();
        }
    }

    @Test
    public void importAllFromContactsSkipsDuplicates() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        BWListActivity lists = Robolectric.buildActivity(BWListActivity.class,
                new Intent().putExtra("call_text_block", 100)).setup().get();
        lists.onOptionsItemSelected(new RoboMenuItem(11));
        Intent start = shadowOf(lists).getNextStartedActivity();
        assertEquals(BWListImportActivity.class.getName(), start.getComponent().getClassName());

        final BWListImportActivity importer = Robolectric.buildActivity(BWListImportActivity.class, start).setup().get();
        final ListView lv = (ListView) importer.findViewById(android.R.id.list);
        await(app, () -> lv.getAdapter().getCount() == 3);
        importer.onOptionsItemSelected(new RoboMenuItem(R.string.import_all));
        await(app, importer::isFinishing);

        assertTrue(importer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        Cursor c = app.getContentResolver().query(AntiSpamProvider.BLOCKED_CALL_URI, null, null, null, "CheckNumber");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("0101234", c.getString(c.getColumnIndex("CheckNumber")));
        c.close();
    }
}
