/*
 * Runs a permission tutorial chosen by the TUTORIAL_TYPE and REQUIRED_PERMISSION intent extras,
 * which the static start helpers fill. onCreate loads a linked chain of TutorialPage fragments
 * from TutorialFlowFactory and picks a TutorialStep that sets the title and knows which settings
 * screen to open. Fragments move forward through goToNextPage and back through the back key. The
 * go_to_enable click marks system-settings entry in AppPrefs and opens settings; onResume finishes
 * as soon as every bit in the required mask is granted, and a permission result or request code
 * 100 also clears that mark and finishes.
 */
package com.pelsavio.tmmssuite.consumer.main.ui.Tutorial;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;

public class PermissionTutorialActivity extends TrackedActivity {
	/**
	 * Built in onCreate from tutorialType; onResume, onClick and onRequestPermissionsResult
	 * dereference it without a check.
	 */
	private TutorialStep currentStep = null;

	private Button enableButton = null;

	/**
	 * Read from the intent in onCreate and used both to select the page chain and to pick the
	 * step.
	 */
	private int tutorialType = 0;
	private TutorialPage currentPage = null;
	/**
	 * Bit mask: 1 CALL_PHONE, 2 WRITE_EXTERNAL_STORAGE, 4 ACCESS_FINE_LOCATION, 0x10 device admin,
	 * 0x20 usage access, 0x40 overlay, 0x80 notification access, 0x100 CAMERA, 0x200
	 * accessibility. A mask of 0 makes onResume finish at once.
	 */
	private int requiredPermissions = 0;

	/**
	 * Types 3 and 4 both open app info with the same title; type 0 opens permission settings; 5, 6
	 * and any value outside 0 to 4 and 7 give null.
	 */
	private final TutorialStep createStep(int type) {
		if (type == 0) {
			return new DefaultPermissionStep();
		} else if (type == 1) {
			return new AccessibilityStep();
		} else if (type == 2) {
			return new UsageAccessStep();
		} else if (type == 7) {
			return new NotificationAccessStep();
		} else if (type == 3) {
			return new AppInfoStep();
		} else if (type == 4) {
			return new PermissionSettingsStep();
		} else {
			return null;
		}
	}

	public static void startTutorial(Context context) {
		// Type 1 is the accessibility step. Mask 512 is 0x200, accessibility.
		startTutorialActivity(context, 1, 0x200);
	}

	/**
	 * Type 0 with the caller's own mask, so the permission argument must use the bit values
	 * documented on requiredPermissions.
	 */
	public static void startTutorialForPermission(Context context, int permission) {
		startTutorialActivity(context, 0, permission);
	}

	private static void startTutorialActivity(Context context, int type, int requiredPermission) {
		Intent intent = new Intent(context, PermissionTutorialActivity.class);
		intent.putExtra("TUTORIAL_TYPE", type);
		intent.putExtra("REQUIRED_PERMISSION", requiredPermission);
		context.startActivity(intent);
	}

	public static void startUsageAccessTutorial(Context context) {
		// Type 2 selects UsageAccessStep; 32 is 0x20, usage access.
		startTutorialActivity(context, 2, 32);
	}

	public static void startOverlayTutorial(Context context) {
		// Type 3 selects AppInfoStep, which opens app info; 64 is 0x40, overlay.
		startTutorialActivity(context, 3, 64);
	}

	public static void startNotificationAccessTutorial(Context context) {
		// Type 7 is the notification access step. Mask 128 is 0x80, notification access.
		startTutorialActivity(context, 7, 0x80);
	}

	public static void startAllPermissionsTutorial(Context context) {
		// Type 4 selects PermissionSettingsStep; 71 is 0x40 + 4 + 2 + 1, overlay plus CALL_PHONE,
		// WRITE_EXTERNAL_STORAGE and ACCESS_FINE_LOCATION.
		startTutorialActivity(context, 4, 71);
	}

	/**
	 * Returns false at the first set bit whose permission is missing and true only when every
	 * checked bit is granted; bits outside those tested, such as 8, are ignored. Example: mask
	 * 0x60 with overlay granted and usage access missing fails at the usage check.
	 */
	private boolean hasRequiredPermissions() {
		if ((requiredPermissions & 0x10) != 0 && !PermissionUtil.hasDeviceAdmin()) {
			return false;
		}

		if ((requiredPermissions & 0x40) != 0 && !PermissionUtil.canDrawOverlays(this)) {
			return false;
		}

		if ((requiredPermissions & 0x20) != 0 && !PermissionUtil.hasUsageAccess(this)) {
			return false;
		}

		if ((requiredPermissions & 0x200) != 0 && !PermissionUtil.isAccessibilityEnabled(this)) {
			return false;
		}

		if ((requiredPermissions & 0x80) != 0 && !PermissionUtil.hasNotificationAccess(this)) {
			return false;
		}

		if ((requiredPermissions & 1) != 0 && !PermissionUtil.hasPermission(this, Manifest.permission.CALL_PHONE)) {
			return false;
		}

		if ((requiredPermissions & 2) != 0 && !PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return false;
		}

		if ((requiredPermissions & 4) != 0 && !PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			return false;
		}

		if ((requiredPermissions & 0x100) != 0 && !PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
			return false;
		}

		return true;
	}

	/**
	 * Called by the page fragments; on the last page, or before any page is loaded, it does
	 * nothing. The page's stored fragment instance is reused on each visit.
	 */
	public void goToNextPage() {
		if (currentPage != null && currentPage.nextPage != null) {
			currentPage = currentPage.nextPage;
			if (currentPage.fragment != null) {
				getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, currentPage.fragment)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
			}
		}
	}

	/**
	 * Returns true only when a fragment was shown; if the previous page has no fragment,
	 * currentPage still moves back but false lets the activity handle back itself.
	 */
	private boolean goToPreviousPage() {
		if (currentPage != null && currentPage.previousPage != null) {
			currentPage = currentPage.previousPage;
			if (currentPage.fragment != null) {
				getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, currentPage.fragment)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
				return true;
			}
		}
		return false;
	}

	public int getTutorialType() {
		return tutorialType;
	}

	/**
	 * Per-type behaviour: applyTitle runs once in onCreate, openSettings on the enable click, and
	 * the other hooks are no-ops unless overridden.
	 */
	abstract class TutorialStep {
		/**
		 * Set by openSettings, which every subclass calls before launching its settings screen.
		 */
		protected boolean opened = false;

		abstract void applyTitle();

		void onPermissionResult(int requestCode, String permissions[], int[] grantResults) {
		}

		void openSettings() {
			opened = true;
		}

		void onResumeStep() {
		}
	}

	class DefaultPermissionStep extends TutorialStep {

		@Override
		public void applyTitle() {
			PermissionTutorialActivity.this.setTitle(R.string.enable_permission_title);
		}

		@Override
		public void openSettings() {
			super.openSettings();
			PermissionUtil.openPermissionSettings(PermissionTutorialActivity.this);
		}
	}

	class AccessibilityStep extends TutorialStep {

		@Override
		public void applyTitle() {
			PermissionTutorialActivity.this.setTitle(R.string.enable_accessibility_title);
		}

		@Override
		public void openSettings() {
			super.openSettings();
			PermissionUtil.openAccessibilitySettings(PermissionTutorialActivity.this);
		}
	}

	class UsageAccessStep extends TutorialStep {
		@Override
		public void applyTitle() {
			PermissionTutorialActivity.this.setTitle(R.string.enable_usage_access_title);
		}

		@Override
		public void openSettings() {
			super.openSettings();
			PermissionUtil.openUsageAccessSettings(PermissionTutorialActivity.this);
		}
	}

	class NotificationAccessStep extends TutorialStep {
		@Override
		public void applyTitle() {
			PermissionTutorialActivity.this.setTitle(R.string.enable_notification_access_title);
		}

		@Override
		public void openSettings() {
			super.openSettings();
			PermissionUtil.openNotificationAccessSettings(PermissionTutorialActivity.this);
		}
	}

	class AppInfoStep extends TutorialStep {

		@Override
		public void applyTitle() {
			PermissionTutorialActivity.this.setTitle(R.string.enable_permission_title);
		}

		@Override
		public void openSettings() {
			super.openSettings();
			PermissionUtil.openAppInfo(PermissionTutorialActivity.this);
		}
	}

	class PermissionSettingsStep extends TutorialStep {
		@Override
		public void applyTitle() {
			PermissionTutorialActivity.this.setTitle(R.string.enable_permission_title);
		}

		@Override
		public void openSettings() {
			super.openSettings();
			PermissionUtil.openAppInfo(PermissionTutorialActivity.this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.permission_tutorial);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		enableButton = (Button) findViewById(R.id.go_to_enable);
		enableButton.setText(R.string.turn_on_now);

		Intent i = getIntent();
		if (i != null) {
			tutorialType = i.getIntExtra("TUTORIAL_TYPE", 0);
			requiredPermissions = i.getIntExtra("REQUIRED_PERMISSION", 0);
		}

		// Only the first page is taken; later pages are reached through each page's nextPage link.
		TutorialPage[] steps = TutorialFlowFactory.getInstance().getSteps(tutorialType);
		if (steps != null && steps[0] != null) {
			currentPage = steps[0];
		}

		if (currentPage != null && currentPage.fragment != null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, currentPage.fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
		}

		// An unknown type leaves the title unset here.
		currentStep = createStep(tutorialType);
		if (currentStep != null) {
			currentStep.applyTitle();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the only result handled; it clears the settings-entry flag and
		// closes the tutorial.
		if (100 == requestCode) {
			AppPrefs.setTmmsEnterSysSetting(false);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so returning from settings with all required bits granted
		// closes the tutorial; with a zero mask this happens on the first resume.
		if (hasRequiredPermissions()) {
			finish();
		}

		currentStep.onResumeStep();
	}

	@Override
	public void onBackPressed() {
		// Back steps through earlier pages first and leaves the activity only when no earlier
		// fragment is shown.
		boolean goBacked = goToPreviousPage();
		if (!goBacked) {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Any runtime permission result, granted or not, clears the settings-entry flag and ends
		// the tutorial.
		currentStep.onPermissionResult(requestCode, permissions, grantResults);
		AppPrefs.setTmmsEnterSysSetting(false);
		finish();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.go_to_enable) {
			// The flag is set before leaving for settings; onActivityResult and
			// onRequestPermissionsResult set it back to false.
			AppPrefs.setTmmsEnterSysSetting(true);
			currentStep.openSettings();
		}
	}
}
