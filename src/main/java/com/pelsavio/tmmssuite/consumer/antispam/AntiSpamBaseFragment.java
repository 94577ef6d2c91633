package com.pelsavio.tmmssuite.consumer.antispam;

import android.support.v4.app.Fragment;
import android.view.View;

/** Base of the call and text blocking pages. */
public class AntiSpamBaseFragment extends Fragment implements ClickHandler {

	/** A page handles no click unless it answers true for its own views. */
	@Override
	public boolean onClick(View v) {
		return false;
	}
}
