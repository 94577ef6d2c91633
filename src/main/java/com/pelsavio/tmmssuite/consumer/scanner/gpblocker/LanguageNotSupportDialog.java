/*
 * Shows a title-less notice that the current language is not supported, which its OK button
 * closes.
 */
package com.pelsavio.tmmssuite.consumer.scanner.gpblocker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class LanguageNotSupportDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Has to run before setContentView, because the window rejects feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language_not_support);
		ViewUtil.applyActivityStyle(LanguageNotSupportDialog.this);
		setupOkButton();
	}

	private void setupOkButton() {
		Button btnOk = (Button) findViewById(R.id.dialog_btn_yes);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

}
