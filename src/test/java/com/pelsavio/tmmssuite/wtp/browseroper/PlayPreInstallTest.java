package com.pelsavio.tmmssuite.wtp.browseroper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.wtp.startup.WtpStartup;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** An app page in Google Play, as the accessibility service reads it, brings the pre-install toast and the app-info popup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayPreInstallTest.ShadowNodeById.class)
public class PlayPreInstallTest {

    /** Finds nodes by view id in the node tree, as the system does for a real window. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowNodeById extends ShadowAccessibilityNodeInfo {
        @RealObject
        private AccessibilityNodeInfo node;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            if (id.equals(node.getViewIdResourceName())) {
                found.add(node);
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                found.addAll(node.getChild(i).findAccessibilityNodeInfosByViewId(id));
            }
            return found;
        }
    }

    private static WTPService connectedService(Application app) {
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.setPreInstallSwitchStatus(true);
        ShadowSettings.setCanDrawOverlays(true);
        new WtpStartup().init();
        WTPService service = Robolectric.buildService(WTPService.class).create().get();
        service.onServiceConnected();
        return service;
    }

    /** A Play window holding a text view for each id and text given. */
    private static AccessibilityNodeInfo window(String... idsAndTexts) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("com.android.vending");
        root.setClassName("android.widget.FrameLayout");
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            shadowOf(root).addChild(text(idsAndTexts[i], idsAndTexts[i + 1]));
        }
        return root;
    }

    private static AccessibilityNodeInfo text(String id, String value) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName("com.android.vending");
        node.setClassName("android.widget.TextView");
        node.setViewIdResourceName("com.android.vending:id/" + id);
        node.setText(value);
        return node;
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void appPageShowsTheToastAndThePopup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WTPService service = connectedService(app);

        shadowOf(service).setRootInActiveWindow(window("title_title", "Torch Deluxe", "title_creator", "Bright Apps Ltd"));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.vending");
        service.onAccessibilityEvent(event);

        String hint = app.getString(R.string.pre_install_hint);
        assertTrue(waitFor(() -> ShadowToast.showedToast(hint)));
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        BooleanSupplier popupShown = () -> {
            for (View view : windows.getViews()) {
                if (view.findViewById(R.id.ll_scanning_body) != null) {
                    return true;
                }
            }
            return false;
        };
        assertTrue(waitFor(popupShown));

        // Leaving the app page takes the popup away.
        shadowOf(service).setRootInActiveWindow(window());
        service.onAccessibilityEvent(event);
        assertTrue(waitFor(() -> !popupShown.getAsBoolean()));
    }

    @Test
    public void nextAppPageWithOnlyASubtitleGetsItsOwnPopup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WTPService service = connectedService(app);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View[] popup = new View[1];
        BooleanSupplier newPopup = () -> {
            for (View view : windows.getViews()) {
                if (view.findViewById(R.id.ll_scanning_body) != null && view != popup[0]) {
                    popup[0] = view;
                    return true;
                }
            }
            return false;
        };
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.vending");

        shadowOf(service).setRootInActiveWindow(window("title_title", "Torch Deluxe", "title_creator", "Bright Apps Ltd"));
        service.onAccessibilityEvent(event);
        assertTrue(waitFor(newPopup));

        // A linked app whose page names its developer in the subtitle only.
        shadowOf(service).setRootInActiveWindow(window("title_title", "Notes Plus", "subtitle_text", "Quiet Tools"));
        service.onAccessibilityEvent(event);
        assertTrue(waitFor(newPopup));
    }
}
