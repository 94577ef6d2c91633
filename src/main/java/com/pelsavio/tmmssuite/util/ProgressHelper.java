package com.pelsavio.tmmssuite.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The one modal "please wait" dialog of the app. Showing it again replaces the one shown.
 */
public class ProgressHelper {

	private static ProgressDialog dialog;

	public static void show(Activity activity) {
		show(activity, false);
	}

	public static synchronized void show(Activity activity, boolean cancelable) {
		dismiss();
		dialog = new ProgressDialog(activity);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static synchronized void dismiss() {
		if (dialog != null) {
			ViewUtil.dismissDialog(dialog);
			dialog = null;
		}
	}
}
