/*
 * Shows a single-choice dialog for what happens to a blocked call and saves the choice under
 * AntiSpamSettings.CALL_BLOCK_ACTION. Row positions and stored policy values differ, so
 * POLICY_VALUES maps between them in both directions, and an unknown value falls back to index 0.
 * On a real change the dialog writes the setting, notifies the host's CallBlockListener and tracks
 * an event; it closes after any choice.
 */
package com.pelsavio.tmmssuite.consumer.antispam;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.sys.config.SettingsStore;
import com.pelsavio.tmmssuite.feature.FeatureSupport;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.uicomponent.Dialog2;

public class CallBlockActionDialogFragment extends DialogFragment {
	
	/** Policy value stored for each list index */
	private static int[] POLICY_VALUES = {0, 2, 1};
	private SettingsStore settings = AntiSpamSettings.getInstance();
	private CallBlockFragment.CallBlockListener listener;
	
	/**
	 * An out-of-range index is logged and mapped as index 0, giving policy 0.
	 */
	private int policyForIndex(int index){
		if(index<0 || index >= POLICY_VALUES.length){
			Logger.error("unexpected index: "+index);
			index = 0;
		}
		return POLICY_VALUES[index];
	}
	
	private int indexOfPolicy(int policy){
		for(int i=0; i<POLICY_VALUES.length; i++){
			if(policy == POLICY_VALUES[i]){
				return i;
			}
		}
		
		Logger.error("undefined policy: "+policy);
		return 0;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (CallBlockFragment.CallBlockListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement interface " + CallBlockFragment.CallBlockListener.class.getName());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(
				getActivity());
		builder.setTitle(R.string.action);
		String[] actions;
		if (FeatureSupport.isSmsSupported()) {
			actions = new String[] { getString(R.string.hang_up_call),
					getString(R.string.sound_off),
					getString(R.string.hang_up_call_and_sms) };
		} else {
			actions = new String[] { getString(R.string.hang_up_call),
					getString(R.string.sound_off) };
		}
		builder.setSingleChoiceItems(actions, indexOfPolicy(settings.get(AntiSpamSettings.CALL_BLOCK_ACTION)),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int policy = settings.get(AntiSpamSettings.CALL_BLOCK_ACTION);
						// Only a real change writes, notifies and tracks. If 2 is stored and row 1
						// is tapped, policyForIndex(1) is also 2, so the dialog just closes.
						if(policyForIndex(which) != policy){
							String actionName;
							switch (which) {
							case 0:
								actionName = "Action_ChangedTo_RejectCall";
								break;
							case 1:
								actionName = "Action_ChangedTo_SilenceDevice";
								break;
							default:
								actionName = "Action_ChangedTo_RejectCallAndSendReply";
								break;
							}
							settings.set(AntiSpamSettings.CALL_BLOCK_ACTION, Integer.valueOf(policyForIndex(which)));
							listener.onActionChanged();
							FirebaseEventTracker.trackEvent(getActivity(), FirebaseEventTracker.CATEGORY_CALL_TEXT, CallTextMainActivity.class.getSimpleName(), actionName, 1);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		return dialog;
	}
}
