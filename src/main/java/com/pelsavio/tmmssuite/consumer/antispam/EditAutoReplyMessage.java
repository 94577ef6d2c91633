/*
 * Shows one stored auto-reply message picked by the "index" extra, and lets the user open it for
 * editing or delete it from the options menu. Tapping the text starts the add screen with the same
 * index. onStart reloads the text from settings, so changes made there show on return. Delete
 * compacts the stored array and moves the selected SMS and MMS reply indexes so that they still
 * match the remaining messages.
 */
package com.pelsavio.tmmssuite.consumer.antispam;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class EditAutoReplyMessage extends AntiSpamBaseActivity {
	private TextView messageView;

	private AntiSpamSettings autoReplyStore = AntiSpamSettings.getInstance();

	/**
	 * Position in the stored message array, taken from the intent extra and reset to 0 in onStart
	 * when it is out of range.
	 */
	private int index = 0;

	private void deleteMessage() {
		String[] messages = autoReplyStore.getAutoReplyMessages();
		// At least one message is kept; with one or none, only a notice is shown and nothing is
		// stored.
		if (messages.length <= 1) {
			showToast(R.string.min_sms_count_notice);
			return;
		}
		// Shift the following messages up over the deleted one
		for (int i = index; i < messages.length - 1; i++) {
			messages[i] = messages[i + 1];
		}
		messages[messages.length - 1] = "";
		autoReplyStore.setAutoReplyMessages(messages);

		int selectItem = autoReplyStore.get(AntiSpamSettings.SELECTED_REPLY_INDEX).intValue();
		// A selected message that is deleted falls back to 0, and a selection after it moves down
		// by one; for example, deleting 0 while 2 is selected gives 1.
		if (index == selectItem) {
			autoReplyStore.set(AntiSpamSettings.SELECTED_REPLY_INDEX, 0);
		} else if (index < selectItem) {
			autoReplyStore.set(AntiSpamSettings.SELECTED_REPLY_INDEX, selectItem - 1);
		}
		int selectMMSItem = autoReplyStore.get(AntiSpamSettings.SELECTED_MMS_REPLY_INDEX).intValue();
		if (index == selectMMSItem) {
			autoReplyStore.set(AntiSpamSettings.SELECTED_MMS_REPLY_INDEX, 0);
		} else if (index < selectMMSItem) {
			autoReplyStore.set(AntiSpamSettings.SELECTED_MMS_REPLY_INDEX, selectMMSItem - 1);
		}
		showToast(R.string.deleted);
	}

	private void showToast(int messageId) {
		Toast.makeText(getApplicationContext(),
				messageId, Toast.LENGTH_LONG).show();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_msg:
				Intent intent = new Intent(this, AddAutoReplyMessage.class);
				intent.putExtra("index", index);
				startActivity(intent);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.pelsavio.tmmssuite.consumer.antispam.EditAutoReplyMessage");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_autoreply_sms);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			index = bundle.getInt("index", 0);

			bundle.getInt("call_text_block", 100);
		}

		messageView = (TextView) findViewById(R.id.tv_msg);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu optionMenu = menu.addSubMenu(R.string.delete);
		optionMenu.add(Menu.NONE, 10, 0, R.string.delete);
		optionMenu.add(Menu.NONE, 11, 0, R.string.cancel);
		// Shows the submenu as an action-bar delete icon holding the delete and cancel items, ids
		// 10 and 11.
		optionMenu.getItem().setIcon(R.drawable.btn_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 10:
				// The screen closes after the attempt, including when the minimum-count notice
				// blocked the delete.
				deleteMessage();
				ViewUtil.closeActivity(this);
				break;
			case 11:
				ViewUtil.closeActivity(this);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.pelsavio.tmmssuite.consumer.antispam.EditAutoReplyMessage");
		super.onResume();
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.pelsavio.tmmssuite.consumer.antispam.EditAutoReplyMessage");
		super.onStart();

		String[] messages = autoReplyStore.getAutoReplyMessages();
		// Example: index 5 with 5 stored messages falls back to 0, as after a delete or a bad
		// extra.
		if (index >= messages.length) {
			index = 0;
		}
		messageView.setText(messages[index]);
	}
}
