package com.pelsavio.tmmssuite.wtp.browseroper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.consumer.wtp.startup.WtpStartup;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.ext.wtp.AlertPackageRegistry;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4FaceBook;
import com.pelsavio.tmmssuite.ext.wtp.action.RealtimeAlert4WhatsApp;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/**
 * A dangerous link in a chat (Safe IM) or in an app's in-app browser, as the accessibility
 * handlers read it from the screen, opens the app's block alert.
 */
@RunWith(RobolectricTestRunner.class)
public class ImProtectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WTPService service;

    @Before
    public void setUp() {
        AppContextProvider.set(AppContextHolder.context, app);
        StandInServer server = StandInServer.get();
        WtpSettings.getInstance().setWrsStatus(true);
        server.rateUrl("prize.example", 76, 15, 3);
        server.rateUrl("trap.example", 76, 15, 3);
        AlertPackageRegistry.registerAlerts(app);
        AlertPackageRegistry.refreshBrowserPackages();
        // What MainService runs at start: the browser module with its actions.
        new WtpStartup().init();
        // The user has accepted the EULA; with no licence from the server that enables the features.
        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        service = Robolectric.buildService(WTPService.class).create().get();
        service.onServiceConnected();
        shadowOf(app).clearNextStartedActivities();
    }

    private static AccessibilityNodeInfo node(String pkg, String cls, CharSequence text, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(pkg);
        node.setClassName(cls);
        node.setText(text);
        node.setVisibleToUser(true);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        return node;
    }

    private void show(AccessibilityNodeInfo root) {
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(root.getPackageName());
        service.onAccessibilityEvent(event);
    }

    private boolean alertShown(Class<?> alert) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            // The popup check is posted with a delay: let the clock run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && alert.getName().equals(next.getComponent().getClassName())) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void dangerousChatLinkOpensTheChatAlert() throws Exception {
        show(node("com.whatsapp", "android.widget.TextView", "You won! http://prize.example/claim"));
        assertTrue(alertShown(RealtimeAlert4WhatsApp.class));
    }

    @Test
    public void dangerousInAppPageIsClosedWithTheAlert() throws Exception {
        AccessibilityNodeInfo close = node("com.facebook.katana", "android.widget.ImageView", null);
        close.setContentDescription("Close browser");
        AccessibilityNodeInfo bar = node("com.facebook.katana", "android.widget.LinearLayout", null, close);
        AccessibilityNodeInfo root = node("com.facebook.katana", "android.widget.FrameLayout", null,
                bar, node("com.facebook.katana", "android.widget.TextView", "https://trap.example/offer"));

        show(root);
        assertTrue(alertShown(RealtimeAlert4FaceBook.class));
        assertTrue(shadowOf(close).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
    }

    @Test
    public void dangerousInAppPageIsClosedByTheCloseLabelOfTheAppsLanguage() throws Exception {
        // Facebook in a language the built-in labels lack: the service takes its label from the app.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        ShadowPackageManager.resources.put("com.facebook.katana", new Resources(app.getAssets(), null, null) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return "close_button".equals(name) ? 1 : 0;
            }

            @Override
            public String getString(int id) {
                return "Tutup browser";
            }
        });
        service = Robolectric.buildService(WTPService.class).create().get();
        service.onServiceConnected();

        AccessibilityNodeInfo close = node("com.facebook.katana", "android.widget.ImageView", null);
        close.setContentDescription("Tutup browser");
        AccessibilityNodeInfo bar = node("com.facebook.katana", "android.widget.LinearLayout", null, close);
        AccessibilityNodeInfo root = node("com.facebook.katana", "android.widget.FrameLayout", null,
                bar, node("com.facebook.katana", "android.widget.TextView", "https://trap.example/offer"));

        // The label is read from the app off the main thread: the page is shown until it is closed.
        for (int i = 0; i < 50 && !shadowOf(close).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK); i++) {
            show(root);
            Thread.sleep(100);
        }
        assertTrue(shadowOf(close).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        assertTrue(alertShown(RealtimeAlert4FaceBook.class));
    }
}
