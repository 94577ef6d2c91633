package com.pelsavio.tmmssuite.consumer.antispam;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.history.BlockHistoryStore;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The call blocking screen: its switch, the blocked-call action, the list menu and the history tab. */
@RunWith(RobolectricTestRunner.class)
public class CallTextMainActivityTest {
    private Application app;
    private AntiSpamSettings settings;
    private ActivityController<CallTextMainActivity> controller;
    private CallTextMainActivity activity;

    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        settings = AntiSpamSettings.getInstance();
        settings.set(AntiSpamSettings.CALL_BLOCK_ENABLED, 0);
        settings.set(AntiSpamSettings.CALL_BLOCK_ACTION, 0);
        controller = Robolectric.buildActivity(CallTextMainActivity.class).setup();
        activity = controller.get();
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void callSwitchTurnsBlockingOn() {
        touch(activity.findViewById(R.id.call_switcher));
        assertEquals(1, settings.get(AntiSpamSettings.CALL_BLOCK_ENABLED).intValue());
    }

    @Test
    public void chosenActionIsStoredAndShown() {
        activity.findViewById(R.id.ll_block_action).performClick();
        shadowOf(app.getMainLooper()).idle();
        ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(1, settings.get(AntiSpamSettings.CALL_BLOCK_ACTION).intValue());
        assertEquals(app.getString(R.string.hang_up_call_and_sms),
                ((TextView) activity.findViewById(R.id.tv_block_action)).getText().toString());
    }

    @Test
    public void listMenuOpensCallBlockList() {
        activity.onOptionsItemSelected(new RoboMenuItem(10010));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BWListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(100, next.getIntExtra("call_text_block", 0));
    }

    @Test
    public void historyTabCountsAndListsBlockedCalls() {
        BlockHistoryStore.addCallHistory("Spam", "5550109999");
        ((ViewPager) activity.findViewById(R.id.calltext_vPager)).setCurrentItem(1);
        controller.pause().resume();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.call_blocked_nums, "1"),
                ((TextView) activity.findViewById(R.id.tv_call_history_desc)).getText().toString());

        activity.findViewById(R.id.ll_call_blocked_history).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        RecordActivity records = (RecordActivity) Robolectric.buildActivity(RecordActivity.class, next).setup().get();
        ListView list = (ListView) records.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
    }
}
