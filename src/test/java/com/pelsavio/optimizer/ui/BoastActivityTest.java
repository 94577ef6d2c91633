package com.pelsavio.optimizer.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.optimizer.settings.text.MemoryUtil;
import com.pelsavio.tmmspersonal.apac.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoastActivityTest {

    private static AppInfo app(String pkg, long bytes, boolean checked) {
        AppInfo info = new AppInfo();
        info.setPackageName(pkg);
        info.setLabel(pkg);
        info.setMemorySize(bytes);
        info.checked = checked;
        return info;
    }

    @Test
    public void boostStopsTheCheckedAppsAndShowsTheMemoryFreed() throws Exception {
        Context context = OptimizerTestSupport.startApp();
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        apps.add(app("com.game.app", 50L * 1024 * 1024, true));
        apps.add(app("com.mail.app", 10L * 1024 * 1024, false));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BoastActivity.launch(from, null, apps);

        BoastActivity boost = Robolectric.buildActivity(BoastActivity.class).setup().get();
        View result = boost.findViewById(R.id.ly_result_body);
        for (int i = 0; i < 200 && result.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(MemoryUtil.formatSize(context, 50L * 1024 * 1024),
                ((TextView) boost.findViewById(R.id.tv_result_freed)).getText().toString());
        assertEquals("1", ((TextView) boost.findViewById(R.id.tv_result_count)).getText().toString());
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.game.app", shadowOf(am).getBackgroundPackage());
    }
}
