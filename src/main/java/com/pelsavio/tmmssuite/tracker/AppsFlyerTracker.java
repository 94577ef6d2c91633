/*
 * Wraps calls to the AppsFlyer SDK client obtained from j.c(). There are three entry points: one
 * passes an activity, one runs a setup sequence with the application, and one logs a purchase
 * event. Every public method is static, and all but isTrackingAllowed are synchronized on the
 * class, so calls from several threads run one at a time. Each SDK call runs only after
 * isTrackingAllowed and sits inside a catch that prints the stack trace, so an SDK exception never
 * reaches the caller.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerTracker {
    public static synchronized void startSession(Activity activity) {
        if (isTrackingAllowed(activity)) {
            try {
                com.appsflyer.j client = com.appsflyer.j.c();
                client.a(activity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static synchronized void initAppsFlyer(Application application) {
        if (!isTrackingAllowed(application)) {
            return;
        }
        try {
            com.appsflyer.j client = com.appsflyer.j.c();
            client.b(false);
            // The current ProviderConfig.isFeatureIDisabled() result is handed to the client on
            // every initAppsFlyer call.
            client.a(ProviderConfig.isFeatureIDisabled());
            client.b(application.getApplicationContext(), "YOUR_APPSFLYER_DEV_KEY");
            client.a(application, "YOUR_APPSFLYER_DEV_KEY");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static synchronized void trackPurchase(Context context, String skuID, final float price, final String currency) {
        if (isTrackingAllowed(context)) {
            try {
                // The event uses af_ keys: a fixed content type, the SKU as content id, the price
                // boxed as a Float, and the currency code.
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("af_content_type", "JP IAP");
                props.put("af_content_id", skuID);
                props.put("af_revenue", price);
                props.put("af_currency", currency);
                Logger.log("AppsFlyerTracker trackPurchase sku: "+skuID+", "+price+" "+currency);
                com.appsflyer.j.c().a(context.getApplicationContext(), "af_purchase", props);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean isTrackingAllowed(Context context) {
        // Initializes AppPrefs from the context held by AppContextProvider, not from the context
        // argument, and then allows tracking in every case.
        AppPrefs.init(AppContextProvider.get(AppContextHolder.APP_CONTEXT));
        return true;
    }
}
