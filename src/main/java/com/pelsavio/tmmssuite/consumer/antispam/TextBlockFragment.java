package com.pelsavio.tmmssuite.consumer.antispam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;

/** Text tab: whether texts from the blocked list are blocked. */
public class TextBlockFragment extends AntiSpamBaseFragment {

	public interface TextBlockListener {
		void refreshTextBlock();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calltext_text_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshStatus();
	}

	public void refreshStatus() {
		View view = getView();
		if (view != null) {
			boolean on = AntiSpamSettings.getInstance().get(AntiSpamSettings.TEXT_BLOCK_ENABLED) == 1;
			((TextView) view.findViewById(R.id.tv_text_status)).setText(on ? R.string.protection_on : R.string.protection_off);
		}
	}
}
