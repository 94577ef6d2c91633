package com.pelsavio.tmmssuite.util;

import android.view.View;
import android.widget.CompoundButton;

/**
 * A settings row whose whole area works its check box.
 */
public class CheckBoxRow {

	private final View row;
	private final CompoundButton box;

	public CheckBoxRow(View row, CompoundButton box) {
		this.row = row;
		this.box = box;
	}

	// A tap anywhere on the row toggles the box, which tells the box's own listeners.
	public void bindToggle() {
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (box.isEnabled()) {
					box.toggle();
				}
			}
		});
	}

	// The row reports its taps to the listener, which toggles the box itself.
	public void setClickListener(View.OnClickListener listener) {
		row.setOnClickListener(listener);
	}
}
