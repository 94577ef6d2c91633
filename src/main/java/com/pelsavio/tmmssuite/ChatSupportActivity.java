package com.pelsavio.tmmssuite;

import android.os.Bundle;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.LocaleUtil;

/** Online chat support page in the user's language. */
public class ChatSupportActivity extends CommonWebView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String locale = LocaleUtil.resolveLocale(getResources().getConfiguration().locale.toString());
        url = String.format(getString(R.string.url_chat_support), locale);
        userAgent = buildUserAgent(this);
        loadPage(url, userAgent);
    }
}
