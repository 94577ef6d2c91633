/*
 * Builds a server URL from string resources: the wrs_locale string is formatted into wrs_url when
 * the flag is true and into wrs_im_url when it is false, and null is returned when no Context can
 * be obtained.
 */
package com.pelsavio.tmmssuite.ext.wtp;

import android.content.Context;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.wtp.urlcheck.ServerUrlFunction;

public class WrsUrlProvider implements ServerUrlFunction {
    @Override
    public String getWrsUrl(boolean url) {
        Context context = AppContextProvider.getContext(AppContextHolder.appContext);
        if (context != null) {
            String locale = context.getString(R.string.wrs_locale);
            int res = url ? R.string.wrs_url : R.string.wrs_im_url;
            return context.getString(res, locale);
        }

        return null;
    }
}
