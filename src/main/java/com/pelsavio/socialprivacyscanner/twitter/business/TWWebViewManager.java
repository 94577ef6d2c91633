/*
 * Base for the WebView steps that TwitterScanController runs: subclasses implement start, process
 * and error, while this class owns one static WebView shared by every step and one static script
 * library built once from script files. The WebViewClient in TwitterScanController updates the
 * counters here on each page start and finish, and subclasses read them to decide whether to run
 * injected script. Callers must call setContext before setWebView when no WebView is passed, and
 * setWebView before start or any user-agent setter, since these use WEB_VIEW directly. Delayed
 * work goes through mDelayHandler on the main looper, so WebView calls stay on the UI thread.
 */
package com.pelsavio.socialprivacyscanner.twitter.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.socialprivacyscanner.inter.State;
import com.pelsavio.socialprivacyscanner.update.UpdateSocialAgent;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class TWWebViewManager implements State {
    /**
     * Holds "javascript:" followed by every library script in load order; it keeps its empty
     * initial value until a read succeeds, which is what initTwitterJSLib tests before loading.
     */
    public static String twjsLib = "";
    private static Context mContext;
    /**
     * Static so each step subclass drives the same WebView; only the first setWebView call assigns
     * it.
     */
    protected static WebView WEB_VIEW;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread; the client clears it
     * through removeAllPendingTasks on every page start and finish.
     */
    protected Handler mDelayHandler = new Handler(Looper.getMainLooper());
    protected boolean isPageStarted = false;
    protected long lastPageLoadedTime = -1;
    /**
     * Reset to zero on each page start and raised on a repeated finish of the same URL.
     */
    protected int pageFinishCount = 0;
    /**
     * Raised on each page start; TwitterConfigSetting reads it after its delay to choose between
     * layouts.
     */
    protected int pageLoadStartCount = 0;
    private Handler mHandler;

    public TWWebViewManager() {
        initTwitterJSLib();
        lastPageLoadedTime = System.currentTimeMillis();
        Logger.debug("TWWebViewManager initialized");
    }

    public static String GetTwitterJsLib() {
        initTwitterJSLib();
        return twjsLib;
    }

    /**
     * Concatenates the scripts in argument order, adding a newline after each line, and skips
     * empty paths and missing files with a log entry. Any IOException discards everything read so
     * far and returns null; if every path is skipped the result is empty. Example: scripts holding
     * "a" and "b\nc" give "a\nb\nc\n".
     */
    private static String getScript(String... paths) {
        if (paths == null) {
            return null;
        }

        BufferedReader in;
        String read;
        File file;
        InputStream inputStream;
        StringBuilder content = new StringBuilder();

        try {
            for (String path : paths) {
                if (!TextUtils.isEmpty(path)) {
                    file = new File(path);
                    Logger.debug("[Script] loading:" + file.getPath());
                    if (file.exists()) {
                        inputStream = new FileInputStream(file);
                        try {
                            in = new BufferedReader(new InputStreamReader(inputStream));
                            while ((read = in.readLine()) != null) {
                                content.append(read);
                                content.append("\n");
                            }
                            in.close();
                        } finally {
                            inputStream.close();
                        }
                    } else {
                        Logger.debug("[Script] error:" + file.getPath() + " not found");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return content.toString();
    }

    /**
     * Loads only while twjsLib still holds its initial value. A null from getScript leaves it
     * unchanged so the next call retries; any other result, even an empty one, is stored with the
     * prefix and is not reloaded.
     */
    private static void initTwitterJSLib() {
        if ("".equals(twjsLib)) {
            Logger.info("init twitter js lib");
            String js = getScript(UpdateSocialAgent.getJQueryPath(),
                    UpdateSocialAgent.getJQueryJsonPath(),
                    UpdateSocialAgent.getSprintfPath(),
                    UpdateSocialAgent.getPUtilPath(),
                    UpdateSocialAgent.getPCContextHelperPath(),
                    UpdateSocialAgent.getTWConstantsPath(),
                    UpdateSocialAgent.getTWScannerHelperPath(),
                    UpdateSocialAgent.getTWScannerPath(),
                    UpdateSocialAgent.getTWFixerHelperPath(),
                    UpdateSocialAgent.getTWFixerPath(),
                    UpdateSocialAgent.getTWSAJavaScriptPath()
            );
            if (js != null) {
                // The prefix lets the same string be passed to loadUrl as a script URL.
                twjsLib = "javascript:" + js;
            }
        }
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void cancel() {
        // Besides stopping the current load, clears stored form data, back history and the cache
        // including its disk files.
        if (WEB_VIEW != null) {
            WEB_VIEW.stopLoading();
            WEB_VIEW.clearFormData();
            WEB_VIEW.clearHistory();
            WEB_VIEW.clearCache(true);
        }
    }

    /**
     * Synchronized on this instance like the other counter methods, so each update is atomic
     * against the synchronized process methods in subclasses.
     */
    public synchronized void decFinishCount() {
        pageFinishCount--;
    }

    @Override
    public abstract void error(int errorCode, String description, String failingUrl);

    public synchronized void incFinishCount() {
        pageFinishCount++;
        lastPageLoadedTime = System.currentTimeMillis();
    }

    public synchronized void incLoadStartCount() {
        pageLoadStartCount++;
    }

    @Override
    public abstract void process(String param);

    /**
     * A null token removes every pending runnable and message, so a countdown from an earlier page
     * never fires after a new start or finish.
     */
    public void removeAllPendingTasks() {
        if (mDelayHandler != null) {
            mDelayHandler.removeCallbacksAndMessages(null);
        }
    }

    public synchronized void resetFinishCount() {
        pageFinishCount = 0;
        lastPageLoadedTime = System.currentTimeMillis();
    }

    public synchronized void resetLoadStartCount() {
        pageLoadStartCount = 0;
    }

    /**
     * Needs WEB_VIEW set by setWebView first; the string replaces the user agent for later loads.
     */
    public void setChromeWebViewUserAgent() {

        String userAgent = "";


        userAgent = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/68.0.3440.84 Safari/537.36";
        WEB_VIEW.getSettings().setUserAgentString(userAgent);

    }
    public void setDefaultWebViewUserAgent() {
        WEB_VIEW.getSettings().setUserAgentString("");
    }

    public void setGalaxyNexusWebViewUserAgent() {

        String userAgent = "";
        userAgent = "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) " +
                "AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
        WEB_VIEW.getSettings().setUserAgentString(userAgent);

    }

    /**
     * Also routes JavaScript bridge messages to this handler, because TWJScriptNotifyHandler keeps
     * one static handler.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
        TWJScriptNotifyHandler.setCallbackHandler(mHandler);
    }

    public void setUserAgentAvoidTwitterNewLayout() {
        WEB_VIEW.getSettings().setUserAgentString(
                "Mozilla/5.0 (Windows NT 6.3; Trident/7.0; rv:11.0) like Gecko");
    }

    /**
     * Only the first call does anything; later calls ignore both arguments, so the WebView and
     * client chosen first stay in use. With a null webView a new one is built from the context
     * given to setContext. JavaScript is enabled and the bridge is registered as "external", while
     * caching, databases and saved form data and passwords are turned off.
     */
    public void setWebView(final WebView webView, WebViewClient client) {
        if (WEB_VIEW == null) {
            Logger.info("setting web view object");

            if (webView == null) {
                WEB_VIEW = new WebView(mContext);
            } else {
                WEB_VIEW = webView;
            }

            WebSettings webSettings = WEB_VIEW.getSettings();
            webSettings.setBuiltInZoomControls(true);
            // A failure here is only logged, so setup continues with the remaining settings.
            try {
                webSettings.setJavaScriptEnabled(true);
                ViewUtil.configureWebView(WEB_VIEW);
            } catch (Exception e) {
                e.printStackTrace();
            }

            webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.3; Trident/7.0; rv:11.0) " +
                    "like Gecko");
            webSettings.setAppCacheEnabled(false);
            webSettings.setDatabaseEnabled(false);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);

            WEB_VIEW.setWebViewClient(client);
            WEB_VIEW.addJavascriptInterface(new TWJScriptNotifyHandler(), "external");
        }
    }

    @Override
    public abstract void start();
}
