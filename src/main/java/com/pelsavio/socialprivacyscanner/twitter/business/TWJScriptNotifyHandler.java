/*
 * Bridges calls from page JavaScript, which TWWebViewManager exposes under the name "external",
 * into Android Handler messages. Config and scan results travel as Bundle strings under
 * "updatesetting" and "scan", and a login notice goes as an empty LOGGED_TASK message. Every
 * instance posts to one static Handler, so the last setCallbackHandler call decides who receives
 * all messages, and nothing is sent while it is null.
 */
package com.pelsavio.socialprivacyscanner.twitter.business;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.pelsavio.tmmssuite.core.sys.Logger;

public class TWJScriptNotifyHandler {
    public static final int SCAN_TASK = 3;
    public static final int UPDATE_SETTING_TASK = 2;
    public static final int LOGGED_TASK = 4;
    /**
     * Shared by all instances and replaced by TWWebViewManager.setHandler.
     */
    private static Handler sHandler;

    public TWJScriptNotifyHandler() {

    }

    public static void setCallbackHandler(Handler handler) {
        TWJScriptNotifyHandler.sHandler = handler;
    }

    /**
     * Runs on a WebView background thread; sendMessage hands the result over to the Handler's own
     * thread.
     */
    @JavascriptInterface
    public void notifyConfigResult(String result) {
        Logger.debug("notifyConfigResult()- " + result);
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("updatesetting", result);
        msg.setData(bundle);
        msg.what = UPDATE_SETTING_TASK;
        if (sHandler != null) {
            sHandler.sendMessage(msg);
        }
    }

    @JavascriptInterface
    public void notifyScanResult(String result) {
        Logger.debug("notifyScanResult()- " + result);
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("scan", result);
        msg.setData(bundle);
        msg.what = SCAN_TASK;
        if (sHandler != null) {
            sHandler.sendMessage(msg);
        }
    }

    @JavascriptInterface
    public void notifyLoggedIn() {
        Logger.debug("notifyLoggedIn()");
        if (sHandler != null) {
            sHandler.sendEmptyMessage(LOGGED_TASK);
        }
    }

    public void log(String msg) {
        Logger.debug(msg);
    }
}
