package com.pelsavio.billingsecurity.ui;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayGuardShortCutActivityTest {

    private static void enableClicks() throws Exception {
        Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    @Test
    public void withoutALicenceTheShortcutShowsTheRenewPanel() throws Exception {
        enableClicks();
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);

        PayGuardShortCutActivity shortcut = Robolectric.buildActivity(PayGuardShortCutActivity.class).setup().get();
        assertEquals(View.VISIBLE, shortcut.findViewById(R.id.ll_shortcut_expired).getVisibility());
        assertEquals(View.GONE, shortcut.findViewById(R.id.ll_status_view).getVisibility());
        assertEquals(View.GONE, shortcut.findViewById(R.id.tip_menu).getVisibility());

        shortcut.findViewById(R.id.btn_buy_activate).performClick();
        assertEquals(ExtendProtection.class.getName(), shadowOf(shortcut).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        shortcut.findViewById(R.id.textView_remind_later).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shortcut.isFinishing());
    }
}
