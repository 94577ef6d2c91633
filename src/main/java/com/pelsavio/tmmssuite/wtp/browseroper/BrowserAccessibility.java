package com.pelsavio.tmmssuite.wtp.browseroper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.core.util.PathUtils;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.BrowserHistoryChecker;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserAccessibility extends BaseAccessibility implements AccessibilityEventHandler {
	private static final String TAG="BrowserAccessibility";

    private static final Object LOCK=new Object();
	private static final String[] WEBVIEW_CLASS_NAMES={"android.webkit.WebView","android.widget.ListView"};
	private static final List<String> WEBVIEW_CLASS_LIST=Collections.unmodifiableList(Arrays.asList(WEBVIEW_CLASS_NAMES));
	private static final String[] BROWSER_PACKAGE_NAMES={"browser","com.android.browser.history","com.sec.android.app.sbrowser.browser","com.amazon.cloud9"};
	private static final List<String> BROWSER_PACKAGE_LIST=Collections.unmodifiableList(Arrays.asList(BROWSER_PACKAGE_NAMES));
	private static final Pattern[] URL_PATTERNS={Patterns.WEB_URL,Patterns.IP_ADDRESS};
	private static final int URL_EVENT_MASK=TYPE_VIEW_TEXT_SELECTION_CHANGED|TYPE_VIEW_FOCUSED|TYPE_WINDOW_CONTENT_CHANGED|TYPE_WINDOW_STATE_CHANGED;
	
	private static int topMarginPx = 0;
	private static int urlEditBoxTopPx = 0;
	private static int rightMarginPx = 0;
	private static int urlEditBoxLeftPx = 0;
	private static String pendingUrl = null;
	private static String focusedUrl = null;
	private static String currentPackage = null;
	private static String lastSentUrl = null;
	private static String lastSentPackage = null;
	private static long lastSentTime = 0;
	private static Map<String,Integer> browserEventMasks=new HashMap<String,Integer>();
	private static boolean browsersRegistered = false;

	private int repeatCount = 0;
	private long lastEventTime = 0;
	
	/**
	 * Returns null for empty input, and the input unchanged if it already passes isUrl. Otherwise
	 * it returns the first http match, with a scheme added, trying WEB_URL before IP_ADDRESS. If
	 * only non-http matches exist, the last one is returned; with no match at all the result is
	 * "".
	 */
	public static String extractUrl(String input){
		if (TextUtils.isEmpty(input)){
			return null;
		}
		if(isUrl(input)){
			return input;
		}
		String targetUrl="";
		for(Pattern pattern:URL_PATTERNS){
			Matcher matcher = pattern.matcher(input);
			while (matcher.find()) {
				targetUrl = matcher.group();
				Logger.debug(TAG,"Matched: "+targetUrl);
				if(BrowserHistoryChecker.isHttpUrl(targetUrl))
					return BrowserHistoryChecker.addHttpScheme(targetUrl);
				else
					Logger.warn(TAG, "Unsupported protocol: " + targetUrl);
			}
		}
		return targetUrl;
	}
	
	public BrowserAccessibility(AccessibilityService service,
			AccessibilityServiceInfo serviceInfo)
	{
		super(service,Build.VERSION_CODES.JELLY_BEAN);

		topMarginPx=dp2px(12);
		rightMarginPx=dp2px(10);
		urlEditBoxTopPx = dp2px(65);
		urlEditBoxLeftPx = m_Service.getResources().getDisplayMetrics().widthPixels/2;
		Logger.verbose(TAG, "URL_EIDT_BOX_TOP_IN_PX: " + urlEditBoxTopPx);
		Logger.verbose(TAG, "URL_EDIT_BOX_LEFT_IN_PX: " + urlEditBoxLeftPx);
		configure(serviceInfo);
	}
	
	/**
	 * Runs once per process because the flag is static. It adds a fixed list plus any installed
	 * package exposing a provider authority in BROWSER_PACKAGE_LIST. An exception ends the scan
	 * early, but the flag is still set, so the scan is never retried.
	 */
	private void registerBrowsers(){
		if(browsersRegistered)
			return;
		browserEventMasks.put("com.google.android.browser",URL_EVENT_MASK);
		browserEventMasks.put("com.android.browser", URL_EVENT_MASK);
		browserEventMasks.put("com.htc.sense.browser", URL_EVENT_MASK);
		browserEventMasks.put("com.asus.browser", URL_EVENT_MASK);
		browserEventMasks.put("com.amazon.cloud9", URL_EVENT_MASK);
		browserEventMasks.put("com.chrome.beta", URL_EVENT_MASK);
		browserEventMasks.put("com.android.chrome", URL_EVENT_MASK);
		browserEventMasks.put("com.sec.android.app.sbrowser", URL_EVENT_MASK);
		try{
			Logger.info(TAG,"List all system browsers ...");
			PackageManager pm = PackageUtils.getPackageManager();
			List<String> packageNames = PackageUtils.getInstalledPackageNames(true);
			for (String name : packageNames) {
				PackageInfo packageInfo = pm.getPackageInfo(name, PackageManager.GET_PROVIDERS);
				if (packageInfo != null && packageInfo.providers != null) {
					for (ProviderInfo info : packageInfo.providers) {
						if (isBrowserAuthority(info.authority)) {
							Logger.warn(TAG, "System browser: " + info.packageName);
							if(!browserEventMasks.containsKey(info.packageName)){
								Logger.warn(TAG, "Add system browser: " + info.packageName);
								browserEventMasks.put(info.packageName, URL_EVENT_MASK);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		browsersRegistered = true;
	}
	
	
	/**
	 * For com.android.browser, any class containing ".FrameLayout" qualifies, not only
	 * android.widget.FrameLayout.
	 */
	private boolean isBrowserWindow(String packageName,String className){
		boolean shouldHandle = className.contains("EditText") ||
				className.contains("TextView") ||
				className.contains("ChromeTabbedActivity")||
				className.contains(".WebView") ||
				className.contains("com.uc.framework.ui.customview") ||
				className.contains("android.widget.FrameLayout");
		if(packageName.contains(".chrome")){
			return shouldHandle;			
		}else if(packageName.contains("com.android.browser")){
			return shouldHandle || className.contains(".FrameLayout");
		}else{
			return shouldHandle;
		}
	}
	
	private boolean isWebViewFocus(int type,String className) {
		return type == TYPE_VIEW_FOCUSED && isWebViewClass(className);
	}
	
	private boolean hasCloseButton(AccessibilityNodeInfo source) {
		// View-id lookup needs API 18, so on older versions this is always false. Each parent
		// fetched while walking up is recycled; the starting node is left to the caller.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			List<AccessibilityNodeInfo> buttonNodes = source.findAccessibilityNodeInfosByViewId("com.android.chrome:id/close_button");
			if (buttonNodes != null && buttonNodes.size() > 0) {
				recycleNodes(buttonNodes);
				return true;
			}
			AccessibilityNodeInfo parent = source.getParent();
			if (parent != null) {
				boolean result = hasCloseButton(parent);
				parent.recycle();
				return result;
			}
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean searchUrlNode(AccessibilityNodeInfo node, Rect windowRect, float scale, boolean prefferMenu) {
		Logger.trace(TAG, "Current SearchDepth: " + getCurrentDepth());
		if (node == null || !isAvailable())
		{
			Logger.info(TAG, "No AccessibilityNodeInfo");
			return false;
		}
		Rect nodeRect = new Rect();
		node.getBoundsInScreen(nodeRect);
		final int windowTop = windowRect.top;
		final int windowLeft = windowRect.left;
		// Only nodes whose top lies within the top margin plus the scaled edit-box offset of the
		// window top, and whose left edge lies in the left half of the screen, can hold the
		// address bar. For example, at scale 1 that band is 12dp + 65dp = 77dp deep. Anything
		// outside it is rejected along with its whole subtree.
		if (	(nodeRect.top - windowTop) > (topMarginPx + urlEditBoxTopPx * scale) ||
				(nodeRect.left - windowLeft) > (urlEditBoxLeftPx * scale)
			)		
		{
			return false;
		}
		
		// This repeats the limit against the absolute screen top rather than the window offset, so
		// a window placed low on screen yields no url.
		if (nodeRect.top > (topMarginPx + urlEditBoxTopPx * scale) ) {
			Logger.debug(TAG, "ignore " + node.getClassName() + ", text: " + node.getText());
			return false;
		}
		
		String className = "" + node.getClassName();
		if (WEBVIEW_CLASS_LIST.contains(className)) {
			return false;
		}
	
		String packageName = "" + node.getPackageName();
		if (node.getChildCount() == 0 && node.getClassName() != null) {
			String imageDescription = "" + node.getContentDescription();
			// Returning true from any node ends the whole search, so this leaf silently stops url
			// detection for the window.
			if (node.getClassName().toString().contains("ImageButton")
					&& imageDescription.equalsIgnoreCase("share via tweet")) {
				Logger.info(TAG, "Ignore tweet internal chrome");
				return true;
			}
	
			if (!TextUtils.isEmpty(node.getText())) {
				if (isTextClass(node.getClassName().toString())) {
					Logger.verbose(TAG, "Text: " + node.getText() + ", " + nodeRect);
					String text = "" + node.getText();
					String targetUrl = extractUrl(text);
	
					// A trusted url also ends the search without a check being sent.
					if (BrowserHistoryChecker.isTrustedUrl(targetUrl)) {
						return true;
					} else if (isUrl(targetUrl)) {
						Logger.debug(TAG, "Url: " + targetUrl + ", " + nodeRect);
						int screenWidth = m_Service.getResources().getDisplayMetrics().widthPixels;
						int urlBoxRight = screenWidth - nodeRect.right;
	
						// With prefferMenu set, a text box reaching within the scaled right margin
						// of the screen edge is passed over. It still returns true below, which
						// ends the search without sending anything.
						if (!prefferMenu || (urlBoxRight > (rightMarginPx * scale))) {
							Logger.debug(TAG, "candidate url: " + targetUrl + ", " + nodeRect);
							// LOCK guards the static url state shared by every instance.
							// currentPackage is set first because sendUrlCheck reads it and clears
							// it.
							synchronized (LOCK) {
								currentPackage = packageName;
							
								// A url in a focused node is held in focusedUrl. The next url
								// found in an unfocused node flushes the held one first, so an
								// address typed into the bar is checked once focus leaves it.
								if (node.isFocused()) {
									focusedUrl = targetUrl;
								} else if (!TextUtils.isEmpty(focusedUrl)) {
									sendUrlCheck(focusedUrl);
									focusedUrl = null;
								}
	
								pendingUrl = targetUrl;
								// A focused edit box keeps its url pending; other nodes are checked at once
								if (node.getClassName().toString().contains("TextView")
										|| !node.isFocused()) {
									sendUrlCheck(pendingUrl);
									pendingUrl = null;
								}
							}
						}
						return true;
					}
				}
			}
		} else {
			// Depth rises and falls around each recursive call so the counter tracks nesting.
			// Every child is recycled after its call, and the first child returning true stops the
			// scan.
			if(!reachMaxDepth()){
				for (int i = 0; i < node.getChildCount(); i++) {
					AccessibilityNodeInfo child = node.getChild(i);
					if (child != null) {
						increaseDepth();
						boolean ret = searchUrlNode(child, windowRect, scale, prefferMenu);
	
						child.recycle();
						decreaseDepth();
						if (ret)
							return true;
					}
				}
			}			
		}
		return false;
	}
	
	private static boolean isUrl(String input){
		if(TextUtils.isEmpty(input))
			return false;
		input=input.trim();
		if (input.contains(".") &&
				!input.endsWith(".") &&
				!input.startsWith(".") &&
				!input.startsWith("file://") &&
				!input.contains(" ")) 
		{
			return true;
		}
		return false;
	}
	
	private boolean isBrowserAuthority(String authorities)
	{
		if (TextUtils.isEmpty(authorities)) {
			return false;
		}
		// One provider may declare several authorities separated by ';'. Each is trimmed and must
		// match an entry exactly.
		String[] subs=authorities.split(";");
		for (String sub:subs){
			if(BROWSER_PACKAGE_LIST.contains(sub.trim()))
				return true;
		}
		return false;
	}
	private boolean isWebViewClass(String className)
	{
		return className.contains(".WebView") || className.contains(
				"com.uc.browser.InnerUCMobile");
	}
	private boolean isFrameLayout(String className)
	{
		return className.contains(".FrameLayout");
	}
	private boolean isTextClass(String className)
	{
		return className.contains("EditText") || className.contains("TextView") ||className.contains(
				"com.uc.framework.ui.customview");
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void sendUrlCheck(String url){
		// currentPackage is cleared after every call, so each call needs it set again beforehand.
		if (TextUtils.isEmpty(currentPackage) || TextUtils.isEmpty(url)) {
			return;
		}
		// The same url from the same package within 2000 ms is dropped. The window counts from the
		// last real send, because lastSent* changes only when a message goes out.
		if (!TextUtils.isEmpty(lastSentUrl) && lastSentUrl.equals(url) && 
			!TextUtils.isEmpty(lastSentPackage) && lastSentPackage.equals(currentPackage)
			&& System.currentTimeMillis() - lastSentTime < 2000L) {
				Logger.debug(TAG, "duplicated url: " + url);
		} else {
			Logger.debug(TAG, "send check url: " + url);
			BrowserHistoryChecker.getInstance().sendUrlMessage(
					BrowserHistoryChecker.MessageType.MSG_CHECK_URL_1FOR1, 
					url, currentPackage);
			lastSentUrl = url;
			lastSentPackage = currentPackage;
			lastSentTime = System.currentTimeMillis();
		}
		currentPackage = null;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void configure(AccessibilityServiceInfo serviceInfo){
		// Flags are ORed in so event types and flags already set on this serviceInfo are kept.
		// registerBrowsers must run before preparePackage, which receives the map's keys.
		serviceInfo.eventTypes |= URL_EVENT_MASK;
		serviceInfo.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;
		serviceInfo.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		registerBrowsers();
		preparePackage(browserEventMasks.keySet(), A11Y_PKG_FOR_BROWSER, serviceInfo);
	}

	@Override
	public boolean needToHandleEvent(AccessibilityEvent event) {
		if (!super.needToHandleEvent(event))
			return false;
		if( !(m_WtpSettings.isWrsStatus() || m_WtpSettings.get(WtpSettings.pcStatus)))
			return false;
		boolean blocked = BrowserHistoryChecker.getInstance().isBlockedUrl("LicenseCheck4Wtp");
        if(!blocked)
            return false;
        int type=event.getEventType();
		String packageName=event.getPackageName().toString();
		String className = ""+event.getClassName();
		if (TextUtils.isEmpty(className) || !isBrowserWindow(packageName, className)){
			return false;
		}
		if (!browserEventMasks.keySet().contains(packageName)){
			return false;
		}
		// Event types outside the package's registered mask are dropped.
		if((browserEventMasks.get(packageName)&type)==0){
			return false;
		}
		if( !m_WtpSettings.isEnabled(packageName))
            return false;
		if(ImBlockAccessibility.isSecondaryAppForeground()) {
			Logger.info(TAG, "Ignore chrome tab event");
			return false;
		}
		
		tryShowToast(packageName);
		
		// Only the first non-text content change in a burst passes. The counter resets when more
		// than 5 s have gone by since the last accepted event, or when any other event arrives.
		if( type == TYPE_WINDOW_CONTENT_CHANGED && !isTextClass(className))
		{
			if (System.currentTimeMillis() - lastEventTime > 5 * 1000) {
				repeatCount = 0;
			} 
	        repeatCount++;
	        if(repeatCount > 1) {
	        	return false;
	        }
	        lastEventTime = System.currentTimeMillis();
		} else {
			repeatCount = 0;
		}

        return true;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		int type = event.getEventType();
		String typeStr = "" + AccessibilityEvent.eventTypeToString(type);
		String packageName = "" + event.getPackageName();
		Logger.warn(TAG, "Received: " + packageName + ", " + typeStr + ", " + event.getClassName());
		
		String className = event.getClassName().toString();
		// Blocks the event thread for 500 ms before the window tree is read.
		if (isFrameLayout(className)) {
			 PathUtils.sleep(500);
		}
		AccessibilityNodeInfo rootNode=null;
		// These events search from the active window root; all others start at the event source.
		if(isWebViewFocus(type,className)||isFrameLayout(className)){// search from the window root for these events
			rootNode=m_Service.getRootInActiveWindow();
		}else
			rootNode=event.getSource();
		if(rootNode != null){
			Rect windowRect = new Rect();
			rootNode.getBoundsInScreen(windowRect);
			Logger.debug(TAG, typeStr + ", class: " + className + ", rect: " + windowRect
					+ ", scale: " + getWindowScale(rootNode));
			
			boolean hasCloseButton = false;
			// A close button found near the node skips the search entirely.
			if((type == TYPE_WINDOW_CONTENT_CHANGED && isTextClass(className)) || isWebViewFocus(type,className)){
				long checkStartTime = System.currentTimeMillis();
				hasCloseButton = hasCloseButton(rootNode);
				long checkCost = System.currentTimeMillis() - checkStartTime;
				Logger.info(TAG, "hasCloseButton cost: " + checkCost);
			}
			if (!hasCloseButton) {
				initializeDepth();
				// prefferMenu is off for WebView focus, so the right-margin filter applies only to
				// other events.
				searchUrlNode(rootNode,windowRect,getWindowScale(rootNode),!(isWebViewFocus(type,className)));
				finalizeDepth();
			} else {	
				Logger.info(TAG, "hasCloseButton, ignored");
			}
			rootNode.recycle();
		}		
	}
	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy");
		super.onDestroy();
		if (isAvailable()) {			
			if (BrowserHistoryChecker.getInstance() != null) {
				BrowserHistoryChecker.getInstance().sendFlush();
			}
		}
	}
	
}
