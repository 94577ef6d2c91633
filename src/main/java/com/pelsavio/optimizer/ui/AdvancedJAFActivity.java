/*
 * Edits the auto-activation settings held in BatteryModel's optimizer config: a schedule switch
 * with start and end times, a threshold switch with a value picked from a list, and four option
 * flags. onCreate binds the widgets and their listeners once. Each onResume then reloads the
 * stored settings into fields, copies them into the widgets through updateViews, and clears the
 * dirty flag. Listeners change only the fields and set dirty, and the two item rows open managed
 * dialogs 1 (time pickers) and 0 (threshold list) through onCreateDialog. Save writes the fields
 * back only when something was touched and at least one option flag is on; cancel leaves without
 * writing.
 */
package com.pelsavio.optimizer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.config.AutoActivateSettings;
import com.pelsavio.optimizer.config.TimeOfDay;
import com.pelsavio.optimizer.settings.text.PhoneStrings;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.uicomponent.Dialog2;

/**
 * Screen state lives only in instance fields and nothing is put into the Bundle, so the reload in
 * onResume is what restores the screen.
 */
public class AdvancedJAFActivity extends TrackedActivity
{
	private TextView autoActivateScheduleTip;
	private Dialog2 dialog;
	/**
	 * Set by any checkbox click or item-row click, even when the opened dialog is then cancelled;
	 * it gates both the empty-option check and the write on save.
	 */
	private boolean dirty;
	private Button saveButton;
	private Button cancelButton;
	/**
	 * The four option flags mirror their checkboxes; isNoOptionSelected needs at least one of them
	 * true before an edited screen can be saved.
	 */
	private boolean stopApps;
	private boolean use3g;
	private boolean turnOffBluetooth;
	private boolean turnOffWifi;
	/**
	 * Taken from settings in loadSettings and changed in place by setTime when the time dialog is
	 * accepted.
	 */
	private TimeOfDay scheduleStart;
	private TimeOfDay scheduleEnd;
	/**
	 * Set to 50, 40, 30, 20, 10 or 5 by the threshold dialog; 0 gets a separate fixed text in
	 * thresholdText.
	 */
	protected int threshold;
	protected boolean scheduleEnabled;
	protected boolean thresholdEnabled;
	/**
	 * The object loaded from the config; saveSettings applies the edits onto it and hands it back
	 * to the config.
	 */
	private AutoActivateSettings settings;
	/**
	 * The application context, assigned in onCreate and used for resources, strings and the
	 * BatteryModel singleton.
	 */
	private Context context;
	private CheckBox scheduleCheckBox;
	private CheckBox thresholdCheckBox;
	private RelativeLayout scheduleRow;
	private RelativeLayout thresholdRow;
	private CheckBox use3gCheckBox;
	private CheckBox turnOffWifiCheckBox;
	private CheckBox turnOffBluetoothCheckBox;
	private CheckBox stopAppsCheckBox;
	private RelativeLayout use3gRow;
	private RelativeLayout turnOffWifiRow;
	private RelativeLayout turnOffBluetoothRow;
	private RelativeLayout stopAppsRow;
	private RelativeLayout scheduleItemRow;
	private RelativeLayout thresholdItemRow;
	private TextView thresholdTip;
	private TimePicker startPicker;
	private TimePicker endPicker;
	/**
	 * Working copies of the schedule times: buildScheduleSummary refreshes them from scheduleStart
	 * and scheduleEnd, readStartTime and readEndTime overwrite them from the pickers, and
	 * onCreateDialog seeds the pickers from them.
	 */
	protected Integer startHour;
	private Integer endHour;
	protected Integer startMinute;
	private Integer endMinute;
	private TextView scheduleLabel;
	private TextView thresholdLabel;
	
	/**
	 * The 6:00 and 18:00 defaults are overwritten by buildScheduleSummary during the first
	 * onResume, which runs before any dialog can be opened.
	 */
	public AdvancedJAFActivity()
	{
		startHour=6;
		startMinute=0;
		endHour=18;
		endMinute=0;
	}
	
	/**
	 * Fills the two headings, then the switch rows, then the option boxes; setChecked does not
	 * fire the OnClickListeners, so refreshing here never sets dirty.
	 */
	private void updateViews()
	{
		((TextView) findViewById(R.id.tv_auto_jafg)).setText(PhoneStrings
			.getInstance(this.getApplicationContext()).getAutoJafText());
		this.updateToggles();
		((TextView) findViewById(R.id.tv_jaf_options)).setText(PhoneStrings
			.getInstance(this.getApplicationContext()).getJafOptionsText());
		this.syncOptionCheckBoxes();
	}
	
	private void updateToggles()
	{
		scheduleCheckBox.setChecked(this.scheduleEnabled);
		thresholdCheckBox.setChecked(this.thresholdEnabled);
		thresholdTip.setText(this.thresholdText());
		this.autoActivateScheduleTip.setText(this.buildScheduleSummary());
		
		// The enable and colour branches are repeated here because setChecked does not run the
		// click listeners that normally do this. A disabled row receives no clicks, so an
		// unchecked switch also keeps its dialog from opening.
		if(scheduleCheckBox.isChecked())
		{
			this.scheduleItemRow.setEnabled(true);
			this.scheduleLabel.setTextColor(Color.BLACK);
		}
		else
		{
			this.scheduleItemRow.setEnabled(false);
			this.scheduleLabel.setTextColor(Color.GRAY);
		}
		
		if(thresholdCheckBox.isChecked())
		{
			this.thresholdItemRow.setEnabled(true);
			this.thresholdLabel.setTextColor(Color.BLACK);
		}
		else
		{
			this.thresholdItemRow.setEnabled(false);
			this.thresholdLabel.setTextColor(Color.GRAY);
		}
	}
	
	/**
	 * With threshold 0 a fixed string is returned; any other value, such as 20, becomes the single
	 * format argument of the tip string.
	 */
	private CharSequence thresholdText()
	{
		int threshold = this.threshold;
		
		if(threshold == 0)
		{
			return this.context.getResources()
				.getString(R.string.autoactivat_50);
		}
		else
		{
			String stringTip = this.context.getResources().getString(
				R.string.autoactivat_tip);
			return String.format(stringTip, threshold);
		}
	}
	
	private void syncOptionCheckBoxes()
	{
		use3gCheckBox.setChecked(use3g);
		turnOffWifiCheckBox.setChecked(turnOffWifi);
		turnOffBluetoothCheckBox.setChecked(turnOffBluetooth);
		stopAppsCheckBox.setChecked(stopApps);
	}
	
	private void initViews()
	{
		this.initScheduleViews();
		this.initOptionViews();
		this.saveButton = (Button)this.findViewById(R.id.btn_save_settings);
		this.cancelButton = (Button)findViewById(R.id.btn_cancel_settings);
		this.saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// Only an edited screen is checked: with all four option flags off a toast is
				// shown and the activity stays open. An untouched screen finishes without saving,
				// even when no option is on.
				if(dirty)
				{					
					if(isNoOptionSelected())
					{
						Toast.makeText(getApplicationContext(), PhoneStrings
							.getInstance(context).getJafNoSetTipText(),
							Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				if(dirty)
				{
					saveSettings();
				}
				finish();
			}
		});
		
		this.cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	private void initOptionViews()
	{
		use3gCheckBox = (CheckBox)findViewById(R.id.cb_settings_3g);
		turnOffWifiCheckBox = (CheckBox)findViewById(R.id.cb_settings_turn_off_wifi);
		turnOffBluetoothCheckBox = (CheckBox)findViewById(R.id.cb_settings_turn_off_bluetooth);
		stopAppsCheckBox = (CheckBox)findViewById(R.id.cb_settings_stop_apps);
		use3gRow = (RelativeLayout)findViewById(R.id.rl_settings_3g);
		turnOffWifiRow = (RelativeLayout)findViewById(R.id.rl_settings_turn_off_wifi);
		turnOffBluetoothRow = (RelativeLayout)findViewById(R.id.rl_settings_turn_off_bluetooth);
		stopAppsRow = (RelativeLayout)findViewById(R.id.rl_settings_stop_apps);
		// Each box listener reads the state after the toggle and marks the screen dirty, even if
		// the box is later toggled back to its stored value.
		use3gCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dirty = true;
				use3g = use3gCheckBox.isChecked();
			}
		});
		
		this.turnOffWifiCheckBox
			.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dirty = true;
					turnOffWifi = turnOffWifiCheckBox.isChecked();
				}
			});
		
		this.turnOffBluetoothCheckBox
			.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dirty = true;
					turnOffBluetooth = turnOffBluetoothCheckBox
						.isChecked();
				}
			});
		this.stopAppsCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dirty = true;
				stopApps = stopAppsCheckBox.isChecked();
			}
		});
		
		// performClick on a checkbox toggles it and runs the listener above, so a click anywhere
		// on the row acts like a click on the box.
		this.use3gRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				use3gCheckBox.performClick();
			}
		});
		
		this.turnOffWifiRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				turnOffWifiCheckBox.performClick();
			}
		});
		
		this.turnOffBluetoothRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				turnOffBluetoothCheckBox.performClick();
			}
		});
		
		this.stopAppsRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopAppsCheckBox.performClick();
			}
		});
	}
	
	private void initScheduleViews()
	{
		scheduleCheckBox = (CheckBox)findViewById(R.id.cb_settings_enable_autoactivate_schedule);
		thresholdCheckBox = (CheckBox)findViewById(R.id.cb_settings_enable_autoactivate_threshold);
		scheduleRow = (RelativeLayout)findViewById(R.id.rl_settings_enable_autoactivate_schedule);
		thresholdRow = (RelativeLayout)findViewById(R.id.rl_settings_enable_autoactivate_threshold);
		scheduleItemRow = (RelativeLayout)findViewById(R.id.rl_settings_autoactivate_schedule);
		thresholdItemRow = (RelativeLayout)findViewById(R.id.rl_settings_autoactivate_threshold);
		thresholdTip = (TextView)findViewById(R.id.tv_settings_autoactivate_threshold_tip);
		autoActivateScheduleTip = (TextView)findViewById(R.id.tv_settings_autoactivate_schedule_tip);
		scheduleLabel = (TextView)findViewById(R.id.tv_settings_autoactivate_schedule);
		thresholdLabel = (TextView)findViewById(R.id.tv_settings_autoactivate_threshold);
		// Updates the field and greys or enables the time row at once, matching what updateToggles
		// does on resume.
		scheduleCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				dirty = true;
				if(scheduleCheckBox.isChecked())
				{
					scheduleEnabled = true;
					scheduleItemRow.setEnabled(true);
					scheduleLabel.setTextColor(Color.BLACK);
				}
				else
				{
					scheduleEnabled = false;
					scheduleItemRow.setEnabled(false);
					scheduleLabel.setTextColor(Color.GRAY);
				}
			}
		});
		
		thresholdCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{									
				dirty = true;												
				if(thresholdCheckBox.isChecked())
				{
					thresholdEnabled = true;
					thresholdItemRow.setEnabled(true);
					thresholdLabel.setTextColor(Color.BLACK);
				}
				else
				{
					thresholdEnabled = false;
					thresholdItemRow.setEnabled(false);
					thresholdLabel.setTextColor(Color.GRAY);
				}
			}
		});
		
		this.scheduleRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				scheduleCheckBox.performClick();
			}
		});
		
		this.thresholdRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				thresholdCheckBox.performClick();
			}
		});
		
		// dirty is set as soon as the dialog opens. showDialog uses the Activity's managed
		// dialogs: onCreateDialog runs only the first time for each id, and later calls show the
		// same dialog again.
		this.scheduleItemRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{								
				dirty = true;
				showDialog(1);
			}
		});
		
		this.thresholdItemRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{											
				dirty = true;
				showDialog(0);
			}
		});
	}
	
	private boolean isNoOptionSelected()
	{
		// True only when all four option flags are off.
		return !this.stopApps&&!this.use3g && !this.turnOffBluetooth
			&& !this.turnOffWifi;
	}
	
	/**
	 * Each value is copied into settings only when it differs, with times compared by hour and
	 * minute. The whole settings object is then passed to saveAutoActivateSettings whatever
	 * changed.
	 */
	private void saveSettings()
	{
		Logger.debug("saveSettings!");
		
		if(this.scheduleEnabled != this.settings.isScheduleEnabled())
		{
			this.settings.setScheduleEnabled(this.scheduleEnabled);
		}
		
		if((this.scheduleStart.getHour() != this.settings.getScheduleStart().getHour())
			|| ((this.scheduleStart.getMinute() != this.settings.getScheduleStart()
				.getMinute())))
		{
			this.settings.setScheduleStart(this.scheduleStart);
		}
		if((this.scheduleEnd.getHour() != this.settings.getScheduleEnd().getHour())
			|| ((this.scheduleEnd.getMinute() != this.settings.getScheduleEnd()
				.getMinute())))
		{
			this.settings.setScheduleEnd(this.scheduleEnd);
		}
		
		if(this.thresholdEnabled != this.settings.isThresholdEnabled())
		{
			this.settings.setThresholdEnabled(this.thresholdEnabled);
		}
		
		if(this.threshold != this.settings.getThreshold())
		{
			this.settings.setThreshold(this.threshold);
		}
		
		if(this.stopApps != this.settings.isStopApps())
		{
			this.settings.setStopApps(this.stopApps);
		}
		
		if(this.use3g != this.settings.isUse3g())
		{
			this.settings.setUse3g(this.use3g);
		}
		
		if(this.turnOffBluetooth != this.settings.isTurnOffBluetooth())
		{
			this.settings.setTurnOffBluetooth(this.turnOffBluetooth);
		}
		
		if(this.turnOffWifi != this.settings.isTurnOffWifi())
		{
			this.settings.setTurnOffWifi(this.turnOffWifi);
		}
		
		BatteryModel.getInstance(this.context).getOptimizerConfig()
			.saveAutoActivateSettings(this.settings);
	}
	
	private void loadSettings()
	{
		// When the config returns null the method returns, and the fields keep whatever they held
		// before.
		this.settings = BatteryModel.getInstance(this.context)
			.getOptimizerConfig().getAutoActivateSettings();
		
		if(this.settings == null)
		{
			return;
		}
		
		this.scheduleEnabled = this.settings.isScheduleEnabled();
		this.scheduleStart = this.settings.getScheduleStart();
		this.scheduleEnd = this.settings.getScheduleEnd();
		this.thresholdEnabled = this.settings.isThresholdEnabled();
		this.threshold = this.settings.getThreshold();
		this.stopApps = this.settings.isStopApps();
		this.use3g = this.settings.isUse3g();
		this.turnOffBluetooth = this.settings.isTurnOffBluetooth();
		this.turnOffWifi = this.settings.isTurnOffWifi();
	}
	
	// Position of the current threshold in the threshold choice list.
	private int thresholdIndex()
	{
		// Integer division maps the value to the list order used in onCreateDialog: 50 gives
		// 5/10=5 and index 0, 40 gives 1, 10 gives 4, and 5 gives 0/10 and index 5. A threshold of
		// 0 also gives index 5.
		int index = this.threshold / 10;
		Logger.debug((this.threshold + " index value") + (6 - index));
		return 5 - index;
	}
	
	private void readStartTime()
	{
		// Without a picker, for example before dialog 1 was ever built, the start fields keep
		// their values.
		if((this.startPicker != null))
		 {
			this.startHour = this.startPicker.getCurrentHour();
			this.startMinute = this.startPicker.getCurrentMinute();
		}
	}
	
	protected CharSequence buildScheduleSummary()
	{
		// Overwrites the working copies with the stored schedule, so picker values that were never
		// accepted are dropped. The four format arguments are start hour, start minute, end hour
		// and end minute.
		this.startHour = this.scheduleStart.getHour();
		this.startMinute = this.scheduleStart.getMinute();
		this.endHour = this.scheduleEnd.getHour();
		this.endMinute = this.scheduleEnd.getMinute();		
		String stringTip = this.context.getResources().getString(
			R.string.screen_autoschedule_tip);
		return String.format(stringTip, this.startHour, this.startMinute,
			this.endHour, this.endMinute);
	}
	
	protected void readEndTime()
	{
		Logger.debug("updateEndTime " + this.endPicker.getCurrentHour() + " "
			+ this.endPicker.getCurrentMinute());
		if((this.endPicker != null))
		{
			this.endHour = this.endPicker.getCurrentHour();
			this.endMinute = this.endPicker.getCurrentMinute();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// onResume always follows onCreate, so the widgets bound here are filled with values
		// there.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.optimizer_advanced_jaf_settings);										
		getSupportActionBar().setTitle(PhoneStrings
			.getInstance(this.getApplicationContext()).getAutoJafText());
		// Assigned before initViews; the listeners it installs read context only later, when
		// clicked.
		this.context = this.getApplicationContext();				
		this.initViews();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog2.AlertDialogBuilder alertDialog = new Dialog2.AlertDialogBuilder(
			this);
		DialogInterface.OnClickListener listener = null;
		// These two listeners do nothing. The positive one is replaced in onShow, and the negative
		// one leaves closing to the dialog.
		DialogInterface.OnClickListener button = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};
		switch(id)
		{
			case 0:
				listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
						int which)
					{
						// Maps the list position to a value, the reverse of thresholdIndex; a
						// position outside 0 to 5 leaves threshold unchanged.
						switch(which)
						{
							case 0:
								threshold = 50;
								break;
							case 1:
								threshold = 40;
								break;
							case 2:
								threshold = 30;
								break;
							case 3:
								threshold = 20;
								break;
							case 4:
								threshold = 10;
								break;
							case 5:
								threshold = 5;
								break;
						}
						// Only the tip text changes here; the stored config changes on save.
						thresholdTip.setText(thresholdText());
						dialog.dismiss();
					}
				};
				alertDialog
					.setTitle(R.string.str_dlg_autoactivate_threshold)
					.setSingleChoiceItems(
						R.array.autoactivate_jaf_threshold,
						this.thresholdIndex(), listener)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
				return alertDialog.create();
			case 1:
				LayoutInflater inflater = LayoutInflater.from(this);
				View autoActivateSettingsView = inflater.inflate(
					R.layout.optimizer_advanced_jaf_settings_auto_activate,
					null);
				// The pickers are seeded from the working copies only when the dialog is first
				// created, since managed dialogs are reused afterwards.
				this.startPicker = (TimePicker)autoActivateSettingsView
					.findViewById(R.id.timePickerStart);
				
				startPicker.setIs24HourView(true);
				// Keeps the picker's child views from taking focus.
				startPicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
				startPicker.setCurrentHour(this.startHour);
				startPicker.setCurrentMinute(this.startMinute);
									
				this.endPicker = (TimePicker)autoActivateSettingsView
					.findViewById(R.id.timePickerEnd);
				endPicker.setIs24HourView(true);
				endPicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
				endPicker.setCurrentHour(this.endHour);
				endPicker.setCurrentMinute(this.endMinute);					
								
			    alertDialog.setTitle(R.string.str_dlg_autoactivate_schedule_time)
					.setView(autoActivateSettingsView)
					.setPositiveButton(R.string.ok, button)
					.setNegativeButton(R.string.cancel, cancel);
				this.dialog = alertDialog.create();
				
				// The positive button checks the start/end time conflict before closing the dialog.
				this.dialog.setOnShowListener(new DialogInterface.OnShowListener()
			    {
			    	@Override
			        public void onShow(DialogInterface dialog)
			        {			        			           
			            // Replacing the button's click handling means the dialog closes only when
			            // this code calls dismiss, so a rejected time leaves it open.
			            Button b = AdvancedJAFActivity.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			            b.setOnClickListener(new View.OnClickListener()
			            {
			            	@Override
			            	public void onClick(View v)
			            	{			            									           
			            		readStartTime();
			    				readEndTime();			    				
			    			
			    				Logger.debug("update Start/End schedule"+startHour+" "+endHour+" "+startMinute+" "+endMinute+" ");
			    			
			    				// equals compares the boxed values, so 8:30 to 8:30 is rejected
			    				// with a toast, while 8:30 to 8:31 is accepted.
			    				if(startHour.equals(endHour)&&startMinute.equals(endMinute))
			    				{			    		
			    					Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.jaf_schedule_conflict_tip), Toast.LENGTH_SHORT).show();
			    				}
			    				else
			    				{
			    					// Changes the schedule objects in place; buildScheduleSummary
			    					// then reads them back and resets the working copies to the
			    					// accepted times.
			    					scheduleStart.setTime(startHour.intValue(), startMinute.intValue());
			    					scheduleEnd.setTime(endHour.intValue(), endMinute.intValue());								
			    					autoActivateScheduleTip.setText(buildScheduleSummary());
			    					AdvancedJAFActivity.this.dialog.dismiss();
			    				}
			    			}
			            });
			        }
			    });				
				
				return this.dialog;
		}
		// Any id other than 0 or 1 gets no dialog.
		return null;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume reloads the stored values, replacing any unsaved edits, and then fills the
		// widgets. Only after that is dirty cleared, so the freshly loaded screen counts as
		// untouched.
		this.loadSettings();
		this.updateViews();
		this.dirty = false;
	}
}
