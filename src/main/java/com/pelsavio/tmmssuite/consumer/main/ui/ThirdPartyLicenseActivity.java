/*
 * Shows the third-party license notice by loading a bundled HTML asset into a scrollable WebView.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

public class ThirdPartyLicenseActivity extends TrackedActivity {
	/**
	 * A file URL under android_asset reads the page from the app's assets.
	 */
	private final String assetUrl = "file:///android_asset/3plinfo.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.third_party_license);

		getSupportActionBar().setTitle(R.string.preference_3rd_party_license_title);
		
		WebView view = (WebView) this.findViewById(R.id.wv_license);
		view.setVerticalScrollBarEnabled(true);
		view.setHorizontalScrollBarEnabled(true);
		view.loadUrl(assetUrl);
	}
}
