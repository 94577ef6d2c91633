/*
 * Receives calls from page JavaScript (registered as "external" by FBWebViewManager) and turns
 * them into Messages for one static Handler. Config results are collected until the expected count
 * set by setFixConcernsCount runs down to zero, then all of them are sent as one message. Every
 * field is static, so all instances share the handler, count and collected results.
 * setCallbackHandler and setFixConcernsCount must be called before the script reports results.
 */
package com.pelsavio.socialprivacyscanner.facebook.business;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.ArrayList;

public class FBJScriptNotifyHandler {
    /**
     * Message.what codes; the public aliases let the receiving Handler switch on them.
     */
    private static final int UPDATE_SETTING = 0x02;
    private static final int SCAN = 0x03;
    private static final int LOGGED_IN = 0x04;
    public static final int UPDATE_SETTING_TASK = UPDATE_SETTING;
    public static final int SCAN_TASK = SCAN;
    public static final int LOGGED_TASK = LOGGED_IN;

    private static int sFixConcernsCount;
    private static ArrayList<Bundle> sConfigResults = new ArrayList<Bundle>();

    private static Handler sHandler;

    public FBJScriptNotifyHandler() {

    }

    public static void setCallbackHandler(Handler handler) {
        sHandler = handler;
    }

    public static void setFixConcernsCount(int count) {
        sFixConcernsCount = count;
        sConfigResults.clear();
    }

    public void log(String str) {
        Logger.debug(str);
    }

    /**
     * JavaScript interface methods run on a WebView background thread; sending to the Handler
     * moves the data onto the Handler's thread.
     */
    @JavascriptInterface
    public void notifyConfigResult(String configResult) {
        // Without a handler the result is dropped and the count is not decremented.
        if (sHandler == null)
            return;

        Logger.debug("notifyConfigResult()- " + configResult);
        // Example: with a count of 3, the third call sends one message holding all three bundles;
        // a call beyond the count takes it below zero, and no message is sent until it is reset.
        sFixConcernsCount--;

        Bundle bundle = new Bundle();
        bundle.putString("updatesetting", configResult);
        sConfigResults.add(bundle);

        Message message = null;
        if (sFixConcernsCount == 0) {
            Bundle listBundle = new Bundle();
            // Copies the list so the clear that follows does not empty the list inside the
            // message.
            listBundle.putParcelableArrayList("listBundle", new ArrayList<Bundle>(sConfigResults));
            sConfigResults.clear();
            message = Message.obtain();
            message.setData(listBundle);
            message.what = UPDATE_SETTING;

            if (sHandler != null) {
                sHandler.sendMessage(message);
            }
        }
    }

    @JavascriptInterface
    public void notifyLoggedIn() {
        Logger.debug("notifyLoggedIn()");

        if (sHandler != null) {
            sHandler.sendEmptyMessage(LOGGED_IN);
        }
    }

    @JavascriptInterface
    public void notifyScanResult(String string) {
        Logger.debug("notifyScanResult()- " + string);

        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("scan", string);
        message.setData(bundle);
        message.what = SCAN;

        if (sHandler != null) {
            sHandler.sendMessage(message);
        }
    }
}
