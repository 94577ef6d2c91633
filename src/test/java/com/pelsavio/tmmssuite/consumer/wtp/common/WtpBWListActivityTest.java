package com.pelsavio.tmmssuite.consumer.wtp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.wtp.cache.BwListCache;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WtpBWListActivityTest {

    @Test
    public void addedSiteLandsOnBlockListWithWildcardForm() throws Exception {
        // as WTP start-up does, off the main thread
        Thread load = new Thread(() -> BwListCache.preload(RuntimeEnvironment.getApplication()));
        load.start();
        load.join();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WtpBWListActivity.class)
                .putExtra("wtp_list_type", 2);
        WtpBWListActivity activity = Robolectric.buildActivity(WtpBWListActivity.class, intent).setup().get();

        activity.findViewById(R.id.ly_add_item).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alitem_name)).setText("Bad");
        ((EditText) dialog.findViewById(R.id.alitem_url)).setText("https://www.bad-site.test");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.wtp_url_blocked_added), ShadowToast.getTextOfLatestToast());
        List<String> urls = urls(2);
        for (int i = 0; i < 100 && urls.size() < 2; i++) {
            Thread.sleep(50);
            urls = urls(2);
        }
        assertTrue(urls.toString(), urls.contains("www.bad-site.test"));
        assertTrue(urls.toString(), urls.contains("*.bad-site.test/*"));
    }

    @Test
    public void siteWithALinkInItsQueryKeepsItsOwnHost() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WtpBWListActivity.class)
                .putExtra("wtp_list_type", 2);
        WtpBWListActivity activity = Robolectric.buildActivity(WtpBWListActivity.class, intent).setup().get();
        activity.findViewById(R.id.ly_add_item).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alitem_url)).setText("https://shop.test/go?to=http://news.test");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> urls = urls(2);
        for (int i = 0; i < 100 && urls.isEmpty(); i++) {
            Thread.sleep(50);
            urls = urls(2);
        }
        assertTrue(urls.toString(), urls.contains("shop.test/go?to=http://news.test"));
    }

    private static List<String> urls(int type) throws Exception {
        List<String> out = new ArrayList<>();
        Thread t = new Thread(() -> WtpProvider.getRepository(RuntimeEnvironment.getApplication())
                .getBwListByType(type).forEach(e -> out.add(e.getUrl())));
        t.start();
        t.join();
        return out;
    }
}
