/*
 * Settings screen for the auto saver. onCreate loads four minute values from the shared
 * OptimizerManager, then initViews wires each row to a numbered managed dialog and fills in the
 * description texts. Dialogs 0–3 store a chosen minute value in the manager at once and refresh
 * the matching description; dialog 4 confirms turning the saver on. The close-time choices and the
 * enable toggle set settingsChanged; onPause calls refreshBatteryModes only when that flag is set.
 * onResume clears the flag, reloads the values and enables or greys out the rows to match the
 * enable checkbox.
 */
package com.pelsavio.optimizer.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.optimizer.manager.OptimizerManager;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.uicomponent.Dialog2.AlertDialogBuilder;

public class AutoSaverActivity extends TrackedActivity {
	/**
	 * Shared manager that every dialog and checkbox writes through immediately, so the screen
	 * keeps no separate unsaved copy of the settings.
	 */
	private OptimizerManager settings;

	private CheckBox enableCheckBox;
	private RelativeLayout enableLayout;

	private RelativeLayout disableWirelessLayout;
	private RelativeLayout resumeWirelessLayout;
	private RelativeLayout disableWifiLayout;
	private RelativeLayout resumeWifiLayout;
	private RelativeLayout keepMobileDataLayout;
	private CheckBox keepMobileDataCheckBox;
	private TextView disableWirelessDesc;
	private TextView disableWirelessTitle;
	private TextView resumeWirelessDesc;
	private TextView disableWifiDesc;
	private TextView resumeWifiDesc;
	
	/**
	 * Set by the enable toggle and the two close-time dialogs, read in onPause, and reset to false
	 * in each onResume, so it covers only the current visit.
	 */
	private boolean settingsChanged;
	/**
	 * Integer.MAX_VALUE means never close; 1 selects the singular description string, and any
	 * other value selects the plural "mins" string.
	 */
	private int disableWirelessMinutes;
	private int resumeWirelessMinutes;
	private int disableWifiMinutes;
	private int resumeWifiMinutes;

	private void initViews() {
		// The checkbox starts from the stored flag; the click listener sees the state after
		// Android has already toggled it.
		enableCheckBox = (CheckBox) findViewById(R.id.cb_setting_enable_auto_saver);
		enableCheckBox.setChecked(settings.isAutoSaverEnabled());
		enableCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				// Turning on is not saved here: dialog 4 asks first and unchecks the box again
				// unless the user confirms. Turning off is saved and applied at once.
				if (cb.isChecked()) {
					showDialog(4);
                } else {
					settings.setAutoSaverEnabled(false);
					setOptionsEnabled(cb.isChecked());
					
					settingsChanged = true;
				}
			}
		});
		enableLayout = (RelativeLayout) findViewById(R.id.rl_setting_enable_auto_saver);
		enableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routes a tap on the row through the checkbox's own click path, so the toggle and
				// the confirmation logic run the same way.
				enableCheckBox.performClick();
			}
		});

		disableWirelessLayout = (RelativeLayout) findViewById(R.id.rl_setting_auto_saver_ss_disable_wireless_connection);
		disableWirelessLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(0);
			}
		});
		disableWirelessDesc = (TextView) findViewById(R.id.tv_setting_auto_saver_ss_disable_wireless_connection_desc);
		// Picks one of three texts, e.g. 1 gives the singular string, 2 gives the plural string,
		// and MAX_VALUE gives the never-close text with no number.
		if (disableWirelessMinutes == Integer.MAX_VALUE)
			disableWirelessDesc.setText(R.string.str_setting_auto_saver_ss_disable_wireless_connection_never_close_desc);
		else if (disableWirelessMinutes == 1)
			disableWirelessDesc.setText(getString(R.string.str_setting_auto_saver_ss_disable_wireless_connection_desc,
					disableWirelessMinutes));
        else
			disableWirelessDesc.setText(getString(R.string.str_setting_auto_saver_ss_disable_wireless_connection_mins_desc,
					disableWirelessMinutes));

		resumeWirelessLayout = (RelativeLayout) findViewById(R.id.rl_setting_auto_saver_ss_resume_wireless_connection);
		resumeWirelessLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});
		resumeWirelessDesc = (TextView) findViewById(R.id.tv_setting_auto_saver_ss_resume_wireless_connection_desc);
		resumeWirelessDesc.setText(getString(R.string.str_setting_auto_saver_ss_resume_wireless_connection_desc,
				resumeWirelessMinutes));

		disableWifiLayout = (RelativeLayout) findViewById(R.id.rl_setting_auto_saver_sw_disable_wifi);
		disableWifiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(2);
			}
		});
		disableWifiDesc = (TextView) findViewById(R.id.tv_setting_auto_saver_sw_disable_wifi_desc);
		if (disableWifiMinutes == Integer.MAX_VALUE)
			disableWifiDesc.setText(R.string.str_setting_auto_saver_sw_disable_wifi_never_close_desc);
		else if (disableWifiMinutes == 1)
			disableWifiDesc.setText(getString(R.string.str_setting_auto_saver_sw_disable_wifi_desc, disableWifiMinutes));
		else
			disableWifiDesc.setText(getString(R.string.str_setting_auto_saver_sw_disable_wifi_mins_desc, disableWifiMinutes));

		resumeWifiLayout = (RelativeLayout) findViewById(R.id.rl_setting_auto_saver_sw_resume_wifi);
		resumeWifiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(3);
			}
		});
		resumeWifiDesc = (TextView) findViewById(R.id.tv_setting_auto_saver_sw_resume_wifi_desc);
		resumeWifiDesc.setText(getString(R.string.str_setting_auto_saver_sw_resume_wifi_desc, resumeWifiMinutes));

        // Every click writes the new state straight to the manager.
        keepMobileDataCheckBox = (CheckBox) findViewById(R.id.cb_setting_auto_saver_keep_mobile_data_connection_active);
        keepMobileDataCheckBox.setChecked(settings.isMobileDataKeepEnabled());
        keepMobileDataCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				settings.setMobileDataKeepEnabled(cb.isChecked());
			}
		});
        keepMobileDataLayout = (RelativeLayout) findViewById(R.id.rl_setting_auto_saver_keep_mobile_data_connection_active);
        keepMobileDataLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keepMobileDataCheckBox.performClick();
			}
		});

		disableWirelessTitle = (TextView) findViewById(R.id.tv_setting_auto_saver_ss_disable_wireless_connection);
	}

	/**
	 * Enables or greys out all five option rows and the mobile-data checkbox together; a disabled
	 * row does not fire its click listener, so dialogs 0–3 cannot be opened while the saver is
	 * off.
	 */
	private void setOptionsEnabled(boolean enabled) {
		RelativeLayout disableWirelessRow = (RelativeLayout) findViewById(R.id.rl_setting_auto_saver_ss_disable_wireless_connection);
		RelativeLayout resumeWirelessRow = (RelativeLayout) findViewById(R.id.rl_setting_auto_saver_ss_resume_wireless_connection);
		RelativeLayout disableWifiRow = (RelativeLayout) findViewById(R.id.rl_setting_auto_saver_sw_disable_wifi);
		RelativeLayout resumeWifiRow = (RelativeLayout) findViewById(R.id.rl_setting_auto_saver_sw_resume_wifi);
		RelativeLayout keepMobileDataRow = (RelativeLayout) findViewById(R.id.rl_setting_auto_saver_keep_mobile_data_connection_active);
		CheckBox cb = (CheckBox) findViewById(R.id.cb_setting_auto_saver_keep_mobile_data_connection_active);

		disableWirelessRow.setEnabled(enabled);
		resumeWirelessRow.setEnabled(enabled);
		disableWifiRow.setEnabled(enabled);
		resumeWifiRow.setEnabled(enabled);
		keepMobileDataRow.setEnabled(enabled);
		cb.setEnabled(enabled);
	}

	/**
	 * The dialogs have already stored every value, so this only asks the manager to recompute its
	 * battery modes from them.
	 */
	private void saveSettings() {
		settings.refreshBatteryModes();
	}

	// Maps the stored minutes to the position in the choice list
	private int disableWirelessIndex() {
		// Unknown values fall back to 0, the first entry; e.g. 2 minutes gives 1 and MAX_VALUE
		// gives 2. The order must match R.array.standby_saver_close_time and the which-switch in
		// dialog 0.
		int ret = 0;
		switch (disableWirelessMinutes) {
		case 1:
			ret = 0;
			break;
		case 2:
			ret = 1;
			break;
		case Integer.MAX_VALUE:
			ret = 2;
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * Inverse of dialog 1's mapping: 10, 15 and 20 minutes give 0, 1 and 2; any other value
	 * preselects the first entry.
	 */
	private int resumeWirelessIndex() {
		int ret = 0;
		switch (resumeWirelessMinutes) {
		case 10:
			ret = 0;
			break;
		case 15:
			ret = 1;
			break;
		case 20:
			ret = 2;
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Inverse of dialog 2's mapping: 1, 3, 5 and MAX_VALUE give 0 to 3; e.g. 5 minutes preselects
	 * the third entry.
	 */
	private int disableWifiIndex() {
		int ret = 0;
		switch (disableWifiMinutes) {
		case 1:
			ret = 0;
			break;
		case 3:
			ret = 1;
			break;
		case 5:
			ret = 2;
			break;
		case Integer.MAX_VALUE:
			ret = 3;
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * Inverse of dialog 3's mapping: 10, 15 and 20 minutes give 0, 1 and 2, otherwise 0.
	 */
	private int resumeWifiIndex() {
		int ret = 0;
		switch (resumeWifiMinutes) {
		case 10:
			ret = 0;
			break;
		case 15:
			ret = 1;
			break;
		case 20:
			ret = 2;
			break;
		default:
			break;
		}
		return ret;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.optimizer_auto_saver);
		getSupportActionBar().setTitle(R.string.smart_power_saver);
		// settings and the four minute fields must be set before initViews, which reads them to
		// check the boxes and build the descriptions.
		settings = OptimizerManager.getInstance(getApplicationContext());
		
		// The screen threshold and level feed the wireless close and resume times; the wifi
		// threshold and level feed the wifi close and resume times.
		disableWirelessMinutes = settings.getSmartScreenThreshold();
		resumeWirelessMinutes = settings.getSmartScreenLevel();
		disableWifiMinutes = settings.getSmartWifiThreshold();
		resumeWifiMinutes = settings.getSmartWifiLevel();
		
		initViews();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		
		switch (id) {
		case 0:
			builder.setTitle(R.string.str_setting_auto_saver_ss_disable_wireless_connection)
					.setSingleChoiceItems(R.array.standby_saver_close_time, disableWirelessIndex(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Turns the list position into minutes, e.g. which = 1 gives 2. A
							// position outside the list keeps the previous value, and that value
							// is then stored again.
							switch (which) {
							case 0:
								disableWirelessMinutes = 1;
								break;
                            case 1:
                                disableWirelessMinutes = 2;
                                break;
                            case 2:
                                disableWirelessMinutes = Integer.MAX_VALUE;
                                break;
                            default:
                                break;
							}
							// Stored before the description is rebuilt, so the text always shows
							// the value that was saved.
							settings.setScreenThreshold(disableWirelessMinutes);
							if (disableWirelessMinutes == Integer.MAX_VALUE)
                                disableWirelessDesc
                                        .setText(R.string.str_setting_auto_saver_ss_disable_wireless_connection_never_close_desc);
							else if (disableWirelessMinutes == 1)
                                disableWirelessDesc
                                        .setText(getString(R.string.str_setting_auto_saver_ss_disable_wireless_connection_desc,
                                        		disableWirelessMinutes));
                            else
                                disableWirelessDesc
                                        .setText(getString(R.string.str_setting_auto_saver_ss_disable_wireless_connection_mins_desc,
                                        		disableWirelessMinutes));
							
							settingsChanged = true;
							
							// Dismissing on selection makes a single tap commit the choice; Cancel
							// leaves the field and the stored value unchanged.
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			return builder.create();
		case 1:
			builder.setTitle(R.string.auto_saver_resume_time_by_screen_off_title)
					.setSingleChoiceItems(R.array.standby_saver_resume_time, resumeWirelessIndex(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Position 0, 1 or 2 gives 10, 15 or 20 minutes, then the value is
							// stored with setSmartScreenLevel and shown in the description.
							switch (which) {
							case 0:
								resumeWirelessMinutes = 10;
								break;
                            case 1:
                                resumeWirelessMinutes = 15;
                                break;
                            case 2:
                                resumeWirelessMinutes = 20;
                                break;
                            default:
                                break;
							}
							settings.setSmartScreenLevel(resumeWirelessMinutes);
                            resumeWirelessDesc.setText(getString(R.string.str_setting_auto_saver_ss_resume_wireless_connection_desc,
                            		resumeWirelessMinutes));
							
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			return builder.create();
		case 2:
			builder.setTitle(R.string.auto_saver_close_wifi_time_by_wifi_inactive_title)
					.setSingleChoiceItems(R.array.wifi_saver_close_time, disableWifiIndex(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Position 3 is the never-close entry and stores Integer.MAX_VALUE,
							// which the description check below turns into the never-close text.
							switch (which) {
							case 0:
								disableWifiMinutes = 1;
								break;
                            case 1:
                                disableWifiMinutes = 3;
                                break;
                            case 2:
                                disableWifiMinutes = 5;
                                break;
                            case 3:
                                disableWifiMinutes = Integer.MAX_VALUE;
                                break;
                            default:
                                break;
							}
							settings.setSmartWifiThreshold(disableWifiMinutes);
							if (disableWifiMinutes == Integer.MAX_VALUE)
                                disableWifiDesc.setText(R.string.str_setting_auto_saver_sw_disable_wifi_never_close_desc);
							else if (disableWifiMinutes == 1)
                                disableWifiDesc.setText(getString(R.string.str_setting_auto_saver_sw_disable_wifi_desc,
                                		disableWifiMinutes));
                            else
                                disableWifiDesc.setText(getString(R.string.str_setting_auto_saver_sw_disable_wifi_mins_desc,
                                		disableWifiMinutes));

							settingsChanged = true;
							
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			return builder.create();
		case 3:
			builder.setTitle(R.string.auto_saver_resume_wifi_time_by_wifi_inactive_title)
					.setSingleChoiceItems(R.array.wifi_saver_resume_time, resumeWifiIndex(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								resumeWifiMinutes = 10;
								break;
                            case 1:
                                resumeWifiMinutes = 15;
                                break;
                            case 2:
                                resumeWifiMinutes = 20;
                                break;
                            default:
                                break;
							}
							settings.setSmartWifiLevel(resumeWifiMinutes);
                            resumeWifiDesc
                                    .setText(getString(R.string.str_setting_auto_saver_sw_resume_wifi_desc, resumeWifiMinutes));
							
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			return builder.create();
		case 4:
			// By this point the click has already checked the box. Cancel and back or
			// outside-touch cancellation only uncheck it again and store nothing; only Enable
			// saves true and enables the option rows.
			builder.setTitle(R.string.str_setting_enable_auto_saver)
					.setMessage(R.string.str_communication_delay_dialog_desc)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							enableCheckBox.setChecked(false);
							
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							enableCheckBox.setChecked(true);
							settings.setAutoSaverEnabled(true);
							setOptionsEnabled(true);
							
							settingsChanged = true;
							
							dialog.dismiss();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							enableCheckBox.setChecked(false);
							
							dialog.dismiss();
						}
					});
			return builder.create();
		default :
			return null;
		}
	}

	@Override
	protected void onPause() {
		// The check runs before super.onPause, so refreshBatteryModes happens at most once per
		// visit and only if something marked a change.
		if (settingsChanged)
			saveSettings();
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The four values are read again so that dialogs created later preselect the stored
		// minutes. Row enablement follows the checkbox's current state, not the manager's flag.
		settingsChanged = false;
		
		disableWirelessMinutes = settings.getSmartScreenThreshold();
		resumeWirelessMinutes = settings.getSmartScreenLevel();
		disableWifiMinutes = settings.getSmartWifiThreshold();
		resumeWifiMinutes = settings.getSmartWifiLevel();
		
		setOptionsEnabled(enableCheckBox.isChecked());
	}
}
