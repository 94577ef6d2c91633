package com.pelsavio.tmmssuite.consumer.scanner.threat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.antimalware.scandata.updatedb.UpdateLogRepository;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update log the update notification opens, and the detail of one entry. */
@RunWith(RobolectricTestRunner.class)
public class UpdateLogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loggedUpdateOpensItsDetail() {
        AppContextProvider.set(AppContextHolder.application, app);
        String result = UpdatePatternAgent.getResultText(app, 0);
        new UpdateLogRepository(app).insertLog(1, result);

        UpdateLog log = Robolectric.buildActivity(UpdateLog.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        RecyclerView rv = findRecycler(log.getWindow().getDecorView());
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 1600);
        View row = rv.getChildAt(0);
        assertEquals(app.getString(R.string.util_update_scheduled) + app.getText(R.string.log_sep) + result,
                ((TextView) row.findViewById(R.id.base_tv_21)).getText().toString());
        row.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LogDetail.class.getName(), next.getComponent().getClassName());

        LogDetail detail = Robolectric.buildActivity(LogDetail.class, next).setup().get();
        assertEquals(app.getString(R.string.util_update_scheduled),
                ((TextView) detail.findViewById(R.id.scanner_log_type)).getText().toString());
        assertEquals(result, ((TextView) detail.findViewById(R.id.scanner_log_result)).getText().toString());
    }

    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            RecyclerView r = findRecycler(((ViewGroup) v).getChildAt(k));
            if (r != null) return r;
        }
        return null;
    }
}
