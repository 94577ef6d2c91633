package com.pelsavio.uicomponent;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Dialog2Test {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** With auto-dismiss off (the password dialogs), a button only calls its listener. */
    @Test
    public void buttonKeepsDialogOpenWhenAutoDismissIsOff() {
        final List<Integer> clicks = new ArrayList<Integer>();
        Dialog2 dialog = new Dialog2.AlertDialogBuilder(activity).setTitle("t").setAutoDismiss(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clicks.add(which);
                    }
                }).show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, clicks.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void buttonDismissesByDefault() {
        Dialog2 dialog = new Dialog2.AlertDialogBuilder(activity).setMessage("m").setPositiveButton("OK", null).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    /** The list shows the given items with the given one checked and reports the picked index. */
    @Test
    public void singleChoiceReportsPickedItem() {
        final int[] picked = {-1};
        Dialog2 dialog = new Dialog2.AlertDialogBuilder(activity)
                .setSingleChoiceItems(new CharSequence[]{"a", "b", "c"}, 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        picked[0] = which;
                    }
                }).show();
        ListView list = findList(dialog.getWindow().getDecorView());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(1, list.getCheckedItemPosition());

        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(2, picked[0]);
    }

    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
