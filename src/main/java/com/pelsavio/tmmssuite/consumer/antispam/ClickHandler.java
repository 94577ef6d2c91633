package com.pelsavio.tmmssuite.consumer.antispam;

import android.view.View;

/** A page that may handle a click from its layout's android:onClick; true when it did. */
public interface ClickHandler {
	boolean onClick(View v);
}
