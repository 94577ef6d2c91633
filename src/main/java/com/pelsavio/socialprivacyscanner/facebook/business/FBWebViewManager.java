/*
 * Abstract base for State implementations that drive one static WebView shared by every instance.
 * It builds a script library by concatenating the files whose paths UpdateSocialAgent gives,
 * prefixed so it can be loaded as a javascript: URL, and caches it in jsLib. setWebView configures
 * the shared view once and registers FBJScriptNotifyHandler as "external", and setHandler sends
 * that handler's messages to the given Handler. setContext must come before setWebView when no
 * view is passed, and setWebView before the user-agent setters.
 */
package com.pelsavio.socialprivacyscanner.facebook.business;

import android.content.Context;
import android.os.Handler;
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
import java.io.InputStreamReader;

public abstract class FBWebViewManager implements State {

    protected static WebView WEB_VIEW;

    private static Context mContext;
    private Handler mHandler;

    public static String jsLib = "";
    /**
     * Builds the library if needed and returns the cached string, which stays empty when loading
     * failed.
     */
    public static String GetJsLib(){
        initJSLib();
        return jsLib;
    }
    
    /**
     * Appends each line plus "\n"; empty paths and missing files are skipped with a log line, but
     * any IOException makes the whole result null.
     */
    private static String getScript(String ... scriptFiles) {
    	if(scriptFiles == null)
    		return null;
    	
    	StringBuilder scriptlist = new StringBuilder();
    	try {	    	
	        for(String s: scriptFiles) {
	        	if(TextUtils.isEmpty(s))
	        		continue;
	            File file = new File(s);
	            Logger.debug("[Script] loading:"+file.getPath());
	            if(file.exists()) {
		            FileInputStream fis = new FileInputStream(file);
		            try {
		            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		            String data = null;
		            while ((data = reader.readLine()) != null) {
		                scriptlist.append(data);
		                scriptlist.append("\n");
		            }
		            reader.close();
		            } finally {
		            fis.close();
		            }
	            }
	            else {
	            	Logger.debug("[Script] error:"+file.getPath()+" not found");
	            }
	        }
    	}
    	catch(IOException e) {
    		e.printStackTrace();
    		return null;
    	}
    	
    	return scriptlist.toString();
    }

    private static void initJSLib() {
        // Built only while jsLib is empty. A null from getScript leaves it empty, so it is retried.
        if ("".equals(jsLib)) {
            Logger.info("init js lib");
            String js = getScript(UpdateSocialAgent.getJQueryPath(),
                    		  				  UpdateSocialAgent.getJQueryJsonPath(),
            		                          UpdateSocialAgent.getSprintfPath(),
            		                          UpdateSocialAgent.getPUtilPath(),
            		                          UpdateSocialAgent.getContextHelperPath(),
            		                          UpdateSocialAgent.getFBConstantsPath(),
            		                          UpdateSocialAgent.getFBFixerPath(),
            		                          UpdateSocialAgent.getFBFixerHelperPath(),
            		                          UpdateSocialAgent.getFBScannerPath(),
            		                          UpdateSocialAgent.getFBScannerHelperPath(),
            		                          UpdateSocialAgent.getMFBConstantsPath(),
            		                          UpdateSocialAgent.getMFBScannerPath(),
            		                          UpdateSocialAgent.getMFBScannerHelperPath(),
            		                          UpdateSocialAgent.getMFBFixerPath(),
            		                          UpdateSocialAgent.getMFBFixerHelperPath(),
            		                          UpdateSocialAgent.getFPSAJavaScriptPath());
            if (js != null) {
                // If every file is missing, js is "" rather than null, so jsLib becomes just the
                // prefix, is no longer empty and is never rebuilt.
                jsLib = "javascript:" + js;
            }
        }
    }

    public FBWebViewManager() {
        // Each new instance retries building the library while it is still empty.
        initJSLib();
        Logger.debug("FBWebViewManager initialized");
    }

    @Override
    public abstract void start();

    @Override
    public abstract void process(String data);

    @Override
    public abstract void error(int errno, String message, String baseUrl);

    @Override
    public void cancel() {
        // Stops any load and wipes form data, history and the cache including disk files; does
        // nothing before setWebView.
        if (WEB_VIEW != null) {
            WEB_VIEW.stopLoading();
            WEB_VIEW.clearFormData();
            WEB_VIEW.clearHistory();
            WEB_VIEW.clearCache(true);
        }
    }

    public void setDefaultWebViewUserAgent() {
        // An empty string makes the WebView fall back to its default user agent.
        WEB_VIEW.getSettings().setUserAgentString("");
    }

    public void setGalaxyNexusWebViewUserAgent() {
        // Replaces the desktop user agent set in setWebView with a fixed mobile one.
        String userAgent = "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
        WEB_VIEW.getSettings().setUserAgentString(userAgent);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
        // The handler is stored statically in FBJScriptNotifyHandler, so the last call on any
        // instance receives every JavaScript callback.
        FBJScriptNotifyHandler.setCallbackHandler(mHandler);
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * Method for setting the web view object
     *
     * @param webView The web view object
     */
    public void setWebView(WebView webView, WebViewClient client) {
        // Only the first call configures anything; later calls ignore both arguments, including a
        // different client.
        if (WEB_VIEW == null) {
            Logger.info("setting web view object");
            // A null webView falls back to a new one built on mContext, which therefore must be
            // set first.
            WEB_VIEW = (webView == null) ? new WebView(mContext) : webView;

            WebSettings webSettings = WEB_VIEW.getSettings();
            webSettings.setBuiltInZoomControls(true);
            // A failure while enabling JavaScript or preparing the view is printed and
            // configuration goes on.
            try{
            	webSettings.setJavaScriptEnabled(true);
            	ViewUtil.prepareWebView(WEB_VIEW);
            }catch(Exception e){
            	e.printStackTrace();
            }
            // Starts with a desktop browser user agent; the two setters above replace it.
            webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.2; Win64; x64; rv:16.0.1) Gecko/20121011 Firefox/16.0.1");
            webSettings.setAppCacheEnabled(false);
            webSettings.setDatabaseEnabled(false);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);

            WEB_VIEW.setWebViewClient(client);
            // Pages reach the @JavascriptInterface methods through the "external" object; the new
            // instance shares the class's static state.
            WEB_VIEW.addJavascriptInterface(new FBJScriptNotifyHandler(), "external");
        }
    }
}
