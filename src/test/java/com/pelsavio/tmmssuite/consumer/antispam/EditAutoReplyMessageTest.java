package com.pelsavio.tmmssuite.consumer.antispam;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Auto-reply messages viewed, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class EditAutoReplyMessageTest {
    private AntiSpamSettings settings;

    private EditAutoReplyMessage open(int index) {
        return Robolectric.buildActivity(EditAutoReplyMessage.class, new Intent().putExtra("index", index)).setup().get();
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        settings = AntiSpamSettings.getInstance();
        settings.setAutoReplyMessages(new String[] { "a", "b", "c" });
        settings.set(AntiSpamSettings.SELECTED_REPLY_INDEX, 2);
        settings.set(AntiSpamSettings.SELECTED_MMS_REPLY_INDEX, 0);
    }

    @Test
    public void deleteShiftsMessagesAndSelection() {
        EditAutoReplyMessage screen = open(0);
        assertEquals("a", ((TextView) screen.findViewById(R.id.tv_msg)).getText().toString());
        screen.onOptionsItemSelected(new RoboMenuItem(10));
        assertArrayEquals(new String[] { "b", "c" }, settings.getAutoReplyMessages());
        assertEquals(1, settings.get(AntiSpamSettings.SELECTED_REPLY_INDEX).intValue());
        assertEquals(0, settings.get(AntiSpamSettings.SELECTED_MMS_REPLY_INDEX).intValue());
    }

    @Test
    public void lastMessageIsNotDeleted() {
        settings.setAutoReplyMessages(new String[] { "only" });
        open(0).onOptionsItemSelected(new RoboMenuItem(10));
        assertArrayEquals(new String[] { "only" }, settings.getAutoReplyMessages());
    }

    @Test
    public void tappingMessageEditsIt() {
        EditAutoReplyMessage screen = open(1);
        screen.findViewById(R.id.tv_msg).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        AddAutoReplyMessage editor = Robolectric.buildActivity(AddAutoReplyMessage.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.tv_msg)).setText("busy");
        editor.findViewById(R.id.btn_save).performClick();
        assertArrayEquals(new String[] { "a", "busy", "c" }, settings.getAutoReplyMessages());
    }
}
