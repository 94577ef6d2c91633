/*
 * A settings checkbox whose title may wrap, whose summary text can contain tappable links, and
 * whose check box uses a custom image sized to a bitmap. A tap on the check box is handled here
 * and reports the new state to the preference's change listener. onBindView reapplies the summary
 * and these view settings each time the row is bound.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;

public class ImproveCheckboxPreference extends CheckBoxPreference {
    /**
     * -1 means no summary resource; onBindView applies only ids above zero.
     */
    private int summaryResId = -1;
    private CharSequence summaryText = null;

    public ImproveCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImproveCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stored as well as passed to setSummary so onBindView can put it back on the summary view at
     * every bind.
     */
    public void setSummaryText(CharSequence chars) {
        summaryText = chars;
        super.setSummary(chars);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView tv = (TextView) view.findViewById(android.R.id.title);
        tv.setSingleLine(false);
        tv.setEllipsize(null);

        tv = (TextView) view.findViewById(android.R.id.summary);
        if (summaryResId > 0) {
            tv.setText(summaryResId);
        }
        // Applied after the resource id, so this text wins when both are set.
        if (summaryText != null) {
            tv.setText(summaryText);
        }
        // LinkMovementMethod lets links inside the summary react to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setClickable(true);
        // Consumes summary clicks so only links react
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        try {
            CheckBox cb = (CheckBox) view.findViewById(android.R.id.checkbox);
            cb.setButtonDrawable(R.drawable.cb_common);
            cb.setClickable(true);
            // The check state flips only when a change listener is set; with none, a tap leaves
            // the state unchanged. The new state is saved before the listener is called, and the
            // listener's return value is ignored, so the change stands even if the listener
            // returns false.
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Preference.OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
                    if (listener != null) {
                        boolean value = !isChecked();
                        setChecked(value);
                        listener.onPreferenceChange(ImproveCheckboxPreference.this, value);
                    }
                }
            });

            // The check box is sized to the pixel width and height of the unchecked bitmap. A
            // missing check box, or a drawable that is not a BitmapDrawable, throws and is caught
            // below, leaving the default layout.
            BitmapDrawable d = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.btn_checkbox_uncheck);
            int height = d.getBitmap().getHeight();
            int width = d.getBitmap().getWidth();
            cb.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
