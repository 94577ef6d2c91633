/*
 * Shows a title-less, dialog-styled screen with two buttons. Cancel just closes it. OK switches
 * LogCollector into collect mode, broadcasts a send-file task tagged General to this app's own
 * package, then closes. That action is one that LogCollectionReceiver forwards to BackendService
 * without further checks.
 */
package com.pelsavio.tmmssuite.supporttool.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.supporttool.deviceinfo.DeviceInfoReporter;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

/*
 * Dialog-style screen asking whether to upload the collected logs.
 */
public class ConfirmUploadLog extends BaseActivity {

	private static final String tag = LogTagUtil.getTag(ConfirmUploadLog.class);
	

	private Button okButton;
	private Button cancelButton;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, so it comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ViewUtil.applyWindowStyle(this);
		initViews();

	}

	private void initViews() {
		setContentView(R.layout.confirm_upload_dialog);
		cancelButton = (Button) findViewById(R.id.btn_license_expire_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		okButton = (Button) findViewById(R.id.btn_license_expire_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogCollector.setCollectMode(true);
				Intent intent = new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK");
				intent.putExtra(DeviceInfoReporter.tCodeKey, "General");
				// Limiting the broadcast to this package means only receivers in this app get it.
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
				finish();
			}
		});
	}


}
