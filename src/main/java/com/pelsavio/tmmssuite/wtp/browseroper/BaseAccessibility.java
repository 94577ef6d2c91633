/*
 * Base for accessibility handlers bound to a service that must be a WTPService, which
 * registerPackage and unregisterPackage cast it to. It keeps one process-wide map from package
 * name to an OR-ed mask of A11Y_PKG_FOR_* flags. As flags are set or cleared, packages are added
 * to or dropped from an AccessibilityServiceInfo package filter. register and unregister read the
 * filter copy held by WTPService, change it, save it back, and apply it to the system only while
 * filtering is on. Static helpers record each package's last event time, retry clicks and global
 * actions, and send a per-package message at most once a day. A per-thread counter bounds
 * recursive node searches.
 */
package com.pelsavio.tmmssuite.wtp.browseroper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.BrowserHistoryChecker;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BaseAccessibility {
	private static final String TAG = "BaseAccessibility";

	/**
	 * Bit flags OR-ed per package in sRegisteredPkgMap, for example BROWSER|IM gives 0x03. A
	 * package stays in the filter while any of its bits remain set.
	 */
	public static final int A11Y_PKG_FOR_BROWSER = 0x01;
	public static final int A11Y_PKG_FOR_IM = 0x02;
	public static final int A11Y_PKG_FOR_IM_EX = 0x04;
	public static final int A11Y_PKG_FOR_GOOGLEPLAY = 0x08;
	public static final int A11Y_PKG_FOR_FORCESTOP = 0x10;
	public static final int A11Y_PKG_FOR_PAYGUARD = 0x20;

	protected WtpSettings m_WtpSettings;

	protected AccessibilityService m_Service;
	protected int m_WorkOnSdk = android.os.Build.VERSION_CODES.JELLY_BEAN;

	/**
	 * Per package, the day stamp (year * 1000 + day of year) on which tryShowToast last sent its
	 * message.
	 */
	protected static Map<String, Integer> sToastShowTime = new HashMap<String, Integer>();

	protected static int TYPE_VIEW_FOCUSED = AccessibilityEvent.TYPE_VIEW_FOCUSED;
	protected static int TYPE_WINDOW_STATE_CHANGED = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
	protected static int TYPE_WINDOW_CONTENT_CHANGED = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
	protected static int TYPE_VIEW_TEXT_SELECTION_CHANGED = AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;
	protected static int TYPE_NOTIFICATION_STATE_CHANGED = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
	protected static int TYPE_VIEW_CLICKED = AccessibilityEvent.TYPE_VIEW_CLICKED;
	protected static int TYPE_VIEW_SCROLLED = AccessibilityEvent.TYPE_VIEW_SCROLLED;
	protected static int TYPE_WINDOWS_CHANGED = AccessibilityEvent.TYPE_WINDOWS_CHANGED;

	protected final static int MAX_SEARCH_DEPTH = 30;
	/**
	 * Recursion depth kept per thread, so handlers running on different executor threads do not
	 * share one counter.
	 */
	private ThreadLocal<Integer> m_ThreadLocalDepth = new ThreadLocal<Integer>();

	/**
	 * Wall-clock milliseconds of the last event seen from each package, written by setLastPackage
	 * and read by isForeground.
	 */
	private static Map<String, Long> sEventReceivedTime = new HashMap<String, Long>();

	/**
	 * Guarded by synchronizing on the map itself, because several handlers can register or revoke
	 * flags for the same package.
	 */
	private static final Map<String, Integer> sRegisteredPkgMap = new HashMap<String, Integer>();

	public BaseAccessibility(AccessibilityService service, int SdkVersion) {
		m_Service = service;
		m_WorkOnSdk = SdkVersion;

		m_WtpSettings = WtpSettings.getInstance();
	}

	/**
	 * When one input is null or empty, the other input is returned as is, so the result can be the
	 * caller's own array, and both null gives null. Otherwise it builds a new array holding
	 * first's elements followed by second's.
	 */
	public static <T> T[] ArrayConcat(T[] first, T[] second) {
		if (first == null || first.length == 0)
			return second;
		if (second == null || second.length == 0)
			return first;

		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static void clearRegisteredPkgMap() {
		synchronized (sRegisteredPkgMap) {
			sRegisteredPkgMap.clear();
		}
	}

	/**
	 * Makes at most clickCount attempts and stops at the first success, waiting 100 ms only after
	 * a failed attempt on a node that is still clickable and enabled. A node that is not clickable
	 * or enabled uses up every attempt without clicking, and a clickCount of 0 or less returns
	 * false.
	 */
	public static boolean performClick(final AccessibilityNodeInfo node, int clickCount) {
		boolean success = false;
		// Because of the post-increment, clickCount 3 runs the body for counters 0, 1 and 2, so it
		// makes exactly three tries.
		for (int clickCount2 = 0; !success && clickCount2++ < clickCount;) {
			if (node.isClickable() && node.isEnabled()) {
				success = node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
				if (!success && node.isClickable() && node.isEnabled())
					sleep(100);
			}
		}
		return success;
	}

	/**
	 * Any exception, including an interrupt, is ignored and the caller simply continues.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Null or empty input does nothing; otherwise each name goes through the single-package
	 * overload.
	 */
	public void preparePackage(Collection<String> packages, int type, AccessibilityServiceInfo aInfo) {
		if (packages == null || packages.isEmpty())
			return;

		for (String pkg : packages) {
			preparePackage(pkg, type, aInfo);
		}
	}

	public void preparePackage(String[] packages, int type, AccessibilityServiceInfo aInfo) {
		if (packages == null || packages.length == 0)
			return;

		for (String pkg : packages) {
			preparePackage(pkg, type, aInfo);
		}
	}

	/**
	 * Exact, case-sensitive match. myPkgs must not be null.
	 */
	public static boolean isMyPkg(String pkg, String[] myPkgs) {
		if (TextUtils.isEmpty(pkg))
			return false;

		for (String myPkg : myPkgs) {
			if (pkg.equals(myPkg))
				return true;
		}
		return false;
	}

	/**
	 * Adds type's bits to pkg's entry, for example an existing 0x01 with type 0x04 stores 0x05,
	 * and puts pkg into aInfo's filter. A null aInfo, an empty pkg or a type of 0 changes nothing.
	 */
	@SuppressWarnings("unchecked")
	public void preparePackage(String pkg, int type, AccessibilityServiceInfo aInfo) {
		if (aInfo == null || TextUtils.isEmpty(pkg) || type == 0)
			return;

		synchronized (sRegisteredPkgMap) {
			Integer oldFlag = sRegisteredPkgMap.get(pkg);
			int newFlag;
			if (oldFlag != null)
				newFlag = oldFlag | type;
			else
				newFlag = type;

			sRegisteredPkgMap.put(pkg, newFlag);
		}

		// With no existing filter the result holds pkg alone. Going through a set collapses
		// duplicates and does not keep the order.
		Set<String> pkgs = new HashSet<String>();
		if (aInfo.packageNames != null && aInfo.packageNames.length > 0)
			pkgs = new HashSet<String>(Arrays.asList(aInfo.packageNames));
		pkgs.add(pkg);
		aInfo.packageNames = pkgs.toArray(new String[0]);
	}

	/**
	 * Uses WTPService's saved list rather than the system's, because the system's may be null
	 * while filtering is switched off.
	 */
	public void registerPackage(Collection<String> packages, int type) {
		if (packages == null || packages.isEmpty())
			return;

		AccessibilityServiceInfo serviceInfo = m_Service.getServiceInfo();
		if (serviceInfo == null)
			return;

		// A null filter means the service currently receives events from every package.
		boolean allPkgFilter = (serviceInfo.packageNames == null);
		serviceInfo.packageNames = ((WTPService) m_Service).getPackageNames();

		for (String pkg : packages) {
			preparePackage(pkg, type, serviceInfo);
		}

		((WTPService) m_Service).savePackageNames(serviceInfo);
		// When filtering was off, the local object goes back to null and setServiceInfo is
		// skipped. The updated list then waits in WTPService until switchPackageFilter(false)
		// restores it.
		if (allPkgFilter)
			serviceInfo.packageNames = null;
		else
			m_Service.setServiceInfo(serviceInfo);
	}

	/**
	 * Clears type from every saved package. Packages left with no bits drop out of the filter,
	 * which is then saved and applied the same way registerPackage does it.
	 */
	public void unregisterPackage(int type) {
		AccessibilityServiceInfo serviceInfo = m_Service.getServiceInfo();
		if (serviceInfo == null)
			return;

		boolean allPkgFilter = (serviceInfo.packageNames == null);
		serviceInfo.packageNames = ((WTPService) m_Service).getPackageNames();
		// The loop walks the array read before it starts. revokePackage replaces
		// aInfo.packageNames with a new array, and that does not change what this loop visits.
		for (String pkg : serviceInfo.packageNames) {
			revokePackage(pkg, type, serviceInfo);
		}

		((WTPService) m_Service).savePackageNames(serviceInfo);
		if (allPkgFilter)
			serviceInfo.packageNames = null;
		else
			m_Service.setServiceInfo(serviceInfo);
	}

	/**
	 * Clears type's bits for pkg; only when no bits remain is pkg removed from both the map and
	 * aInfo's filter. For example, 0x05 minus type 0x01 leaves 0x04, so the package stays
	 * filtered. An unknown pkg, or an empty or null filter, changes nothing.
	 */
	@SuppressWarnings("unchecked")
	public void revokePackage(String pkg, int type, AccessibilityServiceInfo aInfo) {
		if (aInfo == null || aInfo.packageNames == null || aInfo.packageNames.length == 0)
			return;

		synchronized (sRegisteredPkgMap) {
			Integer oldFlag = sRegisteredPkgMap.get(pkg);
			if (oldFlag == null)
				return;
			oldFlag &= ~type;

			if (oldFlag == 0) {
				sRegisteredPkgMap.remove(pkg);

				Set<String> pkgs = new HashSet<String>(Arrays.asList(aInfo.packageNames));
				pkgs.remove(pkg);
				aInfo.packageNames = pkgs.toArray(new String[0]);
			} else
				sRegisteredPkgMap.put(pkg, oldFlag);
		}
	}

	public static void logRegisteredPkgMap() {
		synchronized (sRegisteredPkgMap) {
			for (String key : sRegisteredPkgMap.keySet()) {
				Logger.e(TAG, String.format(Locale.ENGLISH, "Registered: %s, %08X", key, sRegisteredPkgMap.get(key)));
			}
		}
	}

	public void logCurrentPackages() {
		AccessibilityServiceInfo serviceInfo = m_Service.getServiceInfo();
		if (serviceInfo != null && serviceInfo.packageNames != null && serviceInfo.packageNames.length > 0) {
			for (String packageName : serviceInfo.packageNames) {
				Logger.warn(TAG, "Current: " + packageName);
			}
		}
	}

	/**
	 * True when the device API level is at least the level given to the constructor.
	 */
	public boolean isAvailable() {
		return Build.VERSION.SDK_INT >= m_WorkOnSdk;
	}

	/**
	 * Events are skipped while no BrowserHistoryChecker instance exists.
	 */
	public boolean needToHandleEvent(AccessibilityEvent event) {
		return isAvailable() && BrowserHistoryChecker.getInstance() != null;
	}

	/**
	 * Must run on a thread before the other depth methods. On a thread where the ThreadLocal was
	 * never set, get returns null, and unboxing that null throws.
	 */
	protected void initializeDepth() {
		m_ThreadLocalDepth.set(0);
	}

	/**
	 * Removing the value keeps a pooled thread from carrying a stale depth into its next task.
	 */
	protected void finalizeDepth() {
		m_ThreadLocalDepth.remove();
	}

	protected void increaseDepth() {
		m_ThreadLocalDepth.set(m_ThreadLocalDepth.get() + 1);
	}

	protected void decreaseDepth() {
		m_ThreadLocalDepth.set(m_ThreadLocalDepth.get() - 1);
	}

	protected int getCurrentDepth() {
		return m_ThreadLocalDepth.get();
	}

	protected boolean reachMaxDepth() {
		return reachMaxDepth(MAX_SEARCH_DEPTH);
	}

	/**
	 * With the default 30, depth 29 still allows one more level and depth 30 stops.
	 */
	protected boolean reachMaxDepth(int depth) {
		return getCurrentDepth() >= depth;
	}

	public void onDestroy() {
		Logger.warn(TAG, "onDestroy");
	}

	public static void setLastPackage(AccessibilityEvent event) {
		// String concatenation turns a null package name into "null" instead of throwing.
		String pkg = "" + event.getPackageName();
		sEventReceivedTime.put(pkg, System.currentTimeMillis());
	}

	/**
	 * Foreground means an event from pkg arrived less than 300 ms ago. For example, stored 1000
	 * with now 1250 gives true, and now 1300 gives false. A package never seen counts as time 0,
	 * and a clock set earlier than the stored time gives false.
	 */
	public static boolean isForeground(String pkg) {
		if (TextUtils.isEmpty(pkg))
			return false;

		long curTick = System.currentTimeMillis();
		Long lastTick = sEventReceivedTime.get(pkg);
		if (lastTick == null)
			lastTick = 0L;
		boolean foreground = false;

		if (curTick >= lastTick && curTick - lastTick < 300)
			foreground = true;

		Logger.verbose(pkg + ", lastTick: " + lastTick + ", curTick: " + curTick + ", foreground: " + foreground);

		return foreground;
	}

	public static void showOrHidePopUpWindow(String appName, String appDeveloper, boolean showPopup, boolean trackEvent) {
		BrowserHistoryChecker browserHistoryChecker = BrowserHistoryChecker.getInstance();
		browserHistoryChecker.sendAppMessage(appName, appDeveloper, showPopup, trackEvent);
	}

	public static void tryShowToast(String pkg) {
		Integer showTime = sToastShowTime.get(pkg);
		Calendar now = Calendar.getInstance();
		// The day of the year is at most 366, so the stamp is different for every day across
		// years.
		int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);

		// showTime is unboxed here, so the values are compared rather than the objects.
		if (showTime == null || showTime != today) {
			sToastShowTime.put(pkg, today);

			BrowserHistoryChecker browserHistoryChecker = BrowserHistoryChecker.getInstance();
			browserHistoryChecker.sendPackageMessage(pkg);
		}
	}

	/**
	 * Returns the event's text lines only when its parcelable data is a Notification; any other
	 * event gives an empty list.
	 */
	public static List<String> getNotificationTexts(AccessibilityEvent event) {
		List<String> bodyTexts = new ArrayList<String>();
		Parcelable data = event.getParcelableData();
		if (data instanceof Notification) {
			List<CharSequence> text = event.getText();
			if (!text.isEmpty() && text.size() > 0) {
				for (CharSequence t : text) {
					bodyTexts.add(t.toString());
				}
			}
		}
		return bodyTexts;
	}

	/**
	 * Recycles each node, printing any failure without stopping, then empties the list so callers
	 * cannot reach the recycled nodes through it.
	 */
	protected static void recycleNodes(List<AccessibilityNodeInfo> nodes) {
		if (nodes == null || nodes.size() <= 0)
			return;

		for (AccessibilityNodeInfo node : nodes) {
			try {
				node.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		nodes.clear();
	}

	/**
	 * Uses the same retry rule as performClick, applied to service-wide actions.
	 */
	public boolean performGlobalAction(int action, int clickCount) {
		boolean success = false;
		for (int clickCount2 = 0; !success && clickCount2++ < clickCount;) {
			success = m_Service.performGlobalAction(action);
			if (!success)
				sleep(100);
		}
		return success;
	}

	/**
	 * Compares the root's screen bounds with its parent-relative bounds. Only when the latter
	 * exceed the screen in width or height does it return screen width / window width, for example
	 * 1080 / 2160 = 0.5. Empty bounds or a window that fits give 1.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected float getWindowScale(AccessibilityNodeInfo rootNode) {
		if (rootNode == null)
			return 1.0f;

		Rect screenRect = new Rect();
		rootNode.getBoundsInScreen(screenRect);
		Rect windowRect = new Rect();
		rootNode.getBoundsInParent(windowRect);

		if (windowRect.isEmpty() || screenRect.isEmpty())
			return 1.0f;

		if (windowRect.width() <= screenRect.width() && windowRect.height() <= screenRect.height())
			return 1.0f;

		return (float) screenRect.width() / (float) windowRect.width();
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel. For example, 10 dp at density
	 * 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
	 */
	protected int dp2px(float dp) {
		if (dp == 0)
			return 0;

		int px;
		Resources resources = m_Service.getResources();
		float density = resources.getDisplayMetrics().density;
		px = (int) (dp * density + 0.5f);

		return px;
	}
}
