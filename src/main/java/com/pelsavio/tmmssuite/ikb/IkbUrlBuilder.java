/*
 * Builds a support URL by filling the R.string.url_ikb template with the order id, the fixed
 * product id "TMMS25", the support id and a language code of "en" or "ja".
 */
package com.pelsavio.tmmssuite.ikb;

import android.content.Context;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Locale;

/*
 * Utility for building support url for ikb
 */
@Deprecated
public class IkbUrlBuilder {

    public static final String logTag = LogTagUtil.makeLogTag(IkbUrlBuilder.class);

    //Returns the ikb url formatted with order id, product id, support id and language.
    public static String buildIkbUrl(Context mContext, String orderId, String supportId) {
        /*
         * only Japanese and English are used
         */
        String lang = "en";
        if (ProviderConfig.isFeatureEDisabled()) {
            lang = "ja";
        }
        // Under CESSP2 the device locale decides and overrides the earlier choice. getLanguage
        // returns a lowercase code such as "ja", which matches "JA" case-insensitively; anything
        // else gives "en".
        if (ProviderConfig.isCESSP2()) {
            Logger.debug(logTag, "Dispaly Language:" + Locale.getDefault().getDisplayLanguage());
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("JA-JP") || Locale.getDefault().getLanguage().equalsIgnoreCase("JA")) {
                lang = "ja";
            } else {
                lang = "en";
            }
        }
        String urlTemplate = mContext.getString(R.string.url_ikb);
        if (urlTemplate == null) {
            return "";
        }
        // The arguments fill the template's format specifiers in this order.
        String formattedUrl = String.format(urlTemplate, orderId, "TMMS25", supportId, lang);
        Logger.debug(logTag, "formatted url:" + formattedUrl);
        return formattedUrl;
    }

}
