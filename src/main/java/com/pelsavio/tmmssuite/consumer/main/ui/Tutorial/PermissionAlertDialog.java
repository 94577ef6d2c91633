/*
 * Dialog-styled activity that lists the overlay and usage-access permissions as rows and sends the
 * user to the matching PermissionTutorialActivity page. onCreate reads the LDP flag, binds views
 * and wires the fixed listeners; onResume re-reads permission state each time the user returns,
 * finishes once everything required is granted and otherwise enables only the rows still needed.
 * In LDP mode notification access is also required and is folded into the overlay row, whose click
 * target is chosen per missing set. The title switches when exactly one row still needs action.
 */
package com.pelsavio.tmmssuite.consumer.main.ui.Tutorial;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

/**
 * This alert is used to tell users that they have to grant alert window and usage access permissions.
 */
public class PermissionAlertDialog extends BaseActivity {
	/**
	 * Boolean intent extra read in onCreate; when true the description text changes and
	 * notification access joins the required set.
	 */
	public static String SHOW_FROM_LDP_KEY = "show_from_ldp";

	RelativeLayout usageAccessRow = null;
	TextView usageAccessText = null;
	ImageView usageAccessIcon = null;

	RelativeLayout alertWindowRow = null;
	TextView alertWindowText = null;
	ImageView alertWindowIcon = null;

	TextView cancelButton = null;

	TextView descText = null;
	TextView titleText = null;

	private boolean fromLdp = false;
	/**
	 * Set true in onResume only outside LDP mode; while true, tapping either row records the
	 * combined alert-window and usage-access preference before the tutorial opens.
	 */
	private boolean pendingAccessGrant = false;

	/**
	 * An enabled row is clickable, normal colour and hides its icon; a disabled row is
	 * unclickable, greyed and shows the icon.
	 */
	private void setAlertWindowRowEnabled(boolean enabled) {
		if (enabled) {
			alertWindowRow.setClickable(true);
			alertWindowText.setTextColor(getResources().getColor(R.color.app_man_detail_color));
			alertWindowIcon.setVisibility(View.INVISIBLE);
		} else {
			alertWindowRow.setClickable(false);
			alertWindowText.setTextColor(getResources().getColor(R.color.optimizer_common_text_disable_color));
			alertWindowIcon.setVisibility(View.VISIBLE);
		}
	}

	private void setUsageAccessRowEnabled(boolean enabled) {
		if (enabled) {
			usageAccessRow.setClickable(true);
			usageAccessText.setTextColor(getResources().getColor(R.color.app_man_detail_color));
			usageAccessIcon.setVisibility(View.INVISIBLE);
		} else {
			usageAccessRow.setClickable(false);
			usageAccessText.setTextColor(getResources().getColor(R.color.optimizer_common_text_disable_color));
			usageAccessIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.permission_alert_dialog);

		ViewUtil.setupWindow(this);
		// Read before the description is chosen on the next lines and before onResume decides
		// which permissions count.
		fromLdp = getIntent().getBooleanExtra(SHOW_FROM_LDP_KEY, false);
		alertWindowRow = (RelativeLayout) findViewById(R.id.rl_alert_window);
		alertWindowText = (TextView) findViewById(R.id.tv_alert_window);
		alertWindowIcon = (ImageView) findViewById(R.id.iv_alert_window);
		usageAccessRow = (RelativeLayout) findViewById(R.id.rl_usage_access);
		usageAccessText = (TextView) findViewById(R.id.tv_usage_access);
		usageAccessIcon = (ImageView) findViewById(R.id.iv_usage_access);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		descText = (TextView) findViewById(R.id.tv_desc);
		titleText = (TextView) findViewById(R.id.tv_title);
		descText.setText(fromLdp ? R.string.perm_alert_desc_2_ldp : R.string.perm_alert_desc_2_ss);
		alertWindowText.setText(R.string.perm_alert_btn_aw);

		// Wired once here because this row always opens the usage-access tutorial; the overlay
		// row's target depends on state and is set in onResume.
		usageAccessRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pendingAccessGrant) {
					AppPrefs.setAlertWindowAndUsageAccess(true);
				}
				PermissionTutorialActivity.startUsageAccessTutorial(PermissionAlertDialog.this);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean alreadyGranted = false;
		if (fromLdp) {
			// LDP mode needs overlay, usage access and notification access; other callers need
			// only the first two.
			alreadyGranted = PermissionUtil.canDrawOverlays(this)
					&& PermissionUtil.hasUsageAccess(this)
					&& PermissionUtil.hasNotificationAccess(this);
		} else {
			alreadyGranted = PermissionUtil.canDrawOverlays(this)
					&& PermissionUtil.hasUsageAccess(this);
		}
		if (!alreadyGranted) {
			// Do nothing
		} else {
			// finish only schedules teardown, so the row and title updates below still run once
			// more.
			finish();
		}
		boolean needOverlayPermission = false;
		if (fromLdp) {
			pendingAccessGrant = false;
			if (!PermissionUtil.canDrawOverlays(this) || !PermissionUtil.hasNotificationAccess(this)) {
				setAlertWindowRowEnabled(true);
				needOverlayPermission = true;
				// Overlay row target: both missing opens the all-permissions tutorial, only
				// overlay missing opens the overlay tutorial, only notification access missing
				// opens the notification tutorial.
				if (!PermissionUtil.canDrawOverlays(this) && !PermissionUtil.hasNotificationAccess(this)) {
					alertWindowRow.setOnClickListener(allPermissionsClick);
				} else if (!PermissionUtil.canDrawOverlays(this)) {
					alertWindowRow.setOnClickListener(alertWindowClick);
				} else if (!PermissionUtil.hasNotificationAccess(this)) {
					alertWindowRow.setOnClickListener(otherPermissionsClick);
				}
			} else {
				setAlertWindowRowEnabled(false);
			}
		} else {
			// Outside LDP mode only overlay is checked for this row, and each row tap will set the
			// combined preference.
			pendingAccessGrant = true;
			if (!PermissionUtil.canDrawOverlays(this)) {
				setAlertWindowRowEnabled(true);
				needOverlayPermission = true;
				alertWindowRow.setOnClickListener(alertWindowClick);
			} else {
				setAlertWindowRowEnabled(false);
			}
		}
		boolean needUsageAccess = false;
		if (!PermissionUtil.hasUsageAccess(this)) {
			setUsageAccessRowEnabled(true);
			needUsageAccess = true;
		} else {
			setUsageAccessRowEnabled(false);
		}
		// True when exactly one row still needs action, e.g. overlay granted but usage access
		// missing gives false ^ true = true and the almost-finished title; both or neither missing
		// give the first description.
		boolean needOnlyOnePermission = needOverlayPermission ^ needUsageAccess;
		titleText.setText(needOnlyOnePermission ? R.string.perm_alert_almost_finish : R.string.perm_alert_desc_1);
	}

	private View.OnClickListener alertWindowClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (pendingAccessGrant) {
				AppPrefs.setAlertWindowAndUsageAccess(true);
			}
			PermissionTutorialActivity.startOverlayTutorial(PermissionAlertDialog.this);
		}
	};

	/**
	 * Launches tutorial type 4, whose required mask 71 covers overlay plus CALL_PHONE,
	 * WRITE_EXTERNAL_STORAGE and ACCESS_FINE_LOCATION.
	 */
	private View.OnClickListener allPermissionsClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PermissionTutorialActivity.startAllPermissionsTutorial(PermissionAlertDialog.this);
		}
	};

	private View.OnClickListener otherPermissionsClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only notification access is missing here: tutorial type 7, required mask 0x80.
			PermissionTutorialActivity.startNotificationAccessTutorial(PermissionAlertDialog.this);
		}
	};

	private View.OnClickListener defaultPermissionClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PermissionTutorialActivity.startTutorial(PermissionAlertDialog.this);
		}
	};
}
