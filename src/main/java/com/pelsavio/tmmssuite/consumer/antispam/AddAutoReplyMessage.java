package com.pelsavio.tmmssuite.consumer.antispam;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;

import java.util.Arrays;

/** Edits the auto-reply message at index; an index past the last message adds a new one. */
public class AddAutoReplyMessage extends AntiSpamBaseActivity {

	private int index;
	private EditText messageEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_autoreply_sms);
		getSupportActionBar().setTitle(R.string.antispam_auto_reply);
		index = getIntent().getIntExtra("index", 0);
		messageEdit = (EditText) findViewById(R.id.tv_msg);
		String[] messages = AntiSpamSettings.getInstance().getAutoReplyMessages();
		if (index < messages.length) {
			messageEdit.setText(messages[index]);
		}
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** Empty text is not stored; the screen closes either way. */
	private void save() {
		String text = messageEdit.getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.sms_null_notice, Toast.LENGTH_LONG).show();
		} else {
			AntiSpamSettings store = AntiSpamSettings.getInstance();
			String[] messages = store.getAutoReplyMessages();
			if (index >= messages.length) {
				messages = Arrays.copyOf(messages, messages.length + 1);
				index = messages.length - 1;
			}
			messages[index] = text;
			store.setAutoReplyMessages(messages);
		}
		finish();
	}
}
