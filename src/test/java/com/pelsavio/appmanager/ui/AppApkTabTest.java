package com.pelsavio.appmanager.ui;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pelsavio.appmanager.info.ApkFileInfo;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppApkTabTest {

    @Test
    public void apkTabShowsEachApksVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the app's own linked package, an APK file whose manifest names a version
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        Files.copy(new File("target/resources.ap_").toPath(), new File(dir, "copy.apk").toPath());

        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class,
                new Intent(context, AppManagerActivity.class).putExtra("tab", 1)).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listview_apk);
        ApkFileInfo apk = null;
        for (int i = 0; i < 200 && apk == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
                if (adapter.getChildrenCount(g) > 0) {
                    apk = (ApkFileInfo) adapter.getChild(g, 0);
                }
            }
        }
        assertNotNull(apk);
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        assertEquals(version, apk.getVersionName());
        assertTrue(apk.getDescription(), apk.getDescription().contains(version));
    }
}
