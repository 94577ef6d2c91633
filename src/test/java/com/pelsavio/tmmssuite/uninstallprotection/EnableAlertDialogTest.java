package com.pelsavio.tmmssuite.uninstallprotection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Dialog2 builder shows what EnableAlertDialog gives it, and the buttons decide the result. */
@RunWith(RobolectricTestRunner.class)
public class EnableAlertDialogTest {

    private AlertDialog start(Activity[] out) {
        out[0] = Robolectric.buildActivity(EnableAlertDialog.class).setup().get();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmingTurnsOnWithResultOk() {
        Activity[] activity = new Activity[1];
        AlertDialog dialog = start(activity);
        assertTrue(dialog.isShowing());
        assertEquals("Uninstall Protection", shadowOf(dialog).getTitle().toString());
        assertEquals("Turn On", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Uninstall Protection makes"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertTrue(activity[0].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity[0]).getResultCode());
    }

    @Test
    public void cancellingLeavesResultCanceled() {
        Activity[] activity = new Activity[1];
        AlertDialog dialog = start(activity);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertTrue(activity[0].isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity[0]).getResultCode());
    }
}
