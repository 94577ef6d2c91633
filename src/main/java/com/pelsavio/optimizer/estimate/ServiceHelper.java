/*
 * Static hooks the controller calls to prepare the device for optimization and to restore it
 * afterwards.
 */
package com.pelsavio.optimizer.estimate;

import android.content.Context;

public class ServiceHelper {
	public final static String TAG = "com.pelsavio.optimizer.f.b.a.i";

	public static void enableOptimizer(Context context) {
	}

	public static void disableOptimizer(Context context) {
	}

}
