package com.pelsavio.tmmssuite.supporttool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionCallbackReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogHistoryActivityTest {

    @Test
    public void uploadTokenWithNoScreenOpenIsListedInTheHistory() {
        Bundle data = new Bundle();
        data.putInt("CALLBACK_BUNDLE_WHAT_KEY", 36865);
        data.putString("CALLBACK_BUNDLE_TOKEN_KEY", "TK-4711");
        LogCollectionCallbackReceiver.setCallbackHandler(null);
        new LogCollectionCallbackReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.pelsavio.tmmssuite.supporttool.NOTIFY").putExtra("CALLBACK_BUNDLE_KEY", data));

        LogHistoryActivity activity = Robolectric.buildActivity(LogHistoryActivity.class).setup().get();
        ListView list = activity.getListView();
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        String token = ((TextView) row.findViewById(R.id.tv_log_token)).getText().toString();
        assertTrue(token, token.endsWith("TK-4711"));
    }
}
