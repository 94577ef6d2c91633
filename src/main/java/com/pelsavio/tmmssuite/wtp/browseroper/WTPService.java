/*
 * An accessibility service that builds its event handlers on connect and gives them one shared
 * AccessibilityServiceInfo to fill with package filters. It copies each incoming event for every
 * handler that wants it and runs those handlers on a three-thread pool. It keeps its own copy of
 * the filter in packageNames, so the filter can be switched off (null, meaning all packages) and
 * later restored. BaseAccessibility reads and saves this same copy. Connecting and destroying send
 * a status broadcast tagged with the app's package name as a category, the same category
 * registerStatusReceiver filters on.
 */
package com.pelsavio.tmmssuite.wtp.browseroper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;
import android.text.TextUtils.SimpleStringSplitter;
import android.view.accessibility.AccessibilityEvent;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.BrowserHistoryChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WTPService extends AccessibilityService {
	private static final String TAG = "WTPService";

	private static final String ACTION_ACCESSIBILITY_STATUS_CHANGED = "ACTION_ACCESSIBILITY_STATUS_CHANGED";
	private static final String EXTRA_STATUS = "EXTRA_STATUS";

	/**
	 * Created in onServiceConnected and set to null in onDestroy. Events are offered to the
	 * handlers in list order.
	 */
	private List<AccessibilityEventHandler> handlers;
	/**
	 * Last known package filter, kept even while the filter applied to the system is null.
	 */
	private String[] packageNames;
	/**
	 * Read only in onServiceConnected, so setPackagesHidden must be called before connection to
	 * have an effect.
	 */
	private boolean packagesHidden = false;
	private ExecutorService eventExecutor;

	private static boolean connected = false;

	/**
	 * The receiver matches only intents carrying this app's package name as a category, which
	 * sendStatusBroadcast adds.
	 */
	public static void registerStatusReceiver(Context context, BroadcastReceiver broadcastReceiver) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_ACCESSIBILITY_STATUS_CHANGED);
		intentFilter.addCategory(context.getPackageName());
		context.registerReceiver(broadcastReceiver, intentFilter);
	}

	private void sendStatusBroadcast(Context context, boolean status) {
		Intent statusChangedIntent = new Intent(ACTION_ACCESSIBILITY_STATUS_CHANGED);
		statusChangedIntent.addCategory(context.getPackageName());
		statusChangedIntent.putExtra(EXTRA_STATUS, status);

		context.sendBroadcast(statusChangedIntent);
	}

	/**
	 * The system may reuse the original event after the callback returns, so each dispatch works
	 * on its own copy. The finally block recycles that copy even if the handler throws. The catch
	 * keeps a handler's exception from ending the pool task with an error.
	 */
	private void dispatchEvent(final AccessibilityEventHandler handler, AccessibilityEvent event) {
		final AccessibilityEvent clonedEvent = AccessibilityEvent.obtain(event);

		eventExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handler.onAccessibilityEvent(clonedEvent);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					clonedEvent.recycle();
				}
			}
		});
	}

	private static final int GalaxyS5_MIN_JB_SDK = android.os.Build.VERSION_CODES.JELLY_BEAN;
	private static final int GOOGLE_MIN_JB_SDK = android.os.Build.VERSION_CODES.JELLY_BEAN;

	/**
	 * Returns true only when the global switch reads 1 and the colon-separated list of enabled
	 * services contains "package/canonical class name", compared ignoring case. A missing setting
	 * counts as 0.
	 */
	public static boolean isAccessibilityEnabled() {
		final String SERVICE_CLASS_NAME = WTPService.class.getCanonicalName();
		Context context = AppContextProvider.getContext(AppContextHolder.appContext);
		final String SERVICE_NAME = context.getPackageName() + "/" + SERVICE_CLASS_NAME;

		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
			Logger.d(TAG, "accessibilityEnabled = " + accessibilityEnabled);
		} catch (SettingNotFoundException e) {
			Logger.e(TAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
		}
		SimpleStringSplitter mStringColonSplitter = new SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			Logger.d(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------");
			String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessibilityService = mStringColonSplitter.next();

					Logger.d(TAG, "-------------- > accessibilityService :: " + accessibilityService + " " + SERVICE_NAME);
					if (accessibilityService.equalsIgnoreCase(SERVICE_NAME)) {
						Logger.d(TAG, "We've found the correct setting - accessibility is switched on!");
						return true;
					}
				}
			}
		} else {
			Logger.d(TAG, "***ACCESSIBILITY IS DISABLED***");
		}

		return false;
	}

	public static void unregisterStatusReceiver(Context context, BroadcastReceiver broadcastReceiver) {
		context.unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Both minimums are JELLY_BEAN, so this checks that the API level is at least that.
	 */
	public static boolean isSdkSupported() {
		final int GOOGLE_MIN_SDK = GOOGLE_MIN_JB_SDK;
		final int MANU_MIN_SDK = GalaxyS5_MIN_JB_SDK;
		final int MIN_SDK = (GOOGLE_MIN_SDK < MANU_MIN_SDK) ? GOOGLE_MIN_SDK
				: MANU_MIN_SDK;

		return Build.VERSION.SDK_INT >= MIN_SDK;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {

		// Cheap rejections come first, so no time stamp is recorded and no copy is made for events
		// that will be ignored.
		if (!isSdkSupported() || event == null)
			return;

		if (BrowserHistoryChecker.getInstance() == null) {
			return;
		}

		if (TextUtils.isEmpty(event.getPackageName()))
			return;

		// Recorded before dispatch, so isForeground already sees this event while the handlers are
		// still queued.
		BaseAccessibility.setLastPackage(event);

		// Each interested handler gets its own copy. With three pool threads, handlers may run at
		// the same time and finish in any order.
		for (AccessibilityEventHandler handler : handlers) {
			if (handler.needToHandleEvent(event)) {
				dispatchEvent(handler, event);
			}
		}
	}

	/**
	 * Reports disconnection first, then destroys the handlers, interrupts pool work and clears the
	 * shared flag map, so a later connection starts with no registered packages.
	 */
	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy");
		connected = false;

		sendStatusBroadcast(this, false);

		if (handlers != null) {
			for (AccessibilityEventHandler handler : handlers) {
				handler.onDestroy();
			}
			handlers.clear();
			handlers = null;
		}
		if (eventExecutor != null) {
			try {
				eventExecutor.shutdownNow();
			} catch (Exception e) {
				e.printStackTrace();
			}
			eventExecutor = null;
		}

		BaseAccessibility.clearRegisteredPkgMap();
	}

	@Override
	public void onInterrupt() {
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();

		if (!isSdkSupported()) {
			Logger.warn(TAG, "onServiceConnected, not supported");
			return;
		}

		Logger.info(TAG, "onServiceConnected");

		// Every handler receives this same object, so the packages they add through preparePackage
		// add up in one filter.
		final AccessibilityServiceInfo aInfo = new AccessibilityServiceInfo();

		handlers = new ArrayList<AccessibilityEventHandler>();
		handlers.add(new BrowserAccessibility(this, aInfo));
		handlers.add(new ImAccessibility(this, aInfo));
		handlers.add(new ImBlockAccessibility(this, aInfo));
		handlers.add(new GooglePlayAccessibility(this, aInfo));
		handlers.add(new ForceStopAccessibility(this, aInfo));
		try {
			// Two more handlers are loaded by class name through the same (service, info)
			// constructor. Both sit in one try, so a failure on the first skips the second.
			Class<?> payguardAccessibilityClass = Class.forName("com.pelsavio.billingsecurity.overlaydetect.PayguardAccessibility");
			Object entityObject = payguardAccessibilityClass.getDeclaredConstructor(AccessibilityService.class, AccessibilityServiceInfo.class).newInstance(this, aInfo);
			handlers.add((AccessibilityEventHandler) entityObject);
			payguardAccessibilityClass = Class.forName("com.pelsavio.tmmssuite.consumer.parentalControls.AppMonitorAccessibility");
			entityObject = payguardAccessibilityClass.getDeclaredConstructor(AccessibilityService.class, AccessibilityServiceInfo.class).newInstance(this, aInfo);
			handlers.add((AccessibilityEventHandler) entityObject);
		} catch (Exception e) {
			Logger.warn(TAG, "get PayguardAccessibility or AppMonitorAccessibility instance error");
			e.printStackTrace();
		}

		// Saved before the hidden check, so the collected list survives even when the applied
		// filter is null.
		packageNames = aInfo.packageNames;

		if (packagesHidden) {
			aInfo.packageNames = null;
		}

		try {
			this.setServiceInfo(aInfo);
		} catch (Exception e) {
			Logger.warn(TAG, "setServiceInfo error");
			e.printStackTrace();
		}

		// Created after the handlers and the filter are set up. Events reach the pool only once
		// this executor exists.
		eventExecutor = Executors.newFixedThreadPool(3);

		sendStatusBroadcast(this, true);
		connected = true;
	}

	/**
	 * Called by BaseAccessibility after it edits the filter, so later switches restore the edited
	 * list.
	 */
	public void savePackageNames(final AccessibilityServiceInfo aInfo) {
		packageNames = aInfo.packageNames;
	}

	/**
	 * On removes the filter so events come from every package, saving the current list first
	 * unless it is already null; off restores the saved list. Synchronized so concurrent calls to
	 * this method cannot interleave their reads and sets.
	 */
	public synchronized void switchPackageFilter(boolean on) {
		AccessibilityServiceInfo serviceInfo = this.getServiceInfo();

		if (serviceInfo != null) {
			if (on) {
				if (serviceInfo.packageNames != null) {
					packageNames = serviceInfo.packageNames;
				}

				serviceInfo.packageNames = null;

			} else {
				serviceInfo.packageNames = packageNames;
			}
			this.setServiceInfo(serviceInfo);
		}
	}

	public void setPackagesHidden(boolean packagesHidden) {
		this.packagesHidden = packagesHidden;
	}

	public String[] getPackageNames() {
		return packageNames;
	}
}
