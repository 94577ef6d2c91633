/*
 * Lists the app's information map as key and value rows, sorted by key and read-only. onCreate
 * turns off adding and selection, binds each KeyValue into a base_log_item row, and hands the
 * filled adapter to the base list activity.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.os.Bundle;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.uicomponent.BaseListActivity;
import com.pelsavio.uicomponent.ItemViewHolder;
import com.pelsavio.uicomponent.LogItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class VersionActivity extends BaseListActivity<KeyValue> {
	@Override
	protected void init() {
		Logger.info("VersionActivity", "initActionBar()");
		getSupportActionBar().setTitle(R.string.key_app_info);
	}

	/**
	 * Left empty, like the other item handlers, because the list only displays entries.
	 */
	@Override
	protected void onItemClicked(Object item) {

	}

	@Override
	protected void onAddItemClicked() {

	}

	@Override
	protected void deleteItem(Object item) {

	}

	@Override
	protected void deleteAllItems() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info("VersionActivity", "onCreate()");

		super.onCreate(savedInstanceState);

		setAddItemVisible(false);
		setSelectionEnabled(false);

		LogItemAdapter<KeyValue> adapter = new LogItemAdapter<KeyValue>(VersionActivity.this, R.layout.base_log_item) {
			@Override
			public void onBindItem(ItemViewHolder holder, KeyValue kv, List<Object> payloads) {
				updateItemBackground(holder, kv);

				// base_tv_12 is hidden, so each row shows only the key and the value.
				holder.setVisibility(R.id.base_tv_12, View.GONE);
				holder.setText(R.id.base_tv_11, kv.key);
				holder.setText(R.id.base_tv_21, kv.value);
			}
		};
		List<KeyValue> kvs = new ArrayList<>();
		HashMap<String, String> map = AppContextProvider.getInfoMap(AppContextHolder.context);
		// Copying the keys into a TreeSet gives alphabetical order, which the HashMap does not
		// keep.
		TreeSet<String> keys = new TreeSet<>(map.keySet());
		for (String key : keys) {
			kvs.add(new KeyValue(key, map.get(key)));
		}
		adapter.setItems(kvs);
		initRecyclerAdapter(adapter);
	}
}
