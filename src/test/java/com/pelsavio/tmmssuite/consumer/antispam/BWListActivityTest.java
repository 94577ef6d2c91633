package com.pelsavio.tmmssuite.consumer.antispam;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The text lists: the approved list shows its numbers, and a number can be deleted from it. */
@RunWith(RobolectricTestRunner.class)
public class BWListActivityTest {

    @Test
    public void approvedTextNumberIsDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        ContentValues values = new ContentValues();
        values.put("UserNumber", "5550109999");
        values.put("CheckNumber", "0109999");
        app.getContentResolver().insert(AntiSpamProvider.APPROVED_TEXT_URI, values);

        BWListActivity screen = Robolectric.buildActivity(BWListActivity.class,
                new Intent().putExtra("call_text_block", 101)).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }
}
