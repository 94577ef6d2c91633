/*
 * A plain preference row whose title can wrap over several lines. Its summary gets a fixed right
 * padding and, when flagged expired, a distinct text color; both are reapplied on every bind.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;

public class MultiLineTitlePreference extends Preference {

    /**
     * When true, onBindView colors the summary with dashboard_txt_feature_desc_expired; when
     * false, the summary keeps its default color.
     */
    private boolean expired = false;
    private boolean expanded = false;

    public MultiLineTitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLineTitlePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView tv = (TextView) view.findViewById(android.R.id.title);
        tv.setSingleLine(false);
        tv.setEllipsize(null);

        tv = (TextView) view.findViewById(android.R.id.summary);
        // Some rows have no summary view, so the padding and color are applied only when it
        // exists.
        if (tv != null) {
            // Only the right padding changes, to 12 pixels, since setPadding takes pixels; the
            // other three sides keep their current values.
            tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), 12, tv.getPaddingBottom());
            if (expired) {
                tv.setTextColor(getContext().getResources().getColor(R.color.dashboard_txt_feature_desc_expired));
            }
        }
    }
}
