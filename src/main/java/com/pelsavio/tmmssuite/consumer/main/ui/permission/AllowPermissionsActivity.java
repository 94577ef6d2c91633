/*
 * Walks the user through granting a list of device permissions chosen by the caller's "is_source"
 * extra, then plays a completion animation, hands off to a login screen, or returns a picked SD
 * card folder to the caller. onCreate builds the list, and the Allow button opens the settings
 * page or runtime dialog for the item at currentIndex. A background thread then polls that item
 * every second and, once it is present, starts this activity again with returningFromSettings set.
 * onResume re-reads every item's state, updates the progress circle, and either requests the next
 * missing item after a second or finishes the flow. The polling flags are shared by the UI thread,
 * the poll thread and the screen receiver.
 */
package com.pelsavio.tmmssuite.consumer.main.ui.permission;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.pelsavio.appmanager.ui.AppAPKFragment;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.Login4AntiThief;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.permission.CirclePermission;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.AdviceUninstallResult;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanDetailActivity;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanningResultActivity;
import com.pelsavio.tmmssuite.consumer.tutorial.BackgroundView;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.util.ArrayList;
import java.util.List;

public class AllowPermissionsActivity extends TrackedActivity {
	private static final String TAG = LogTagUtil.makeLogTag(AllowPermissionsActivity.class);
	private CirclePermission circleView;
	private TextView descView;
	private ListView resultList;
	private Button allowButton;
	private PermissionAdapter adapter;
	private List<String> requestedPermissions = new ArrayList<>();
	/**
	 * Null until setupPermissionList fills it in onCreate. Its order is the request order, because
	 * refreshGrantStates records the first missing item as the next one to request.
	 */
	private List<PermissionItem> permissionItems = null;
	/**
	 * Recomputed on every onResume; true when no item is left in GrantState.NONE, including when
	 * the list is empty.
	 */
	private boolean allGranted;
	/**
	 * Value of the "is_source" extra, or null when the extra is absent. It selects the list, the
	 * texts, the toasts and what happens after all items are granted.
	 */
	private String source;
	private Handler handler;
	/**
	 * Loop condition of the poll thread. It is written from the UI thread and the screen receiver
	 * and read on the poll thread.
	 */
	private boolean polling = true;
	/**
	 * Set just before the screen comes back because a grant was detected (returnToSelf, device
	 * admin activation, an accepted SD card folder). It is cleared by each new request. onResume
	 * uses it to decide whether to advance to the next item on its own.
	 */
	private boolean returningFromSettings = false;
	/**
	 * Stops startPolling from launching a second thread. Only the screen receiver clears it, so a
	 * later onResume can start a fresh loop.
	 */
	private boolean pollingStarted = false;
	/**
	 * Shared by LOCATION and APP_PERMISSIONS. Once the runtime part has been seen granted, later
	 * polls wait only for the location service to be switched on.
	 */
	private boolean locationRequested = false;

	private BackgroundView background;
	private LinearLayout animationHint;
	LottieAnimationView animationView;

	/**
	 * Stops the poll loop when the user leaves through Home or Recents or the screen turns off.
	 * Screen on only re-arms the flag; the thread itself is restarted by startPolling in the next
	 * onResume, because pollingStarted was cleared.
	 */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		final String reasonKey = "reason";
		final String homeKey = "homekey";
		final String recentAppsKey = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(reasonKey);
				Logger.info(TAG, "system dialog:" + reason);
				// Other close-dialog reasons, or a missing reason, leave polling running.
				if (reason != null && (reason.equals(homeKey) || reason.equals(recentAppsKey))) {
					pollingStarted = false;
					polling = false;
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				pollingStarted = false;
				polling = false;
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				polling = true;
			}
		}
	};

	// Permission types and grant states
	private enum PermissionType {
		ALTER_WINDOW,
		USAGE_ACCESS,
		APP_PERMISSIONS,
		ACCESSIBILITY,
		CAMERA,
		PHONE,
		STORAGE,
		LOCATION,
		DEVICE_ADMIN,
		SDCARD,
		DO_NOT_DISTURB_ACCESS
	}

	/**
	 * States are recomputed from live system checks on each resume and are never kept between
	 * runs.
	 */
	private enum GrantState {
		NONE,
		GRANTED
	}

	/**
	 * Caches a row's subviews in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView icon;
		TextView titleText;
		TextView descText;
	}

	// Track permission item info
	private class PermissionItem {
		/**
		 * Rewritten by refreshGrantStates on each resume; the adapter and updateProgress read it.
		 */
		GrantState grantState;
		PermissionType type;

		public PermissionItem(PermissionType type, GrantState state) {
			this.type = type;
			this.grantState = state;
		}
	}

	/**
	 * Opens the overlay permission page scoped to this package through a "package:" URI. Any
	 * exception, such as no activity handling the action, is logged and swallowed, so the caller
	 * still shows its toast.
	 */
	public static void openOverlaySettings(Context context) {
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
			context.startActivity(intent);
		} catch (Exception e1) {
			Logger.error("go to setting exception: android.settings.action.MANAGE_OVERLAY_PERMISSION");
			e1.printStackTrace();
		}
	}

	/**
	 * The usage access page is opened without a package URI, so the user picks this app from the
	 * system list.
	 */
	public static void openUsageAccessSettings(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			context.startActivity(intent);
		} catch (Exception e1) {
			Logger.error("go to setting exception: android.settings.USAGE_ACCESS_SETTINGS");
			e1.printStackTrace();
		}
	}

	/**
	 * Opens this app's details page, where runtime permissions can still be switched on after the
	 * in-app dialog is no longer offered.
	 */
	public static void openAppDetailsSettings(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
			context.startActivity(intent);
		} catch (Exception e1) {
			Logger.error("go to setting exception: android.settings.APPLICATION_DETAILS_SETTINGS");
			e1.printStackTrace();
		}
	}

	/**
	 * Opens the global accessibility list; the user has to find and enable the service there.
	 */
	public static void openAccessibilitySettings(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
			context.startActivity(intent);
		} catch (Exception e1) {
			Logger.error("go to setting exception: android.settings.ACCESSIBILITY_SETTINGS");
			e1.printStackTrace();
		}
	}

	/**
	 * Counts the items still missing and sets the circle to 360 * remaining / total, using integer
	 * math with the multiply first. For example, 3 items with 1 missing gives 120, and all granted
	 * gives 0. An empty list is skipped to avoid dividing by zero.
	 */
	private void updateProgress() {

		int remainingCount = 0;
		for (int j = 0; j < permissionItems.size(); j++) {
			if (permissionItems.get(j).grantState == GrantState.NONE) {
				remainingCount++;
			}
		}
		if (permissionItems.size() > 0) {
			int progress = 360 * remainingCount / permissionItems.size();
			circleView.setProgress(progress);
		}
	}

	/**
	 * Shows the white mask and loads the completion animation from assets. It then drives the
	 * animation's progress with a 4-second ValueAnimator. The animator listener added in bindViews
	 * finishes the activity when the animation ends.
	 */
	private void playCompleteAnimation(){
		background.setVisibility(View.VISIBLE);
		animationView.setImageAssetsFolder("anim/permission/");
		animationView.setAnimation("permission_complete.json");
		animationView.loop(false);
		animationView.playAnimation();

		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(4000);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float progress = (float) animation.getAnimatedValue();
				animationView.setProgress(progress);
				double val = progress;
				// The isShown check stops the fade from restarting on every frame. With the 4000
				// ms duration, the hint fades in at about 1 s and is hidden from about 3.6 s.
				if (val > 0.25 && !animationHint.isShown()) {
					animationHint.setVisibility(View.VISIBLE);
					AlphaAnimation aa = new AlphaAnimation(0.01f, 1.0f);
					aa.setDuration(1500);
					animationHint.setAnimation(aa);
				}
				if (val >= 0.9) {
					animationHint.setVisibility(View.GONE);
				}
			}
		});
		animator.start();
	}

	/**
	 * Registered on the activity itself; onDestroy must unregister the same receiver, or the
	 * registration outlives the activity.
	 */
	private void registerScreenReceiver(Context context) {
		// Register screen on/off and system dialog closing receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(screenReceiver, filter);
	}

	private void unregisterScreenReceiver(Context context) {
		context.unregisterReceiver(screenReceiver);
	}

	/**
	 * Init UI elements
	 */
	private void bindViews() {
		descView = (TextView) findViewById(R.id.tv_permission_desc);
		resultList = (ListView) findViewById(R.id.listview_result_item);
		circleView = (CirclePermission) findViewById(R.id.circleview_feature);

		allowButton = (Button) findViewById(R.id.btn_allow);

		animationHint = (LinearLayout) findViewById(R.id.ll_animation_hint);
		animationView = (LottieAnimationView) findViewById(R.id.animation_view);
		background = (BackgroundView) findViewById(R.id.v_background);
		// Mask colour and alpha are set through static calls on BackgroundView, not on the bound
		// instance.
		BackgroundView.setMaskColor(Color.WHITE);
		BackgroundView.setMaskAlpha(242);

		// Ending the completion animation is what closes this screen after a successful run.
		animationView.addAnimatorListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
				Logger.debug("Animation:", "cancel");
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				Logger.debug("Animation:", "end");
				finish();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				Logger.debug("Animation:", "repeat");
			}

			@Override
			public void onAnimationStart(Animator animation) {
				Logger.debug("Animation:", "start");
			}
		});
	}

	/**
	 * Default icon, kept when the source matches no branch below (including "from_call_blocking").
	 * onResume shows it again at full size once everything is granted.
	 */
	private int iconRes = R.drawable.icon_feature_permissions_attension;

	/**
	 * Generate permissions list
	 */
	private void setupPermissionList() {
		// An absent or unknown source leaves the list empty. onResume then finds nothing missing
		// and goes straight to the completion animation.
		permissionItems = new ArrayList<PermissionItem>();

		Intent intent = getIntent();

		source = intent.getStringExtra("is_source");

		if (!TextUtils.isEmpty(source)) {
			if (source.equals("from_parental_control")) {
				permissionItems.add(new PermissionItem(PermissionType.ALTER_WINDOW, GrantState.NONE));
				permissionItems.add(new PermissionItem(PermissionType.ACCESSIBILITY, GrantState.NONE));
				permissionItems.add(new PermissionItem(PermissionType.USAGE_ACCESS, GrantState.NONE));
				iconRes = R.drawable.ico_feature_parental_control;
				descView.setText(R.string.permission_parental_control_desc);
			} else if (source.equals("from_pre_install")) {
				permissionItems.add(new PermissionItem(PermissionType.ACCESSIBILITY, GrantState.NONE));
				// The overlay item is added for pre-install only on releases above N.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
					permissionItems.add(new PermissionItem(PermissionType.ALTER_WINDOW, GrantState.NONE));
				}
				iconRes = R.drawable.icon_feature_pre_install;
				descView.setText(R.string.permission_pre_install_desc);
			} else if (source.equals("from_memory_card")
					|| source.equals("from_app_manager_apk")) {
				permissionItems.add(new PermissionItem(PermissionType.STORAGE, GrantState.NONE));
				if (source.equals("from_app_manager_apk")) {
					iconRes = R.drawable.ico_feature_app_manager;
					descView.setText(R.string.permission_app_manager_desc);
				} else {
					iconRes = R.drawable.icon_feature_security_scan_grey;
					descView.setText(R.string.permission_memory_card_desc);
				}
			} else if (source.equals("from_app_manager_freq")) {
				permissionItems.add(new PermissionItem(PermissionType.USAGE_ACCESS, GrantState.NONE));
				iconRes = R.drawable.ico_feature_app_manager;
				descView.setText(R.string.permission_app_manager_desc);
			} else if (source.equals("from_content_shield")) {
				permissionItems.add(new PermissionItem(PermissionType.ACCESSIBILITY, GrantState.NONE));
				iconRes = R.drawable.ico_feature_surf_parental_control;
				descView.setText(R.string.permission_content_shield_desc);
			} else if (source.equals("from_wifi_checker")) {
				// Below M the wifi checker list stays empty, so the flow completes at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					permissionItems.add(new PermissionItem(PermissionType.LOCATION, GrantState.NONE));
				}
				iconRes = R.drawable.icon_feature_wifi_checker_control;
				descView.setText(R.string.permission_wifi_checker_desc);
			} else if (source.equals("from_ldp")) {
				// The LDP order (overlay, device admin, app permissions, usage access) is the
				// order in which the items will be requested.
				if (!ViewUtil.isOverlayNotRequired()) {
					permissionItems.add(new PermissionItem(PermissionType.ALTER_WINDOW, GrantState.NONE));
				}
				permissionItems.add(new PermissionItem(PermissionType.DEVICE_ADMIN, GrantState.NONE));
				permissionItems.add(new PermissionItem(PermissionType.APP_PERMISSIONS, GrantState.NONE));
				permissionItems.add(new PermissionItem(PermissionType.USAGE_ACCESS, GrantState.NONE));

				iconRes = R.drawable.ico_feature_threat_ldp;
				descView.setText(R.string.permission_LDP_desc);
			} else if (source.equals("from_collect_log")) {
				permissionItems.add(new PermissionItem(PermissionType.STORAGE, GrantState.NONE));
				iconRes = R.drawable.icon_feature_collect_log;
				descView.setText(R.string.permission_collect_log_desc);
			} else if (source.equals("from_remote_wipe")) {
				permissionItems.add(new PermissionItem(PermissionType.DEVICE_ADMIN, GrantState.NONE));
				iconRes = R.drawable.ico_feature_threat_ldp;
				descView.setText(R.string.permission_LDP_desc);
			} else if (source.equals("from_system_tuner")) {
				permissionItems.add(new PermissionItem(PermissionType.ACCESSIBILITY, GrantState.NONE));
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					// Check if user has given UsageAccess permission from Settings
					permissionItems.add(new PermissionItem(PermissionType.USAGE_ACCESS, GrantState.NONE));
					// Check if user has given System Alert permission from Settings
					permissionItems.add(new PermissionItem(PermissionType.ALTER_WINDOW, GrantState.NONE));
				}
				permissionItems.add(new PermissionItem(PermissionType.PHONE, GrantState.NONE));
				iconRes = R.drawable.ico_feature_sys_tuner;
				descView.setText(R.string.permission_system_tuner_desc);
			} else if (source.equals("from_pay_guard")) {
				permissionItems.add(new PermissionItem(PermissionType.ACCESSIBILITY, GrantState.NONE));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					permissionItems.add(new PermissionItem(PermissionType.USAGE_ACCESS, GrantState.NONE));
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					permissionItems.add(new PermissionItem(PermissionType.ALTER_WINDOW, GrantState.NONE));
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					permissionItems.add(new PermissionItem(PermissionType.LOCATION, GrantState.NONE));
				}
				iconRes = R.drawable.icon_payguard;
				descView.setText(R.string.permission_payguard_desc);
			} else if (source.equals("from_scan_result")
					|| source.equals("from_scan_advice")
					|| source.equals("from_scan_detail")
					|| source.equals("from_apk_manager")) {
				permissionItems.add(new PermissionItem(PermissionType.STORAGE, GrantState.NONE));
				// ACTION_OPEN_DOCUMENT_TREE needs Lollipop, so the SD card item requires both that
				// release and a removable card.
				if (ViewUtil.hasRemovableSdCard() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					permissionItems.add(new PermissionItem(PermissionType.SDCARD, GrantState.NONE));
				}
				iconRes = R.drawable.icon_feature_security_scan_grey;
				descView.setText(R.string.permission_security_scan_desc);
			} else if (source.equals("from_call_blocking")) {
				// PHONE last, as for the system tuner: its runtime grant plays the completion.
				permissionItems.add(new PermissionItem(PermissionType.DO_NOT_DISTURB_ACCESS, GrantState.NONE));
				permissionItems.add(new PermissionItem(PermissionType.PHONE, GrantState.NONE));
			}
		}
		// The icon is drawn at 0.5f until all items are granted; onResume then redraws it at 1f.
		circleView.setEmotion(this, iconRes, 0.5f);
		adapter = new PermissionAdapter();
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		resultList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Always acts on currentIndex, which onResume keeps pointing at the first missing item.
		allowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCurrentPermission();
			}
		});

	}

	/**
	 * Reads permissionItems directly. onResume calls notifyDataSetChanged after each state
	 * refresh, so the icons follow the current grants.
	 */
	private class PermissionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return permissionItems.size();
		}

		@Override
		public Object getItem(int position) {
			return permissionItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PermissionItem mItem = permissionItems.get(position);
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(AllowPermissionsActivity.this).inflate(R.layout.allow_permission_list, null);

				holder.icon = (ImageView) convertView.findViewById(R.id.iv_feature_icon);
				holder.descText = (TextView) convertView.findViewById(R.id.tv_desc);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A grey icon marks a missing item and a green one a granted item.
			if (mItem.grantState == GrantState.NONE) {
				holder.icon.setImageResource(R.drawable.icon_feature_permissions_attension_grey);
			} else {
				holder.icon.setImageResource(R.drawable.icon_feature_permissions_attension_green);
			}

			if (mItem.type == PermissionType.ALTER_WINDOW) {
				holder.titleText.setText(R.string.permission_description_all_window);
				// The description is picked per source below; sources without a branch get no
				// description set here.
				if (TextUtils.isEmpty(source)) {
					return convertView;
				}
				if (source.equals("from_parental_control")) {
					holder.descText.setText(R.string.permission_parental_control_alert_window);
				} else if (source.equals("from_pre_install")) {
					holder.descText.setText(R.string.permission_pre_install_alert_window);
				} else if (source.equals("from_ldp")) {
					holder.descText.setText(R.string.permission_LDP_alert_window);
				} else if (source.equals("from_system_tuner")) {
					holder.descText.setText(R.string.permission_system_tuner_alert_window);
				} else if (source.equals("from_pay_guard")) {
					holder.descText.setText(R.string.permission_payguard_alert_window);
				}
			} else if (mItem.type == PermissionType.USAGE_ACCESS) {
				holder.titleText.setText(R.string.permission_description_usage_access);
				if (TextUtils.isEmpty(source)) {
					return convertView;
				}
				if (source.equals("from_parental_control")) {
					holder.descText.setText(R.string.permission_parental_control_usage_access);
				} else if (source.equals("from_app_manager_freq")) {
					holder.descText.setText(R.string.permission_app_manager_usage_access);
				} else if (source.equals("from_ldp")) {
					holder.descText.setText(R.string.permission_LDP_usage_access);
				} else if (source.equals("from_system_tuner")) {
					holder.descText.setText(R.string.permission_system_tuner_usage_access);
				} else if (source.equals("from_pay_guard")) {
					holder.descText.setText(R.string.permission_payguard_usage_access);
				}
			} else if (mItem.type == PermissionType.ACCESSIBILITY) {
				holder.titleText.setText(R.string.key_the_accessibility);
				if (TextUtils.isEmpty(source)) {
					return convertView;
				}
				if (source.equals("from_parental_control")) {
					holder.descText.setText(R.string.permission_parental_control_accessibility);
				} else if (source.equals("from_pre_install")) {
					holder.descText.setText(R.string.permission_pre_install_accessibility);
				} else if (source.equals("from_content_shield")) {
					holder.descText.setText(R.string.permission_messenger_protection_accessibility);
				} else if (source.equals("from_system_tuner")) {
					holder.descText.setText(R.string.permission_system_tuner_accessibility);
				} else if (source.equals("from_pay_guard")) {
					holder.descText.setText(R.string.permission_payguard_accessibility);
				}
			} else if (mItem.type == PermissionType.PHONE) {
				// For "from_call_blocking" only the title is set.
				holder.titleText.setText(R.string.key_the_phone);
				// PHONE items are only added for "from_system_tuner" and "from_call_blocking", so
				// source is non-empty here.
				if (source.equals("from_system_tuner")) {
					holder.descText.setText(R.string.permission_system_tuner_phone);
				}
			} else if (mItem.type == PermissionType.LOCATION) {
				// Location uses the same description whatever the source.
				holder.titleText.setText(R.string.key_the_location);
				holder.descText.setText(R.string.permission_network_protection_location);
			} else if (mItem.type == PermissionType.STORAGE) {
				holder.titleText.setText(R.string.key_the_storage);
				if (TextUtils.isEmpty(source)) {
					return convertView;
				}
				if (source.equals("from_app_manager_apk")) {
					holder.descText.setText(R.string.permission_app_manager_storage);
				} else if (source.equals("from_memory_card")) {
					holder.descText.setText(R.string.permission_memory_card_storage);
				} else if (source.equals("from_collect_log")) {
					holder.descText.setText(R.string.permission_collect_log_storage);
				}
			} else if (mItem.type == PermissionType.APP_PERMISSIONS) {
				holder.titleText.setText(R.string.key_the_app_permissions);
				holder.descText.setText(R.string.permission_LDP_permissions);
			} else if (mItem.type == PermissionType.DEVICE_ADMIN) {
				holder.titleText.setText(R.string.key_the_device_admin);
				holder.descText.setText(R.string.permission_LDP_device_admin);
			} else if (mItem.type == PermissionType.SDCARD) {
				holder.titleText.setText(R.string.key_the_sdcard);
				if (TextUtils.isEmpty(source)) {
					return convertView;
				}
				if (source.equals("from_scan_result")
						|| source.equals("from_scan_advice")
						|| source.equals("from_scan_detail")
						|| source.equals("from_apk_manager")) {
					holder.descText.setText(R.string.permission_security_scan_sdcard);
				} else if (source.equals("from_remote_wipe")){
					holder.descText.setText(R.string.permission_LDP_sdcard);
				}
			} else if (mItem.type == PermissionType.DO_NOT_DISTURB_ACCESS) {
				holder.titleText.setText(R.string.permission_call_blocking_donot_disturb);
				holder.descText.setText(R.string.permission_call_blocking__donot_disturb_desc);
			}
			return convertView;
		}
	}

	/**
	 * Index of the first missing item found by the last refreshGrantStates, 0 by default. If
	 * nothing is missing it keeps its previous value.
	 */
	private int pendingIndex;
	/**
	 * The item the Allow button and the poll thread act on. onResume copies pendingIndex into it.
	 */
	private int currentIndex;

	/**
	 * Makes rememberIndex keep only the first missing index within one pass. refreshGrantStates
	 * unlocks it at the end of each pass.
	 */
	private boolean indexLocked = false;

	/**
	 * Runs on the poll thread and looks only at the current item. It returns quietly while that
	 * item is still missing and calls returnToSelf once it is present. DEVICE_ADMIN, SDCARD and
	 * CAMERA fall to default and are never detected here; they rely on onResume and
	 * onActivityResult.
	 */
	private void checkPermissions() {
		if (permissionItems != null && permissionItems.size() > 0) {
			switch (permissionItems.get(currentIndex).type) {
				case ALTER_WINDOW:
					if (!PermissionUtil.canDrawOverlays(this)) {
						return;
					}
					break;
				case USAGE_ACCESS:
					if (!PermissionUtil.hasUsageAccess(this)) {
						return;
					}
					break;
				case ACCESSIBILITY:
					if (!PermissionUtil.isAccessibilityEnabled()) {
						return;
					}
					break;
				case PHONE:
					if (!PermissionUtil.hasPermission(this, Manifest.permission.CALL_PHONE)) {
						return;
					}
					break;
				case LOCATION:
					// First pass waits for the runtime permission, later passes for the location service
					if (!locationRequested) {
						if (!PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
							return;
						}
						locationRequested = true;
					} else if (!GpsLocationHelper.isAnyLocationEnabled()) {
						return;
					}
					break;
				case APP_PERMISSIONS:
					// Same two-phase wait as LOCATION: first the app's runtime permissions, then
					// the location service, sharing the same flag.
					if (!locationRequested) {
						if (!PermissionUtil.hasAppPermissions(this)) {
							return;
						}
						locationRequested = true;
					} else if (!GpsLocationHelper.isAnyLocationEnabled()) {
						return;
					}
					break;
				case STORAGE:
					if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						return;
					}
					break;
				case DO_NOT_DISTURB_ACCESS:
					if (!PermissionUtil.hasNotificationPolicyAccess(this)) {
						return;
					}
					break;
				default:
					return;
			}
			// This repeats every second while the current item stays granted, until onResume moves
			// currentIndex on or stops polling.
			returnToSelf();
		}
	}

	/**
	 * Clearing the flag first means that a resume not caused by a detected grant shows the Allow
	 * button instead of auto-advancing.
	 */
	private void requestCurrentPermission() {
		returningFromSettings = false;
		String toast = "";
		if (permissionItems.get(currentIndex).type == PermissionType.ALTER_WINDOW) {
			openOverlaySettings(this);
			toast = getResources().getString(R.string.permission_toast_1);
		} else if (permissionItems.get(currentIndex).type == PermissionType.USAGE_ACCESS) {
			openUsageAccessSettings(this);
			toast = getResources().getString(R.string.permission_toast_2);
		} else if (permissionItems.get(currentIndex).type == PermissionType.ACCESSIBILITY) {
			openAccessibilitySettings(this);
			toast = getResources().getString(R.string.permission_toast_2);
		} else if (permissionItems.get(currentIndex).type == PermissionType.PHONE) {
			// The first press shows the runtime dialog; the flag stored in AppPrefs sends later
			// presses to the app details page. The result arrives in onRequestPermissionsResult
			// with code 1, and the early return skips the toast.
			if (!AppPrefs.isPermissionFlagged(Manifest.permission.CALL_PHONE)) {
				PermissionUtil.requestPermissions(this, new String[] {
					Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.ANSWER_PHONE_CALLS }, 1);
				AppPrefs.trackPermission(Manifest.permission.CALL_PHONE);
				return;
			}
			openAppDetailsSettings(this);
			toast = getResources().getString(R.string.permission_toast_phone);
		} else if (permissionItems.get(currentIndex).type == PermissionType.LOCATION) {
			// With the runtime permission already held, the only step left is turning the location
			// service on.
			if (PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				GpsLocationHelper.openLocationSettings();
				toast = getResources().getString(R.string.enable_location_title);
			} else {
				openAppDetailsSettings(this);
				toast = getResources().getString(R.string.permission_toast_location);
			}
		} else if (permissionItems.get(currentIndex).type == PermissionType.CAMERA
				|| permissionItems.get(currentIndex).type == PermissionType.STORAGE) {
			openAppDetailsSettings(this);
			// Storage-focused sources get the storage toast; every other source gets the generic
			// one.
			if (!TextUtils.isEmpty(source)
					&& (source.equals("from_app_manager_apk")
					|| source.equals("from_memory_card")
					|| source.equals("from_collect_log"))) {
				toast = getResources().getString(R.string.permission_toast_storage);
			} else {
				toast = getResources().getString(R.string.permission_toast_3);
			}
		} else if (permissionItems.get(currentIndex).type == PermissionType.APP_PERMISSIONS) {
			if (PermissionUtil.hasAppPermissions(this)) {
				GpsLocationHelper.openLocationSettings();
				toast = getResources().getString(R.string.enable_location_title);
			} else {
				openAppDetailsSettings(this);
				toast = getResources().getString(R.string.permission_toast_3);
			}
		} else if (permissionItems.get(currentIndex).type == PermissionType.DEVICE_ADMIN) {
			DeviceAdminUtil.requestAdmin(this);
			// The poll thread does not watch DEVICE_ADMIN. This flag lets refreshGrantStates treat
			// the next resume with admin active as a return from settings.
			deviceAdminPending = true;
			toast = getResources().getString(R.string.permission_toast_device_admin);
		} else if (permissionItems.get(currentIndex).type == PermissionType.SDCARD) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// Request code 20 is the one onActivityResult handles for the folder picker.
			startActivityForResult(intent, 20);
			toast = getResources().getString(R.string.sdcard_hint);
		} else if (permissionItems.get(currentIndex).type == PermissionType.DO_NOT_DISTURB_ACCESS) {
			startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
			toast = getResources().getString(R.string.permission_toast_2);
		} else {
			// Types without a branch show no toast.
			return;
		}

		Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
	}

	private void returnToSelf() {
		Logger.info(TAG, "BackToActivity");
		// The flag is set before startActivity so the onResume that follows sees it.
		returningFromSettings = true;
		Intent intent = new Intent(this, AllowPermissionsActivity.class);
		startActivity(intent);
	}

	/**
	 * Refresh each item's grant state and remember the first one still missing
	 */
	private void refreshGrantStates() {
		int i;
		GrantState state = GrantState.NONE;
		for (i = 0; i < permissionItems.size(); i++) {
			switch (permissionItems.get(i).type) {
				case ALTER_WINDOW:
					if (PermissionUtil.canDrawOverlays(this)) {
						state = GrantState.GRANTED;
					} else {
						state = GrantState.NONE;
						rememberIndex(i);
					}
					break;
				case USAGE_ACCESS:
					if (PermissionUtil.hasUsageAccess(this)) {
						state = GrantState.GRANTED;
					} else {
						state = GrantState.NONE;
						rememberIndex(i);
					}
					break;
				case APP_PERMISSIONS:
					if (PermissionUtil.hasAppPermissions(this)) {
						if (GpsLocationHelper.isAnyLocationEnabled()) {
							state = GrantState.GRANTED;
						} else {
							state = GrantState.NONE;
							rememberIndex(i);
						}
					} else {
						state = GrantState.NONE;
						rememberIndex(i);
					}
					break;
				case DEVICE_ADMIN:
					if (DeviceAdminUtil.isAdminActive(this)) {
						state = GrantState.GRANTED;
						// Admin was just requested and is now active, so this resume is treated as
						// a return from settings. The flag is cleared so later resumes are not.
						if (deviceAdminPending ) {
							returningFromSettings = true;
							deviceAdminPending = false;
						}
					} else {
						state = GrantState.NONE;
						rememberIndex(i);
					}
					break;
				case ACCESSIBILITY:
					if (PermissionUtil.isAccessibilityEnabled()) {
						state = GrantState.GRANTED;
					} else {
						state = GrantState.NONE;
						rememberIndex(i);
					}
					break;
				case PHONE:
					if (PermissionUtil.hasPermission(this, Manifest.permission.CALL_PHONE)) {
						state = GrantState.GRANTED;
					} else {
						state = GrantState.NONE;
						rememberIndex(i);
					}
					break;
				case LOCATION:
					if (PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						if (GpsLocationHelper.isAnyLocationEnabled()) {
							state = GrantState.GRANTED;
						} else {
							state = GrantState.NONE;
							rememberIndex(i);
						}
					} else {
						state = GrantState.NONE;
						rememberIndex(i);
					}
					break;
				case CAMERA:
					break;
				case SDCARD:
					if (AppPrefs.getHasGrantPermissionForExternalStorage()) {
						state = GrantState.GRANTED;
					} else {
						state = GrantState.NONE;
						rememberIndex(i);
					}
					break;
				case STORAGE:
					if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						state = GrantState.GRANTED;
					} else {
						state = GrantState.NONE;
						rememberIndex(i);
					}
					break;
				case DO_NOT_DISTURB_ACCESS:
					if (PermissionUtil.hasNotificationPolicyAccess(this)) {
						state = GrantState.GRANTED;
					} else {
						state = GrantState.NONE;
						rememberIndex(i);
					}
					break;
			}
			permissionItems.get(i).grantState = state;
		}
		// Unlocked after the pass so the next refresh can record its own first missing index.
		indexLocked = false;
	}

	private void rememberIndex(int index) {
		if (!indexLocked) {
			pendingIndex = index;
			indexLocked = true;
		}
	}

	private boolean deviceAdminPending = false;
	/**
	 * Only a successful result for request code 20, the folder picker, is handled. Scan and APK
	 * sources return the picked tree URI to the caller as the "uri" extra and finish. Other
	 * sources persist the folder and mark the screen as returning.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 20 && resultCode == RESULT_OK) {
			if (source.equals("from_scan_advice")) {
				Intent adviceIntent = new Intent(this, AdviceUninstallResult.class);
				adviceIntent.putExtra("uri", data.getData().toString());
				setResult(RESULT_OK, adviceIntent);
				finish();
			} else if (source.equals("from_scan_detail")) {
				Intent detailIntent = new Intent(this, ScanDetailActivity.class);
				detailIntent.putExtra("uri", data.getData().toString());
				setResult(RESULT_OK, detailIntent);
				finish();
			} else if (source.equals("from_scan_result")) {
				Intent detailIntent = new Intent(this, ScanningResultActivity.class);
				detailIntent.putExtra("uri", data.getData().toString());
				setResult(RESULT_OK, detailIntent);
				finish();
			} else if (source.equals("from_apk_manager")) {
				Logger.info(TAG, "apk manager treeUri:" + data.getData().toString());
				Intent detailIntent = new Intent(this, AppAPKFragment.class);
				detailIntent.putExtra("uri", data.getData().toString());
				setResult(RESULT_OK, detailIntent);
				finish();
			} else {
				Uri treeUri = data.getData();
				if (treeUri != null) {
					String path = treeUri.getPath();
					// A path with text after its colon splits into two or more parts and is
					// skipped. A path ending in the colon splits into one part, because
					// String.split drops trailing empty strings.
					String[] splits = path.split(":");
					if (splits != null && splits.length <= 1) {
						if (!splits[0].equals("primary")) {
							int takeFlags = data.getFlags();
							// Only the read and write grant bits of the result flags are passed
							// on, as takePersistableUriPermission accepts only those.
							takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

							// This stored flag is what refreshGrantStates checks for the SDCARD
							// item.
							AppPrefs.setHasGrantPermissionForExternalStorage(true);
							AppPrefs.setExternalStorageUri(treeUri.toString()); // save external url
							returningFromSettings = true;
						}
					}
				}
			}
		}
		// Whenever no return was marked (a cancelled picker, a rejected folder, other request
		// codes), the SD card hint dialog is shown.
		if (!returningFromSettings) {
			showSdcardDialog();
		}
	}

	/**
	 * The layout must be set before bindViews, and bindViews must run before setupPermissionList,
	 * which writes descView and circleView. The Handler is created on the main thread for the
	 * delayed request in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(TAG, "onCreate");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.allow_permission_layout);
		getSupportActionBar().setTitle(R.string.permissions_dialog_title_grant);
		handler = new Handler();
		bindViews();
		setupPermissionList();

		registerScreenReceiver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.info(TAG, "onDestroy");
		// Ends the poll loop after its current sleep and undoes the registration made in onCreate.
		polling = false;
		unregisterScreenReceiver(this);
	}

	/**
	 * Only logs. The new intent is not passed to setIntent and the list is not rebuilt, so the
	 * original source and list stay in use.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.info(TAG, "onNewIntent");
	}

	/**
	 * Code 1 is the PHONE request, and only the first result (CALL_PHONE) is checked. A grant
	 * plays the completion animation at once, and its end finishes the activity. A denial or a
	 * cancelled request, which gives an empty array, brings the Allow button back.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					playCompleteAnimation();
				} else {
					allowButton.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Example: on first open with [accessibility missing, usage missing], currentIndex becomes 0
	 * and the button shows. After the poll sees accessibility enabled, returnToSelf runs and this
	 * method finds item 0 granted. It moves currentIndex to 1 and opens usage access a second
	 * later.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Logger.info(TAG, "onResume");
		allGranted = true;
		refreshGrantStates();
		for (int i = 0; i < permissionItems.size(); i++) {
			if (permissionItems.get(i).grantState == GrantState.NONE) {
				allGranted = false;
				break;
			}
		}

		updateProgress();
		if (returningFromSettings) {
			// currentIndex still points at the item just requested, so this checks whether that
			// request succeeded before moving on.
			if (permissionItems.get(currentIndex).grantState == GrantState.GRANTED) {
				allowButton.setVisibility(View.GONE);
				if (!allGranted) {
					currentIndex = pendingIndex;
					// The delay posts on the main-thread handler and opens the next settings page
					// without a button press.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							requestCurrentPermission();
							Logger.info(TAG, "gotoSystemSetting");
						}
					}, 1000);
				}
			} else {
				allowButton.setVisibility(View.VISIBLE);
			}
		} else {
			// On a plain open, or a return without a detected grant, the screen waits for the user
			// to press Allow on the first missing item.
			currentIndex = pendingIndex;
			allowButton.setVisibility(View.VISIBLE);
		}

		if (allGranted) {
			polling = false;
			allowButton.setVisibility(View.GONE);
			circleView.setEmotion(this, iconRes, 1f);
			// LDP and parental control continue to the login screen when no login is active. Every
			// other case plays the completion animation.
			if (!TextUtils.isEmpty(source) && (source.equals("from_ldp")
					|| source.equals("from_parental_control"))
					&& !NetworkJobManager.getInstance(this).isLogin()) {
				Intent antitheftIntent = new Intent(this, Login4AntiThief.class);
				antitheftIntent.putExtra("is_source", source);
				startActivity(antitheftIntent);
				finish();
			} else {
				playCompleteAnimation();
			}
		} else {
			polling = true;
		}
		adapter.notifyDataSetChanged();
		// Does nothing while a poll thread is already running.
		startPolling();
	}

	/**
	 * Poll the current permission in the background; bring this screen back once it is granted
	 */
	private void startPolling() {
		// At most one thread runs while pollingStarted is set. The loop ends once polling is
		// false, and sleep exceptions are ignored so the loop keeps its one-second pace.
		if (!pollingStarted) {
			Thread pollThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (polling) {
						checkPermissions();
						try {
							ViewUtil.sleep(1000);
						} catch (Exception e) {
						}
					}
				}
			});
			pollThread.start();
			pollingStarted = true;
		}
	}

	/**
	 * An informational dialog whose only button dismisses it; the flow does not change.
	 */
	private void showSdcardDialog() {
		new Dialog2.AlertDialogBuilder(this)
				.setTitle(R.string.key_the_sdcard)
				.setMessage(R.string.permission_sdcard_hint)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
}
