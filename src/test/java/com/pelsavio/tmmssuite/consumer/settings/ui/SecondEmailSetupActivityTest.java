package com.pelsavio.tmmssuite.consumer.settings.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.*;
import android.widget.*;

import com.pelsavio.tmmspersonal.apac.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The secondary e-mail list offers one empty slot; editing it stores the address the user typed. */
@RunWith(RobolectricTestRunner.class)
public class SecondEmailSetupActivityTest {

    private View firstRow() {
        SecondEmailSetupActivity setup = Robolectric.buildActivity(SecondEmailSetupActivity.class).setup().get();
        ListView list = setup.findViewById(R.id.email_list);
        return list.getAdapter().getView(0, null, list);
    }

    private ManualAddEmailAddress editFirstRow() {
        View row = firstRow();
        row.findViewById(R.id.other_email_edit_msg).performClick();
        Intent edit = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ManualAddEmailAddress.class.getName(), edit.getComponent().getClassName());
        return Robolectric.buildActivity(ManualAddEmailAddress.class, edit).setup().get();
    }

    @Test
    public void addedAddressIsListed() {
        ManualAddEmailAddress add = editFirstRow();
        ((EditText) add.findViewById(R.id.email_msg)).setText("ann@example.com");
        add.findViewById(R.id.btn_save).performClick();
        assertTrue(add.isFinishing());

        TextView shown = firstRow().findViewById(R.id.secondary_email_add_text);
        assertEquals("ann@example.com", shown.getText().toString());
    }
}
