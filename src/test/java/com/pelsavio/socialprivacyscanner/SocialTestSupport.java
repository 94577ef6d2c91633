package com.pelsavio.socialprivacyscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.pelsavio.socialprivacyscanner.base.FragmentCacheHelper;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Drives what a page would do in a WebView, which runs no page under Robolectric. */
final class SocialTestSupport {
    /** Facebook scan JSON as the page script reports it: two risky items of three. */
    static final String FB_SCAN = "{\"groups\":[{\"id\":\"timeline\",\"tag\":\"Timeline\",\"items\":["
            + "{\"id\":\"34\",\"title\":\"Who can see what others post?\",\"current\":\"0\","
            + "\"values\":{\"0\":\"Public\",\"1\":\"Friends\",\"2\":\"Only me\"},\"risks\":[\"0\"]},"
            + "{\"id\":\"24\",\"title\":\"Search engines link to your timeline?\",\"current\":\"1\","
            + "\"values\":{\"0\":\"null\",\"1\":\"null\"},\"risks\":[\"1\"]},"
            + "{\"id\":\"31\",\"title\":\"Review tags\",\"current\":\"1\",\"values\":{\"0\":\"null\",\"1\":\"null\"},\"risks\":[\"0\"]}]}]}";

    private SocialTestSupport() {
    }

    /** What the application sets up at start, and the scanner's process-wide state cleared. */
    static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        com.pelsavio.tmmssuite.consumer.ProviderConfig.setAppContext(app);
        Field prefs = SharedPreferenceControl.class.getDeclaredField("mSharedPreferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
        FragmentCacheHelper.getInstance().clear();
        PrivacyScannerMainEntry.firstEntryAfterStart = true;
        return app;
    }

    static void finishPage(WebView view, String url) {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle(0);
    }

    /** Calls a method of a JavaScript bridge object the code added to the WebView. */
    static void callBridge(WebView view, String name, String method, String... args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(name);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle(100);
        }
    }
}
