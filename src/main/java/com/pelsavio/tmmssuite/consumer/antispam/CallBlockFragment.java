package com.pelsavio.tmmssuite.consumer.antispam;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;
import com.pelsavio.uicomponent.Dialog2;

/**
 * Call tab: the action a blocked call gets and, for hang up and reply, the reply message. Its
 * rows reach onClick through the activity's android:onClick dispatch.
 */
public class CallBlockFragment extends AntiSpamBaseFragment {

	public interface CallBlockListener {
		void refreshCallBlock();

		void onActionChanged();
	}

	private static final int[] ACTION_NAMES = { R.string.hang_up_call, R.string.hang_up_call_and_sms, R.string.sound_off };

	private AntiSpamSettings settings = AntiSpamSettings.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calltext_call_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshStatus();
	}

	/** Shows the stored action, and the reply message when the action sends one. */
	public void refreshStatus() {
		View view = getView();
		if (view == null) {
			return;
		}
		int action = settings.get(AntiSpamSettings.CALL_BLOCK_ACTION);
		((TextView) view.findViewById(R.id.tv_block_action)).setText(ACTION_NAMES[action >= 0 && action < 3 ? action : 0]);
		view.findViewById(R.id.ll_auto_reply).setVisibility(action == 1 ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.tv_auto_reply)).setText(settings.getSelectedReply());
	}

	@Override
	public boolean onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_block_action:
				new CallBlockActionDialogFragment().show(getFragmentManager(), "call_block_action");
				return true;
			case R.id.tv_auto_reply:
				Intent edit = new Intent(getActivity(), EditAutoReplyMessage.class);
				edit.putExtra("index", settings.get(AntiSpamSettings.SELECTED_REPLY_INDEX).intValue());
				startActivity(edit);
				return true;
			case R.id.tv_add_reply:
				Intent add = new Intent(getActivity(), AddAutoReplyMessage.class);
				add.putExtra("index", settings.getAutoReplyMessages().length);
				startActivity(add);
				return true;
			case R.id.tv_choose_reply:
				new Dialog2.AlertDialogBuilder(getActivity()).setTitle(R.string.antispam_choose_reply)
						.setSingleChoiceItems(settings.getAutoReplyMessages(), settings.get(AntiSpamSettings.SELECTED_REPLY_INDEX),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										settings.set(AntiSpamSettings.SELECTED_REPLY_INDEX, which);
										dialog.dismiss();
										refreshStatus();
									}
								}).create().show();
				return true;
			default:
				return false;
		}
	}
}
