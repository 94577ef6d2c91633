package com.pelsavio.tmmssuite;

import android.content.Context;
import android.os.Bundle;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.LocaleUtil;

/** Online help page in the user's language. */
public class HelpActivity extends CommonWebView {

    public static String buildHelpUrl(Context context) {
        String locale = LocaleUtil.resolveLocale(context.getResources().getConfiguration().locale.toString());
        return String.format(context.getString(R.string.url_help), locale);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = buildHelpUrl(this);
        userAgent = buildUserAgent(this);
        mMenuComOperation.setBrowserUrl(url, false);
        loadPage(url, userAgent);
    }
}
