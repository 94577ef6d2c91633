package com.pelsavio.tmmssuite.ikb;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;

/**
 * custom view for rich link
 */
public class SupportDetailLink extends TextView {

    private Context context = null;

    public SupportDetailLink(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without LinkMovementMethod the anchor made by setLinkText would show but do nothing when
        // tapped.
        this.setMovementMethod(LinkMovementMethod.getInstance());
        this.context = context;

    }

    /**
     * set link text
     *
     * @param hint
     * @param link
     */
    public void setLinkText(int hint, String link) {
        // link is placed inside single quotes in the href, so it must not itself contain a single
        // quote.
        String linkText = "<a href='" + link + "'>" + context.getString(hint) + "</a>";
        this.setText(Html.fromHtml(linkText));
    }

    /**
     * set view show or hide
     *
     * @param isHide
     */
    public void setHide(boolean isHide) {
        this.setVisibility(isHide ? GONE : VISIBLE);
    }

    // call this function to set support url
    public void setSupportURL(String url) {
        setLinkText(R.string.privacyscan_more_info, url);
    }
}
