package com.pelsavio.tmmssuite.consumer.antispam;

import android.database.Cursor;

import com.pelsavio.tmmssuite.antispam.history.BlockHistoryStore;

/** The blocked texts, newest first: number, when and the message. */
public class RecordActivity4SMS extends RecordActivity {

	@Override
	protected Cursor query() {
		return BlockHistoryStore.queryTextHistory();
	}

	@Override
	protected String[] columns() {
		return new String[] { "UserNumber", "BlockTime", "Body" };
	}
}
