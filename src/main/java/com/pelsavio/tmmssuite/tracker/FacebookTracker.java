/*
 * Sends app-activation and purchase events to the Facebook app events SDK. Both public methods
 * first call isTrackingAllowed, which initialises AppPrefs from the holder's application context
 * and always returns true, so the SDK calls are never skipped. Both methods are static
 * synchronized, so they share the class lock and run one at a time. Exceptions thrown by the SDK
 * are printed and swallowed, so callers never see a failure.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

public class FacebookTracker {

	/**
	 * Activation happens only through this call, and a failure in the SDK leaves the app running
	 * without activation rather than crashing.
	 */
	public synchronized static void initFacebook(Application application) {
		if (!isTrackingAllowed(application)) {
			return;
		}

		try {
			AppEventsLogger.activateApp(application);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static void trackPurchase(Context context, String sku, float unitPrice, String currency) {
		if (!isTrackingAllowed(context)) {
			return;
		}

		try {
			// The content type is a fixed label for every purchase, while the currency and the SKU
			// come from the caller.
			Bundle params = new Bundle();
			params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
			params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Global IAP");
			params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, sku);

			Logger.log("FaceBookTracker trackPurchase sku: " + sku + ", " + unitPrice + " " + currency);
			// A new logger is built on each call from the application context, so the Context
			// passed in is not held after the call returns.
			AppEventsLogger logger = AppEventsLogger.newLogger(context.getApplicationContext());
			// The price goes in as the event's numeric value, not as a bundle entry; for example,
			// 4.99 with "USD" logs a purchased event whose value is 4.99.
			logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, unitPrice, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Initializes the preferences and always allows tracking; the given context is not used.
	public static boolean isTrackingAllowed(Context ctx) {
		AppPrefs.init(AppContextProvider.getAppContext(AppContextHolder.context));
		return true;
	}
}
