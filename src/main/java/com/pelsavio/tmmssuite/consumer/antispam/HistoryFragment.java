/*
 * Shows the history tab with two rows that give the number of blocked calls and texts, each
 * opening its record list when tapped. The counts are recomputed on every resume by querying the
 * history store and counting cursor rows. The text row stays in the layout but turns invisible
 * when text blocking is unsupported. onClick reports whether it handled the view, so the setting
 * fragment's click dispatch can stop at this page.
 */
package com.pelsavio.tmmssuite.consumer.antispam;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.history.BlockHistoryStore;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.platform.PlatformFeatures;

public class HistoryFragment extends AntiSpamBaseFragment {
	private TextView callHistoryDesc;
	private TextView textHistoryDesc;
	private LinearLayout textBlockedHistory;
	private LinearLayout callBlockedHistory;
	private ImageView textHistoryDivider;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		callHistoryDesc = (TextView) getActivity().findViewById(R.id.tv_call_history_desc);
		textHistoryDesc = (TextView) getActivity().findViewById(R.id.tv_text_history_desc);
		textBlockedHistory = (LinearLayout) getActivity().findViewById(R.id.ll_text_blocked_history);
		callBlockedHistory = (LinearLayout) getActivity().findViewById(R.id.ll_call_blocked_history);

		textHistoryDivider = (ImageView) getActivity().findViewById(R.id.iv_text_history_devider);

		if (PlatformFeatures.isTextBlockingSupported()) {
			textBlockedHistory.setVisibility(View.VISIBLE);
			textHistoryDivider.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the row's space in the layout.
			textBlockedHistory.setVisibility(View.INVISIBLE);
			textHistoryDivider.setVisibility(View.INVISIBLE);
		}

		// Both rows use the same onClick that the setting fragment's dispatch calls.
		textBlockedHistory.setOnClickListener(this::onClick);
		callBlockedHistory.setOnClickListener(this::onClick);
	}

	@Override
	public boolean onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_text_blocked_history:
				Intent textIntent = new Intent(getActivity(), RecordActivity4SMS.class);
				this.startActivity(textIntent);
				return true;
			case R.id.ll_call_blocked_history:
				Intent callIntent = new Intent(getActivity(), RecordActivity.class);
				this.startActivity(callIntent);
				return true;
			default:
				break;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calltext_block_history, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		int callBlkedHisNum = 0;
		// A null cursor counts as 0 and is logged, and each cursor is closed right after counting.
		Cursor cursor = BlockHistoryStore.queryCallHistory();
		if (cursor != null) {
			callBlkedHisNum = cursor.getCount();
			cursor.close();
		} else {
			Logger.error("error occurred when query.");
		}

		int textBlkedHisNum = 0;
		Cursor textCursor = BlockHistoryStore.queryTextHistory();
		if (textCursor != null) {
			textBlkedHisNum = textCursor.getCount();
			textCursor.close();
		} else {
			Logger.error("error occurred when query.");
		}

		// Each count goes into the resource's format placeholder as a string; for example, 3
		// becomes "3".
		callHistoryDesc.setText(String.format(getString(R.string.call_blocked_nums), String.valueOf(callBlkedHisNum)));
		textHistoryDesc.setText(String.format(getString(R.string.text_blocked_nums), String.valueOf(textBlkedHisNum)));
	}

}
