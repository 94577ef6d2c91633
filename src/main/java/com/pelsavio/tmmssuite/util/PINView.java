package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The field for the four-digit app lock PIN: digits only, shown as dots.
 */
public class PINView extends EditText {

	public PINView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
	}
}
