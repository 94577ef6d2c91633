/*
 * A settings checkbox whose title can wrap onto several lines and whose check box uses the
 * cb_common image. The check box is sized to match the unchecked bitmap, and onBindView reapplies
 * these settings each time the row is bound.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;

/**
 * A multiline check box
 */
public class MultiLineCheckboxPreference extends CheckBoxPreference {
	public MultiLineCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiLineCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Single-line mode is turned off and ellipsizing removed so a long title wraps instead of
		// being cut off.
		TextView tv = (TextView) view.findViewById(android.R.id.title);
		tv.setSingleLine(false);
		tv.setEllipsize(null);

		try {
            CheckBox cb = (CheckBox)view.findViewById(android.R.id.checkbox);
            cb.setButtonDrawable(R.drawable.cb_common);

            // The check box takes the pixel size of the unchecked bitmap. A missing check box, or
            // a drawable that is not a BitmapDrawable, throws and is caught below, leaving the
            // default size.
            BitmapDrawable d = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.btn_checkbox_uncheck);
            int height=d.getBitmap().getHeight();
            int width =d.getBitmap().getWidth();
            cb.setLayoutParams(new LinearLayout.LayoutParams(width,height));
		}
		catch(Exception e) {
		    e.printStackTrace();
		}
	}
}
