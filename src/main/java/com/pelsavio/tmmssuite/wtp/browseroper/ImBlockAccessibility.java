/*
 * Watches accessibility events from a fixed set of messaging and social app packages and from a
 * browser package. It reads the web address shown in their in-app browser views and, when the
 * checker reports that the address is blocked, clicks the view's close button and queues a block
 * popup. needToHandleEvent gates each event on settings, the license key, event type, package, the
 * browser's source package and content-change bursts. onAccessibilityEvent then passes imPkgs
 * events to processEvent, which finds url and close nodes and lets scanNodeTree or
 * handleFacebookClose decide. Browser package events are judged as coming from
 * prevPkgBeforeChrome, the last secondaryPkgs package that needToHandleEvent saw.
 */
package com.pelsavio.tmmssuite.wtp.browseroper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.BrowserHistoryChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Counters, url caches and prevPkgBeforeChrome belong to each instance, while closeLabels and
 * appResources are static and shared by every instance.
 */
public class ImBlockAccessibility extends BaseAccessibility implements AccessibilityEventHandler {
	// 3rd Party IM + Chrome browser package names
	public static String lineAppPkg = "jp.naver.line.android";
	public static String whatsAppPkg = "com.whatsapp";
	public static String messengerPkg = "com.facebook.orca";
	public static String instagramPkg = "com.instagram.android";
    public static String twitterPkg = "com.twitter.android";
    public static String gmailPkg = "com.google.android.gm";
    public static String myMailPkg = "com.my.mail";
    public static String ruMailPkg = "ru.mail.mailapp";
    public static String chromePkg = "com.android.chrome";
    public static String facebookPkg = "com.facebook.katana";
    public static String facebookLitePkg = "com.facebook.lite";
    public static String snapchatPkg = "com.snapchat.android";
	/**
	 * Event types that setServiceConfig registers and the only types needToHandleEvent lets
	 * through; an event whose type shares no bit with this mask is dropped.
	 */
	private static final int eventMask = TYPE_WINDOW_STATE_CHANGED | TYPE_VIEW_FOCUSED | TYPE_WINDOW_CONTENT_CHANGED;

    // Packages remembered as the source of a following Chrome tab event
    private static String [] secondaryPkgs = new String[] {
            twitterPkg, facebookLitePkg, gmailPkg, myMailPkg, ruMailPkg
    };

    // Packages whose events are scanned for url bar and close button
    private static String [] imPkgs = new String[] {
    		lineAppPkg, instagramPkg, facebookPkg, snapchatPkg, chromePkg, messengerPkg
	};

	/**
	 * Close button labels matched against a node's content description in handleFacebookClose. The
	 * set only grows: defaults come from initCloseLabels, and localized text is added at start and
	 * on each locale change.
	 */
	private static Set<String> closeLabels = null;
    /**
     * Resources of facebookPkg, loaded once on the background thread in initCloseLabels and read
     * by addLocalizedCloseLabel; null until that thread has assigned it.
     */
    private static Resources appResources = null;
	
	/**
	 * Minimum gap in ms between two queued block popups for the same url, enforced by
	 * showBlockPopup.
	 */
	private static long popupIntervalMs = 700;
	
	/**
	 * Together with eventCount, limits bursts of content-change events in needToHandleEvent;
	 * scanNodeTree also resets eventCount when a url node has no text.
	 */
	private long lastEventTime = 0;
	private int eventCount = 0;

	/**
	 * Last time a block history message was sent for each url (shouldBlockUrl), and on the next
	 * line the last popup time (showBlockPopup). Each keeps only the 20 most recently used urls,
	 * so an evicted url counts as never seen.
	 */
	private LruCache<String, Long> urlTimes = new LruCache<String, Long>(20);
	private LruCache<String, Long> popupTimes = new LruCache<String, Long>(20);

	/**
	 * Last secondaryPkgs package seen by needToHandleEvent; browser package events are attributed
	 * to it and ignored while it is empty. No shown code clears it.
	 */
	private String prevPkgBeforeChrome = null;
	/**
	 * Locale string at the last label refresh, compared in onAccessibilityEvent to detect a locale
	 * change.
	 */
	private String currentLocale = null;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public ImBlockAccessibility(AccessibilityService service, AccessibilityServiceInfo info) {
		super(service, Build.VERSION_CODES.JELLY_BEAN);
		Logger.info("IMBlockAccessibility", "IMBlockAccessibility create");
        // The locale is recorded at construction, so the first event reloads labels only if the
        // locale has actually changed since then.
        currentLocale = m_Service.getResources().getConfiguration().locale.toString();
		setServiceConfig(info);
		initCloseLabels();
	}

	/**
	 * Looks up the url text view by the view id for pkgName; secondary packages and the browser
	 * package share one id. If nothing is found at this node, the lookup retries from each
	 * ancestor in turn up to the root. Returns null below JELLY_BEAN_MR2, and also when no id
	 * applies or no ancestor matches; callers treat null as having no url nodes.
	 */
	private List<AccessibilityNodeInfo> findUrlNodes(AccessibilityNodeInfo rootNode, String pkgName) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return null;
		}

		List<AccessibilityNodeInfo> nodeList = null;
		String nodeId = null;

		if (pkgName.equals(lineAppPkg)) {
			nodeId = "jp.naver.line.android:id/iab_header_url";
			nodeList = rootNode.findAccessibilityNodeInfosByViewId(nodeId);
		} else if (pkgName.equals(instagramPkg)) {
			nodeId = "com.instagram.android:id/text_subtitle";
			nodeList = rootNode.findAccessibilityNodeInfosByViewId(nodeId);
		} else if (pkgName.equals(snapchatPkg)) {
            nodeId = "com.snapchat.android:id/remote_webpage_addresstext";
            nodeList = rootNode.findAccessibilityNodeInfosByViewId(nodeId);
		} else if (pkgName.equals(facebookLitePkg)) {
            nodeId = "com.facebook.lite:id/text_subtitle";
            nodeList = rootNode.findAccessibilityNodeInfosByViewId(nodeId);
		} else if (isSecondaryPkg(pkgName) || pkgName.equals(chromePkg)) {
			nodeId = "com.android.chrome:id/url_bar";
			nodeList = rootNode.findAccessibilityNodeInfosByViewId(nodeId);
		}

		if (nodeList == null || nodeList.size() <= 0) {
			// Recursively go up the node tree
			AccessibilityNodeInfo parentNode =  rootNode.getParent();

			if (parentNode != null) {
				nodeList = findUrlNodes(parentNode, pkgName);
				// The parent is recycled only after the recursive lookup against it has returned.
				parentNode.recycle();
			}
		}

		return nodeList;
	}

	/**
	 * Chooses the scan root and the node lists for the event, runs scanNodeTree between the depth
	 * bracket calls, then recycles every list and the root. For facebookPkg and messengerPkg the
	 * lists start empty and handleFacebookClose fills them during the scan. Any exception is
	 * printed and the event is dropped.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void processEvent(AccessibilityEvent event) {
		AccessibilityNodeInfo rootNode = null;

		try {
			// Concatenation turns a null package name into the text "null", so the equals checks
			// below cannot throw on it.
			String pkgName = event.getPackageName() + "";

			List<AccessibilityNodeInfo> urlNodes = null;
			List<AccessibilityNodeInfo> closeNodes = null;

			// Facebook and Messenger are scanned from the active window root
			if(pkgName.equals(facebookPkg) || pkgName.equals(messengerPkg)) {
				// The whole active window is scanned, so the url and close nodes need not lie
				// under the event's source node.
				rootNode = m_Service.getRootInActiveWindow();
				urlNodes = new ArrayList<AccessibilityNodeInfo>();
				closeNodes = new ArrayList<AccessibilityNodeInfo>();
			} else {
				rootNode = event.getSource();
				if (rootNode != null) {
					// Find url bar and close button for Chrome or 3rd party IM
					urlNodes = findUrlNodes(rootNode, pkgName);
					closeNodes = findCloseButtons(rootNode, pkgName);
				}
			}

			if (rootNode != null) {
				if (pkgName.equalsIgnoreCase(chromePkg)) {
					// A browser event with no close button node is skipped; only views that expose
					// the close button id are scanned.
					if (closeNodes == null || closeNodes.size() == 0) {
						Logger.info("IMBlockAccessibility", "Chrome events without close button, maybe from browser");
						recycleNodes(urlNodes);
						recycleNodes(closeNodes);
						rootNode.recycle();
						return;
					}
				}

				// initializeDepth and finalizeDepth bracket the scan whose recursion is tracked by
				// increaseDepth, decreaseDepth and reachMaxDepth.
				initializeDepth();
				scanNodeTree(rootNode, pkgName, urlNodes, closeNodes);
				finalizeDepth();

				recycleNodes(urlNodes);
				recycleNodes(closeNodes);
				rootNode.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether the page under rootNode must be blocked and acts on it. For facebookPkg and
	 * messengerPkg it walks the tree depth first, checks each leaf with handleFacebookClose, and
	 * returns true as soon as one leaf does. For other packages it reads the url nodes, asks
	 * shouldBlockUrl, and on a block clicks every ImageView or ImageButton close node and queues a
	 * popup; on that path every exit returns true.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean scanNodeTree(AccessibilityNodeInfo rootNode, String pkgName,
		List<AccessibilityNodeInfo> urlNodes, List<AccessibilityNodeInfo> closeNodes) {
        Logger.dump("IMBlockAccessibility", "PkgName:" + pkgName + "; " + rootNode.getClassName() + ", Text: " + rootNode.getText()
                + ", " + rootNode.getContentDescription() + ", " + rootNode);

        if (rootNode == null) return false;

        // Has block toast showed?
        boolean toastShowed = false;
        String url = null;

        if (pkgName.equals(facebookPkg) || pkgName.equals(messengerPkg)) {
            // Only leaf nodes are checked for url and close button
            if (rootNode.getChildCount() == 0) {
                Logger.dump("IMBlockAccessibility", "PkgName:" + pkgName + "; " + rootNode.getClassName() + ", Text: " + rootNode.getText()
                        + ", " + rootNode.getContentDescription() + ", " + rootNode);

                // Find close button
				toastShowed = handleFacebookClose(rootNode, closeNodes);
                // Found close button and application should be blocked.
                return toastShowed;
            }

            // Beyond the maximum depth the children are not visited and false is returned.
            if (!reachMaxDepth()) {
                for (int i = 0; i < rootNode.getChildCount(); ++i) {
                    AccessibilityNodeInfo childNode = rootNode.getChild(i);

                    if (childNode != null) {
                        increaseDepth();
                        // Stop processing if the toast showed
                        toastShowed = scanNodeTree(childNode, pkgName, urlNodes, closeNodes);
                        decreaseDepth();

                        // Each child is recycled right after its subtree is scanned, before the
                        // early return.
                        childNode.recycle();
                        if (toastShowed) return true;
                    }
                }
            }
            return toastShowed;
        }

        // A Chrome tab is checked against the package that opened it
        if (!TextUtils.isEmpty(pkgName) && pkgName.equals(chromePkg)) {
            Logger.verbose("IMBlockAccessibility", "PkgBeforeChromeTab: " + prevPkgBeforeChrome);

            // Without a remembered source package there is nothing to check the tab against, so
            // the scan ends here.
            if (TextUtils.isEmpty(prevPkgBeforeChrome)) {
                return true;
            }

            // From here on pkgName is the source package, so shouldBlockUrl, the lineAppPkg test
            // and the popup all use it.
            pkgName = prevPkgBeforeChrome;
        }

		// Scan for url and match with the safe-list
		if (urlNodes != null) {
			for (AccessibilityNodeInfo node : urlNodes) {
				Logger.verbose("IMBlockAccessibility", node.toString());

				String className = node.getClassName() + "";
				// Any class name containing ".TextView" or ".EditText" is read, regardless of its
				// package.
				if (className.contains(".TextView") || className.contains(".EditText")) {
					if (!TextUtils.isEmpty(node.getText())) {
                        url = node.getText().toString();

                        // Trusted urls are skipped without a check. The loop stops at the first
                        // url that shouldBlockUrl reports as blocked, which leaves url holding
                        // that address for the close step.
                        if(!BrowserHistoryChecker.isTrustedUrl(url)){
                            Logger.trace("IMBlockAccessibility", "url info:"+url+"; "+pkgName);
                            toastShowed = shouldBlockUrl(url, pkgName);

                            Logger.info("IMBlockAccessibility", url + ", block: " + toastShowed);

                            if (toastShowed) break;
                        }
					} else {
						// Empty url bar resets the content change counter
						eventCount = 0;
					}
				}
			}
		}

		// If url is blocked, just click on the "close" to close current browser
		if (toastShowed && closeNodes != null && closeNodes.size() > 0) {
			for (AccessibilityNodeInfo node : closeNodes) {
				Logger.debug("IMBlockAccessibility", node.toString());

				// Each matching close node gets its own click and popup; showBlockPopup's per-url
				// interval keeps repeats within popupIntervalMs from queueing twice.
				if (node.getClassName().equals("android.widget.ImageView") ||
					node.getClassName().equals("android.widget.ImageButton")) {
					Logger.trace("IMBlockAccessibility", "close button found for: " + url);
					// A url flagged in the settings, matched without its scheme, is logged as
					// ignored by the user, and nothing is clicked or popped up.
					if(m_WtpSettings.isFlagged(stripScheme(url))){
                        Logger.info("IMBlockAccessibility", "SafeIm " + url + " should be blocked, but user ignored");
                        return true;
                    }
					// For lineAppPkg the click goes to the image's parent, and only when that
					// parent is clickable.
					if (pkgName.equals(lineAppPkg)) {
						// Close button is the parent
						AccessibilityNodeInfo parentNode = node.getParent();
						if (parentNode != null) {
							if (parentNode.isClickable()) {
								parentNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
							}
							parentNode.recycle();
						}
					} else {
						node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
					}

					showBlockPopup(url, pkgName);
				}
			}
		}

		return true;
	}

	/**
	 * scanNodeTree calls this for each leaf in turn until one returns true, passing the same
	 * closeNodes list every time. A close button found at an earlier leaf therefore lets later
	 * TextView leaves be checked as urls. A leaf counts as a close button only if it is an
	 * ImageView whose content description is in closeLabels, and its parent becomes the container.
	 * Returns whether a close child was clicked, or true when the url is flagged as ignored.
	 */
	private boolean handleFacebookClose(AccessibilityNodeInfo leafNode, List<AccessibilityNodeInfo> closeNodes)
	{
		// If the leaf node is a close button, use its parent node as the close button container
		boolean toastShowed = false;
        if( closeNodes.size()==0) {
            if( TextUtils.isEmpty(leafNode.getContentDescription()) == false) {
                if (leafNode.getClassName().equals("android.widget.ImageView") && closeLabels.contains(leafNode.getContentDescription())) {
                    // The parent is stored in the shared list, and processEvent releases it with
                    // the list after the scan.
                    closeNodes.add(leafNode.getParent());
                }
            }
        }

        String url = null;

		if( closeNodes.size()>0 && leafNode.getClassName().equals("android.widget.TextView")) {
            // A null text becomes "null" before extraction; the leaf's own package name is passed
            // to the check.
            url = BrowserAccessibility.extractUrl(""+leafNode.getText());
            if( TextUtils.isEmpty(url)==false && BrowserHistoryChecker.isTrustedUrl(url)==false) {
                toastShowed = shouldBlockUrl(url, leafNode.getPackageName().toString());
                Logger.trace("IMBlockAccessibility", "facebook should block: " + toastShowed+"; url:"+url);
            }
        }

        if (closeNodes.size() > 0 && toastShowed){
			if(m_WtpSettings.isFlagged(stripScheme(url))){
                Logger.info("IMBlockAccessibility", "SafeIm " + url + " should be blocked, but user ignored");
				return true;
			}

            // From here on, tracks whether a close button was clicked
            toastShowed = false;
            for(AccessibilityNodeInfo closeNode : closeNodes)
            {
                int nodeCount = closeNode.getChildCount();
                for(int i=0; i<nodeCount; i++)
                {
                    AccessibilityNodeInfo tempNode=closeNode.getChild(i);
                    if(tempNode!=null)
                    {
                        Logger.trace("IMBlockAccessibility", "facebook close button found3: TEXT:"+tempNode.getText()
                                +";Desc:"+tempNode.getContentDescription()+";"+tempNode.getClassName());
                        if( TextUtils.isEmpty(tempNode.getContentDescription())==false &&
                                tempNode.getClassName().equals("android.widget.ImageView") && closeLabels.contains(tempNode.getContentDescription())) {
                            Logger.trace("IMBlockAccessibility", "facebook close button found3: perform click:");
                            tempNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            toastShowed = true;
                        }

                        tempNode.recycle();

                        // This break leaves only the child loop; the outer loop still visits any
                        // later containers.
                        if(toastShowed) break;
                    }

                }
            }

            // The popup is queued even when no close child was clicked.
            showBlockPopup(url, leafNode.getPackageName().toString());
		}

        return toastShowed;
	}

	/**
	 * True when isForeground reports any package in secondaryPkgs.
	 */
	public static boolean isSecondaryAppForeground() {
		for (String pkgName : secondaryPkgs) {
			if (isForeground(pkgName)) return true;
		}

		return false;
	}

	/**
	 * Exact, case-sensitive match against secondaryPkgs; a null name gives false.
	 */
	public static boolean isSecondaryPkg(String pkgName) {
		for (String n : secondaryPkgs) {
			if (n.equals(pkgName)) return true;
		}

		return false;
	}

	// Removes the scheme part ("xxx://") of the url, if any
	private String stripScheme(String url) {
		int index = url.indexOf("://");
		if (index > 0) {
			index += 3;
			url = url.substring(index);
		}
		return url;
	}

	/**
	 * Mirrors findUrlNodes with the close button ids and the same walk up the ancestors. Below
	 * JELLY_BEAN_MR2 it returns an empty list rather than null, but it still returns null when no
	 * ancestor matches, and processEvent checks for both cases.
	 */
	private List<AccessibilityNodeInfo> findCloseButtons(AccessibilityNodeInfo rootNode, String pkgName) {
		// Earlier than JELLY_BEAN_MR2 doesn't support finding node by ID
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return new ArrayList<AccessibilityNodeInfo>();
		}
		
		List<AccessibilityNodeInfo> nodeList = null;
		String nodeId = null;
		
		if (pkgName.equals(lineAppPkg)) {
			nodeId = "jp.naver.line.android:id/iab_header_close_image";
			nodeList = rootNode.findAccessibilityNodeInfosByViewId(nodeId);
		} else if (pkgName.equals(instagramPkg)) {
			nodeId = "com.instagram.android:id/close_button";
			nodeList = rootNode.findAccessibilityNodeInfosByViewId(nodeId);
		} else if (pkgName.equals(snapchatPkg)) {
            nodeId = "com.snapchat.android:id/remote_webpage_close_arrow_button";
            nodeList = rootNode.findAccessibilityNodeInfosByViewId(nodeId);
		} else if (pkgName.equals(facebookLitePkg)) {
            nodeId = "com.facebook.lite:id/close_button";
            nodeList = rootNode.findAccessibilityNodeInfosByViewId(nodeId);
		} else if (isSecondaryPkg(pkgName) || pkgName.equals(chromePkg)) {
			nodeId = "com.android.chrome:id/close_button";
			nodeList = rootNode.findAccessibilityNodeInfosByViewId(nodeId);
		}

		if (nodeList == null || nodeList.size() <= 0) {
			// Recursively go up the node tree
			AccessibilityNodeInfo parentNode = rootNode.getParent();

			if (parentNode != null) {
				nodeList = findCloseButtons(parentNode, pkgName);
				parentNode.recycle();
			}

			return nodeList;
		}
		
		return nodeList;
	}	
	
	/**
	 * Sends a block history message for a url at most once per second, then always returns the
	 * synchronous check result. Example: if the url was last sent at 10,000 ms, a call at 10,600
	 * only checks, while a call at 11,100 sends again and stores 11,100. A stored time later than
	 * now is treated as stale, and the message is sent again.
	 */
	private boolean shouldBlockUrl(String url, String pkgName) {
		Long lastTime = urlTimes.get(url);
		long timeNow = System.currentTimeMillis();

		// Check if we have been here within the last second
		if (lastTime == null || timeNow < lastTime || (timeNow - lastTime) > 1000) {
			urlTimes.put(url, timeNow);
			BrowserHistoryChecker.getInstance().sendUrlMessage(BrowserHistoryChecker.MessageType.MSG_BLOCK_HISTORY_URL, url, pkgName);
		}

        return BrowserHistoryChecker.getInstance().checkUrlSync(url, pkgName);
	}

	/**
	 * Queues a popup message with a delay argument of 200 unless the same url queued one within
	 * popupIntervalMs; a stored time later than now is treated as stale, as in shouldBlockUrl.
	 */
	private void showBlockPopup(String url, String pkgName) {
		Long lastTime = popupTimes.get(url);
		long timeNow = System.currentTimeMillis();

		// Check if we have been here within the popup interval
		if (lastTime == null || timeNow < lastTime || (timeNow - lastTime) > popupIntervalMs) {
			Logger.info("IMBlockAccessibility", "checkToShowBlockPopup: " + pkgName + ", " + url);
			popupTimes.put(url, timeNow);
			BrowserHistoryChecker.getInstance().sendUrlMessageDelayed(BrowserHistoryChecker.MessageType.MSG_CHECK_URL_1FOR2, url, pkgName, 200);
		}
	}

	/**
	 * Creates the shared set once per process and adds the default labels; because it is a set,
	 * repeating these adds for a new instance changes nothing. The set is synchronized because the
	 * thread started below adds to it while events may be reading it. Until that thread runs, only
	 * the defaults are matched.
	 */
	private void initCloseLabels() {
		if (closeLabels == null) {
			closeLabels = Collections.synchronizedSet(new HashSet<String>());
		}

		// Add some default labels
		closeLabels.add("關閉瀏覽器");
		closeLabels.add("关闭浏览器");
		closeLabels.add("Close browser");
		closeLabels.add("ブラウザーを閉じる");
		closeLabels.add("Cerrar navegador");
		closeLabels.add("Browser schließen");
		closeLabels.add("Fermer le navigateur");
        closeLabels.add("Chiudi il browser");
        closeLabels.add("브라우저 닫기");
        closeLabels.add("Browser sluiten");
        closeLabels.add("Fechar browser");
        closeLabels.add("Закрыть браузер");
        closeLabels.add("Tarayıcıyı kapat");
        closeLabels.add("Đóng trình duyệt");

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (appResources == null)
                    appResources = PackageUtils.getPackageResources(facebookPkg);

                // Add current label based on locale
                addLocalizedCloseLabel(closeLabels, "close_button");
            }
        }).start();

	}

	/**
	 * Reads the string named identifier from facebookPkg's resources, then adds both that string
	 * and its upper-case form under the service's current locale. An empty or null result adds
	 * nothing, and labels from earlier locales stay in the set.
	 */
	private void addLocalizedCloseLabel(Set<String> labels, String identifier) {
        String name = PackageUtils.getLocalizedString(facebookPkg, appResources, identifier);

		Logger.trace("IMBlockAccessibility", "Current local:" + name);

		if (!TextUtils.isEmpty(name)) {
            // The localized label is added as is, and also upper-cased with the service's current
            // locale.
            labels.add(name);
            name = name.toUpperCase(m_Service.getResources().getConfiguration().locale);
			
			if (!labels.contains(name)) {
				labels.add(name);
			}
		}		
	}

	// Sets up the event types, feedback type, flags and packages of the service
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setServiceConfig(AccessibilityServiceInfo info) {
		// Every setting is ORed into info, so bits that are already set there are kept.
		Logger.info("IMBlockAccessibility", "IMBlockAccessibility setServiceConfig");
		// Make the service interested in window state, view focus and window content events
		info.eventTypes |= eventMask;

		// Generic feedback type
		info.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;

		// Include views not marked as important for accessibility
		info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

		// Register the IM and secondary packages
		preparePackage(imPkgs, A11Y_PKG_FOR_IM_EX, info);
        // Both package arrays are registered with the same A11Y_PKG_FOR_IM_EX tag.
        preparePackage(secondaryPkgs, A11Y_PKG_FOR_IM_EX, info);
	}

	/**
	 * Filters in this order: base class, isWrsStatus, license key, event type, package, browser
	 * source, content-change bursts, and last the per-package enabled setting. A secondaryPkgs
	 * event is stored in prevPkgBeforeChrome before the later filters run, so it is remembered
	 * even when the event is rejected. An accepted event calls tryShowToast before returning true.
	 */
	@Override
	public boolean needToHandleEvent(AccessibilityEvent event) {
        if (!super.needToHandleEvent(event)) {
            return false;
        }

        if (!m_WtpSettings.isWrsStatus()) {
			return false;
        }

		// A fixed key rather than a url is passed to isBlockedUrl; a false result stops all
		// handling.
		if(!BrowserHistoryChecker.getInstance().isBlockedUrl("LicenseCheck4Im")){
			return false;
		}

		String msg = null;

		int eventType = event.getEventType();
		String pkgName = event.getPackageName() + "";

		// Ignore non-blockable event
		if ((eventMask & eventType) == 0) return false;
		
		// Filtering out non-blockable packages
		if (!isMyPkg(pkgName, imPkgs) && !isMyPkg(pkgName, secondaryPkgs)) {
			return false;
		}

        if (isSecondaryPkg(pkgName)) {
            prevPkgBeforeChrome = pkgName;
        }

		if (pkgName.equals(chromePkg) && TextUtils.isEmpty(prevPkgBeforeChrome)) {
			msg = "Received chrome tab event without PkgBeforeChromeTab";
			Logger.info("IMBlockAccessibility", msg);
			return false;
		}
		
		// We don't reset event count if it's a TYPE_WINDOW_CONTENT_CHANGED event
		if (eventType != TYPE_WINDOW_CONTENT_CHANGED) {
			eventCount = 0;
		} else {
			if (System.currentTimeMillis() - lastEventTime > 300) {
				eventCount = 0;
			}
			
			eventCount++;
			if (eventCount > 3) return false;
			
			lastEventTime = System.currentTimeMillis();
		}

		
		if (pkgName.equals(chromePkg)) {
			// For Chrome tab, we still check the prevPkgName
			if (TextUtils.isEmpty(prevPkgBeforeChrome) || m_WtpSettings.isEnabled(prevPkgBeforeChrome)) {
				tryShowToast(pkgName);
				return true;
			} else {
				msg = "SafeIm Chrome tab is turned off for " + prevPkgBeforeChrome;
			}
		} else if (m_WtpSettings.isEnabled(pkgName)) {
			tryShowToast(pkgName);
			return true;
		} else {
			msg = "SafeIm " + pkgName + " is turned off";
		}

		Logger.info("IMBlockAccessibility", msg);
		return false;
	}

	/**
	 * Refreshes the close labels whenever the locale changes, then hands to processEvent only the
	 * events whose package passes isMyPkg against imPkgs.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		String eventName = AccessibilityEvent.eventTypeToString(event.getEventType()) + "";
		String pkgName = event.getPackageName() + "";
		Logger.verbose("IMBlockAccessibility", "Received: " + pkgName + ", " + eventName);

        String locale = m_Service.getResources().getConfiguration().locale.toString();
        // The check runs before the package filter, so a locale change is picked up on the next
        // event from any package.
        if (!locale.equals(currentLocale)) {
            addLocalizedCloseLabel(closeLabels, "close_button");
            currentLocale = locale;
        }

        // Only IM packages are scanned
		if (!isMyPkg(pkgName, imPkgs)) {
            return;
        }

		processEvent(event);
	}

	/**
	 * Only logs and defers to the base; the static closeLabels and appResources outlive the
	 * instance.
	 */
	@Override
	public void onDestroy() {
		Logger.debug("IMBlockAccessibility", "onDestroy");
		super.onDestroy();
	}
	
}
