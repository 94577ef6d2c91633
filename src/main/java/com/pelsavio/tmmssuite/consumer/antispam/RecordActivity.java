package com.pelsavio.tmmssuite.consumer.antispam;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.history.BlockHistoryStore;
import com.pelsavio.tmmssuite.util.DateTextFormatter;

import java.util.Date;

/** The blocked calls, newest first: number, name and when. */
public class RecordActivity extends AntiSpamBaseActivity {

	private SimpleCursorAdapter adapter;

	protected Cursor query() {
		return BlockHistoryStore.queryCallHistory();
	}

	/** Columns shown in the first line, beside it and in the second line. */
	protected String[] columns() {
		return new String[] { "UserNumber", "UserName", "BlockTime" };
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactlist);
		getSupportActionBar().setTitle(R.string.log);
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setEmptyView(findViewById(R.id.empty));
		adapter = new SimpleCursorAdapter(this, R.layout.contact_item, query(), columns(),
				new int[] { R.id.first_line, R.id.first_line_extra, R.id.second_line }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				if (!"BlockTime".equals(cursor.getColumnName(column))) {
					return false;
				}
				((TextView) view).setText(DateTextFormatter.formatRelative(RecordActivity.this, new Date(cursor.getLong(column))));
				return true;
			}
		});
		lv.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		adapter.changeCursor(null);
		super.onDestroy();
	}
}
