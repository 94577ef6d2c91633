/*
 * Shows a floating bar with a back button over other apps during the feature demo, and hides it on
 * a back key press, a tap on its button, or the home and recent-apps keys. The window manager,
 * views and visible flag are static, so all instances share one overlay, and hide works without an
 * instance. show toggles: calling it while the bar is visible hides the bar instead. The home and
 * recent-apps handling works only between register and unregister.
 */
package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class FeatureDemoBackView {
	/**
	 * These are set by show and read by the static hide, so they describe whichever overlay was
	 * shown last.
	 */
	private static WindowManager windowManager;
	private static View backView;
	private static FeatureDemoBackLayout backLayout;
	private static boolean visible;
	/**
	 * show assigns this before it creates FeatureDemoBackLayout, whose constructor passes it to
	 * LinearLayout, so that order must stay.
	 */
	private Context context = null;

	private boolean registered = false;
	public static boolean isVisible() {
		return visible;
	}
	public static void hide() {
		Logger.debug("FeatureDemoBackView", "hide " + visible);
		// The method does nothing when the bar is not shown or was never built.
		if (!visible || backLayout == null) {
			return;
		}
		try {
			Logger.debug("FeatureDemoBackView", "hidePopupWindow");
			// removeView throws IllegalArgumentException if the layout is not attached. It is
			// caught so that visible is still reset below.
			windowManager.removeView(backLayout);

		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		visible = false;

	}

	/**
	 * Builds the params for a full-width bar anchored to the bottom of the screen, with its height
	 * wrapping the content.
	 */
	private WindowManager.LayoutParams createLayoutParams() {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// FLAG_NOT_TOUCH_MODAL lets touches outside the bar reach the windows behind it.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		// From KitKat on, the flags are overwritten, which drops FLAG_KEEP_SCREEN_ON. The window
		// type then depends on the version: TYPE_APPLICATION_OVERLAY when isOreoOrLater is true,
		// TYPE_PHONE on API 25, and TYPE_TOAST on API 19 to 24. For example, API 23 gets
		// TYPE_TOAST. Below 19, the bar keeps TYPE_SYSTEM_ALERT and keeps the screen on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

			if (ViewUtil.isOreoOrLater()) {
				layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
				layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			} else {
				layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			}
		}

		return layoutParams;
	}
	/**
	 * Wraps backView so the overlay window receives key events and can react to the back key.
	 */
	public class FeatureDemoBackLayout extends LinearLayout {
		private FeatureDemoBackView owner;

		public FeatureDemoBackLayout(FeatureDemoBackView owner) {
			super(owner.context);
			this.owner = owner;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
				return super.dispatchKeyEvent(event);
			}

			// The first down press starts tracking. Only the matching up event of a tracked,
			// uncanceled press acts, so repeated down events from a held key do not trigger it
			// again.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				getKeyDispatcherState().startTracking(event, this);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				getKeyDispatcherState().handleUpEvent(event);

				if (event.isTracking() && !event.isCanceled()) {
					owner.hide();
					Intent intent = new Intent(owner.context, FeatureDemoActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
					// FeatureDemoActivity in the task and returns to that instance.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					owner.context.startActivity(intent);
				}
			}
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Acts only on ACTION_CLOSE_SYSTEM_DIALOGS with a reason of "homekey" or "recentapps". Any
	 * other reason, or no reason at all, leaves the bar shown.
	 */
	private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
		final String reasonExtraKey = "reason";
		final String homeKeyReason = "homekey";
		final String recentAppsReason = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(reasonExtraKey);
				Logger.verbose("FeatureDemoBackView", "system dialog:" + reason);
				if (reason != null && (reason.equals(homeKeyReason)
						|| reason.equals(recentAppsReason))) {
					hide();
				}
			}
		}
	};
	/**
	 * A second call while the bar is visible hides it and returns, so two calls in a row leave
	 * nothing on screen.
	 */
	public void show(final Activity activity) {
		if (visible) {
			Logger.debug("FeatureDemoBackView", "return bcause already shown");
			hide();
			return;
		}
		visible = true;
		Logger.debug("FeatureDemoBackView", "showPopupWindow");
		context = activity;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// The layout is inflated with no parent, and it gets its layout params when it is added to
		// backLayout below.
		backView = LayoutInflater.from(activity).inflate(R.layout.feature_demo_back_view, null);
		Button btnBack = ((Button)backView.findViewById(R.id.btn_back));
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After hiding the bar, this opens FeatureDemoActivity again and finishes the
				// activity that showed the bar.
				FeatureDemoBackView.this.hide();
				Intent intent = new Intent(activity, FeatureDemoActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
		});
		WindowManager.LayoutParams params = createLayoutParams();
		backLayout = new FeatureDemoBackLayout(this);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		backLayout.addView(backView, lp);

		// Android refuses to add windows of these overlay types unless the app holds the
		// draw-over-other-apps permission.
		windowManager.addView(backLayout, params);
		Logger.debug("FeatureDemoBackView", "add view");
	}

	public void register(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(closeDialogReceiver, filter);
		// The flag lets unregister skip the call when register never ran.
		registered = true;
	}
	public void unregister(Context context) {
		if(closeDialogReceiver != null && registered) {
			// The flag is cleared first, so a repeated unregister does nothing. An
			// IllegalArgumentException from unregisterReceiver is caught.
			registered = false;
			try {
				context.unregisterReceiver(closeDialogReceiver);
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
}
