package com.pelsavio.tmmssuite.ext.wtp.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating alert a blocked chat link or in-app page opens. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeAlertTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, context);
    }

    private Intent started(String url, Class<?> cls) {
        RealtimeAlert4Url.startAlert(context, url, cls);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void allowingAnInAppLinkLetsItThroughNextTime() {
        Intent intent = started("https://lure.example/win", RealtimeAlert4Line.class);
        RealtimeAlert4Line alert = Robolectric.buildActivity(RealtimeAlert4Line.class, intent).setup().get();
        TextView title = alert.findViewById(R.id.tv_title);
        assertEquals(alert.getString(R.string.im_block_title), title.getText().toString());
        View allow = alert.findViewById(R.id.tv_allow_url);
        assertEquals(View.VISIBLE, allow.getVisibility());
        assertFalse(WtpSettings.getInstance().isFlagged("lure.example/win"));
        allow.performClick();
        assertTrue(WtpSettings.getInstance().isFlagged("lure.example/win"));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void flaggingAndEnablingTheSameNameStayApart() {
        WtpSettings settings = WtpSettings.getInstance();
        settings.setEnabled("com.android.chrome", false);
        settings.setFlagged("com.android.chrome", true);
        assertFalse(settings.isEnabled("com.android.chrome"));
        settings.setEnabled("com.android.chrome", true);
        assertTrue(settings.isFlagged("com.android.chrome"));
    }

    @Test
    public void chatAlertListsEachBlockedLinkOnce() {
        Intent first = started("http://a.example/1", RealtimeAlert4WhatsApp.class);
        ActivityController<RealtimeAlert4WhatsApp> controller = Robolectric.buildActivity(RealtimeAlert4WhatsApp.class, first).setup();
        RealtimeAlert4WhatsApp alert = controller.get();
        assertEquals(alert.getString(R.string.website_alert_singular), ((TextView) alert.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, alert.findViewById(R.id.tv_allow_url).getVisibility());
        controller.newIntent(started("http://b.example/2", RealtimeAlert4WhatsApp.class));
        controller.newIntent(started("http://a.example/1", RealtimeAlert4WhatsApp.class));
        ListView list = alert.findViewById(R.id.url_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(alert.getString(R.string.website_alert), ((TextView) alert.findViewById(R.id.tv_title)).getText().toString());
    }
}
