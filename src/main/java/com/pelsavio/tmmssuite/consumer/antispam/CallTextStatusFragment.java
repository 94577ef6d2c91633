/*
 * Shows the call and text blocking switches and a permission alert bar. Flipping a switch stores
 * the enabled flag as 1 or 0 in the shared anti-spam settings, tells the host activity through the
 * listener so the setting pages refresh, and logs a toggle event. onAttach must bind the listener
 * before the other callbacks use it. onStart loads both switches from settings. onResume then
 * rechecks call permissions, asks for them on the first pass, shows the alert bar afterwards, and
 * forces the call switch off while anything is missing.
 */
package com.pelsavio.tmmssuite.consumer.antispam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.core.sys.config.SettingsStore;
import com.pelsavio.tmmssuite.platform.PlatformFeatures;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.util.PermissionUtil;

public class CallTextStatusFragment extends AntiSpamBaseFragment {

	/**
	 * The host activity must implement this, as onAttach enforces.
	 */
	public interface CallTextStatusListener {
		public void onCallBlockChanged();
		public void onTextBlockChanged();
	}

	private CallTextStatusListener listener;
	private Switcher callSwitcher;
	private Switcher textSwitcher;
	private RelativeLayout permAlertBar;
	private SettingsStore settings;

	private RelativeLayout textStatusLayout;

	public CallTextStatusFragment() {
		settings = AntiSpamSettings.getInstance();
	}

	/*
	 * Initiate UI view, switcher for Calling, Textual. Add switcher listener.
	 */

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		callSwitcher = (Switcher) getActivity().findViewById(R.id.call_switcher);
		textSwitcher = (Switcher) getActivity().findViewById(R.id.text_switcher);
		textStatusLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_text_status);
		//Switcher listener
		callSwitcher.setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(View view, boolean on) {
				// Turning the switch on without CALL_PHONE or notification policy access opens the
				// permission screen, and the setting below is still written as 1.
				if (on) {
					if (!PermissionUtil.hasPermission(getActivity(), "android.permission.CALL_PHONE")
							|| !PermissionUtil.hasNotificationPolicyAccess(getActivity())) {
						Intent intent = new Intent(getActivity(), AllowPermissionsActivity.class);
						intent.putExtra("is_source", "from_call_blocking");
						startActivity(intent);
					}
				}

				settings.set(AntiSpamSettings.CALL_BLOCK_ENABLED, on?1:0);
				// The host passes this to the call tab's status refresh.
				listener.onCallBlockChanged();

				String name = on ? "CallBlocking_ChangedTo_Enabled" : "CallBlocking_ChangedTo_Disabled";
					FirebaseEventTracker.trackEvent(getActivity(), FirebaseEventTracker.CATEGORY_TOGGLE, getActivity().getClass().getSimpleName(), name, 1);
			}
		});

		if (PlatformFeatures.isTextBlockingSupported()) {
			textSwitcher.setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(View view, boolean on) {
					settings.set(AntiSpamSettings.TEXT_BLOCK_ENABLED, on?1:0);
					listener.onTextBlockChanged();

					String name = on ? "TextBlocking_ChangedTo_Enabled" : "TextBlocking_ChangedTo_Disabled";
					FirebaseEventTracker.trackEvent(getActivity(), FirebaseEventTracker.CATEGORY_TOGGLE, getActivity().getClass().getSimpleName(), name, 1);
				}
			});
		} else {
			// Without text blocking the row is hidden and no text listener is installed.
			textStatusLayout.setVisibility(View.GONE);
		}

		permAlertBar = (RelativeLayout) getActivity().findViewById(R.id.perm_alert_bar);
		// Starts hidden; only the alerts shown from onResume make it visible.
		permAlertBar.setVisibility(View.GONE);
		permAlertBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AllowPermissionsActivity.class);
				intent.putExtra("is_source", "from_call_blocking");
				startActivity(intent);
			}
		});

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that is not a listener fails at once with a message naming the required
			// interface.
			listener = (CallTextStatusListener) activity;
		} catch (ClassCastException cce) {
			throw new ClassCastException(activity.toString() + " must implement interface " + CallTextStatusListener.class.getName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calltext_status_fragment, container, false);
	}

	/*
	 * Show or remove the permission alert bar according to the call blocking permissions.
	 * If a compatibility problem is flagged, show the alert message.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Missing CALL_PHONE and missing notification policy access are treated the same.
		if (!PermissionUtil.hasPermission(getActivity(), "android.permission.CALL_PHONE")
				|| !PermissionUtil.hasNotificationPolicyAccess(getActivity())) {
			// Before CALL_PHONE has been flagged, the four phone permissions are requested with
			// code 2 and then flagged. Every later resume without them shows the alert bar
			// instead.
			if (AppPrefs.isPermissionFlagged("android.permission.CALL_PHONE")) {
				showPermissionAlert();
			} else {
				PermissionUtil.requestPermissions(getActivity(), new String[] { "android.permission.CALL_PHONE",
						"android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG",
						"android.permission.ANSWER_PHONE_CALLS" }, 2);
				AppPrefs.trackPermission("android.permission.CALL_PHONE");
			}
			// The switch is shown off whatever the stored setting is.
			callSwitcher.setChecked(false);
		} else {
			permAlertBar.setVisibility(View.GONE);
			callSwitcher.setChecked(settings.get(AntiSpamSettings.CALL_BLOCK_ENABLED) == 1);
			// The incompatibility alert is checked only once every permission is present.
			if (settings.get(AntiSpamSettings.CALL_BLOCK_INCOMPATIBLE)) {
				showUncompatibleAlert();
			}
		}
		// Runs on every resume, so the call tab refreshes even when nothing was toggled.
		listener.onCallBlockChanged();
	}

	private void showPermissionAlert() {
		TextView alertMsg = (TextView) permAlertBar.findViewById(R.id.alert_msg);
		// When notification policy access is missing, its message takes priority over the phone
		// permission message.
		if (!PermissionUtil.hasNotificationPolicyAccess(getActivity())) {
			alertMsg.setText(R.string.callblock_phone_disturb_permission_des);
		} else {
			alertMsg.setText(R.string.callblock_phone_permission_des);
		}
		permAlertBar.setVisibility(View.VISIBLE);
		// Clickable so a tap opens the permission screen, unlike the incompatibility alert, which
		// is set not clickable.
		permAlertBar.setClickable(true);
	}


	private void showUncompatibleAlert() {
		TextView alertMsg = (TextView) permAlertBar.findViewById(R.id.alert_msg);

		alertMsg.setText(R.string.callblock_uncompatible_des);
		permAlertBar.setVisibility(View.VISIBLE);
		permAlertBar.setClickable(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		callSwitcher.setChecked(settings.get(AntiSpamSettings.CALL_BLOCK_ENABLED) == 1);
		// Set even when text blocking is unsupported, while its row stays hidden.
		textSwitcher.setChecked(settings.get(AntiSpamSettings.TEXT_BLOCK_ENABLED) == 1);
	}

}
