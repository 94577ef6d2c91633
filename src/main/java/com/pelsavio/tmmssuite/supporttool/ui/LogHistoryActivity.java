/*
 * Lists past upload tokens and their times from the token history database. HistoryAdapter opens
 * one cursor from TokenHistoryDb when it is built. It binds each row's logTime and Token columns
 * into list items through a ViewHolder cached on the row view. Each onResume requeries that same
 * cursor, so rows saved while the screen was away appear. onDestroy closes the cursor the adapter
 * holds.
 */
package com.pelsavio.tmmssuite.supporttool.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.supporttool.db.TokenHistoryDb;
import com.pelsavio.tmmssuite.tracker.TrackedListActivity;
import com.pelsavio.tmmssuite.util.DateTextFormatter;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.sql.Date;
import java.util.HashSet;

public class LogHistoryActivity extends TrackedListActivity {
	private static final String tag = LogTagUtil.getTag(LogHistoryActivity.class);
	private HashSet<Integer> itemIds;
	private HistoryAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info(tag, "onCreate()");
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.logcollector_history);
		getSupportActionBar().setTitle(
				getString(R.string.log_history_activity_title));
		// With no rows the list hides itself and the R.id.empty view from the layout is shown
		// instead.
		getListView().setEmptyView(findViewById(R.id.empty));
		adapter = new HistoryAdapter(LogHistoryActivity.this,
				R.layout.logcollector_history_item);
		setListAdapter(adapter);
		itemIds = new HashSet<Integer>();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		adapter.getCount();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases the database cursor; the isClosed check keeps an already closed cursor from
		// being closed again.
		if (adapter != null && adapter.getCursor() != null
				&& !adapter.getCursor().isClosed()) {
			adapter.getCursor().close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == 12) {
			ViewUtil.navigateUp(this);
			return true;
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	public void onResume() {
		Logger.info(tag, "onResume()");
		super.onResume();
		adapter.refresh();
	}

	/**
	 * Holds the two text views found once in newView, so bindView does not search the row layout
	 * again each time the view is reused.
	 */
	class ViewHolder {
		TextView timeView;
		TextView tokenView;

	}

	private class HistoryAdapter extends SimpleCursorAdapter {
		private Cursor cursor;

		public HistoryAdapter(Context context, int layout) {
			// The from and to arrays are empty because columns are bound by hand in bindView, not
			// through SimpleCursorAdapter's mapping.
			super(context, layout, null, new String[] {}, new int[] {});
			cursor = TokenHistoryDb.getInstance(getApplicationContext()).queryTokens();
			refreshCursor();
		}

		public void refreshCursor() {
			changeCursor(cursor);
		}

		/**
		 * Reruns the original query on the same cursor and asks the list to redraw, so the adapter
		 * keeps the cursor object it was built with.
		 */
		public void refresh() {
			if (cursor != null && !cursor.isClosed()) {
				cursor.requery();
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// logTime is read as milliseconds since the epoch, the unit the callback receiver
			// stores from Date.getTime.
			Long timestamp = cursor.getLong(cursor
					.getColumnIndex("logTime"));
			String tokenValue = cursor.getString(cursor
					.getColumnIndex("Token"));
			Logger.info(tag, "log token is:" + tokenValue);
			String token = getString(R.string.log_history_token_message)
					+ tokenValue;
			holder.tokenView.setText(token);
			holder.timeView.setText(DateTextFormatter.formatRelative(context,
					new Date(timestamp)));

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			ViewHolder holder = new ViewHolder();
			holder.timeView = (TextView) view.findViewById(R.id.tv_log_time);
			holder.tokenView = (TextView) view.findViewById(R.id.tv_log_token);
			view.setTag(holder);
			return view;
		}
	}
}
