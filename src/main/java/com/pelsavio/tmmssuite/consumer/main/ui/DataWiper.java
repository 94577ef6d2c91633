/*
 * Removes this app's device-admin status and then wipes the app's own user data on one new
 * background thread, so the caller returns at once. A wait toast can be shown first. Each step's
 * failure is only printed, so a failed admin removal does not stop the data wipe.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class DataWiper {

	public static void clearAppData(final Context context,
			final boolean showToast) {

		// The toast is made on the calling thread, before the worker starts, and Toast needs a
		// thread with a Looper.
		if (showToast) {
			Toast.makeText(context, R.string.wait, Toast.LENGTH_LONG).show();
		}

		(new Thread(new Runnable() {

			@Override
			public void run() {
				if (showToast) {
					try {
						// Waits 600 ms only when a toast was requested. If the wait is interrupted
						// it ends early and the wipe goes ahead.
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					DevicePolicyManager dpm = (DevicePolicyManager) context
							.getSystemService(Context.DEVICE_POLICY_SERVICE);
					ComponentName darName = new ComponentName(context,
							TMMSDeviceAdminReceiver.class);
					dpm.removeActiveAdmin(darName);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					// clear app data via java reflection
					ActivityManager actMgr = (ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE);
					// clearApplicationUserData(String, IPackageDataObserver) is not public API, so
					// the observer interface and the method are looked up by name at run time. If
					// either is absent, the matching exception is printed and nothing is cleared.
					Class<?> packageDataObserverClz = Class
							.forName("android.content.pm.IPackageDataObserver");
					Method clearAppUserDataMethod = actMgr.getClass()
							.getMethod("clearApplicationUserData",
									String.class, packageDataObserverClz);

					// Every callback on the proxy observer returns null, so the wipe's completion
					// is never reported back here.
					InvocationHandler handler = new InvocationHandler() {
						public Object invoke(Object proxy, Method method,
								Object[] args) throws Throwable {
							return null;
						}
					};
					Object mPackageDataObserver = Proxy
							.newProxyInstance(
									packageDataObserverClz.getClassLoader(),
									new Class[] { packageDataObserverClz },
									handler);

					clearAppUserDataMethod.invoke(actMgr,
							context.getPackageName(), mPackageDataObserver);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		})).start();
	}
}
