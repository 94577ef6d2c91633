package com.pelsavio.tmmssuite.consumer.antispam;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.provider.AntiSpamProvider;
import com.pelsavio.tmmssuite.feature.FeatureSupport;
import com.pelsavio.uicomponent.Dialog2;

/**
 * The blocked or approved list of calls (call_text_block 100) or texts (101). The menu switches
 * between the two lists and imports numbers into the one shown; tapping a number offers to delete it.
 */
public class BWListActivity extends AntiSpamBaseActivity implements AdapterView.OnItemClickListener {

	private static final int MENU_SWITCH_LIST = 1;

	/** Menu ids 11 to 14 are the import sources 1 to 4 of BWListImportActivity. */
	private static final int MENU_IMPORT = 10;

	private int callTextBlock = 100;
	private boolean approved;
	private SimpleCursorAdapter adapter;

	private Uri listUri() {
		if (callTextBlock == 100) {
			return approved ? AntiSpamProvider.APPROVED_CALL_URI : AntiSpamProvider.BLOCKED_CALL_URI;
		}
		return approved ? AntiSpamProvider.APPROVED_TEXT_URI : AntiSpamProvider.BLOCKED_TEXT_URI;
	}

	private void refresh() {
		getSupportActionBar().setTitle(approved ? R.string.antispam_approved_list : R.string.antispam_blocked_list);
		adapter.changeCursor(getContentResolver().query(listUri(), null, null, null, "_id DESC"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactlist);
		callTextBlock = getIntent().getIntExtra("call_text_block", 100);
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setEmptyView(findViewById(R.id.empty));
		adapter = new SimpleCursorAdapter(this, R.layout.contact_item, null, new String[] { "UserNumber", "UserName" },
				new int[] { R.id.first_line, R.id.second_line }, 0);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy() {
		adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SWITCH_LIST, 0, approved ? R.string.antispam_blocked_list : R.string.antispam_approved_list);
		SubMenu add = menu.addSubMenu(R.string.add);
		add.add(Menu.NONE, MENU_IMPORT + 1, 0, R.string.system_contacts);
		add.add(Menu.NONE, MENU_IMPORT + 2, 0, R.string.call_history);
		if (FeatureSupport.isSmsSupported()) {
			add.add(Menu.NONE, MENU_IMPORT + 3, 0, R.string.text_history);
		}
		add.add(Menu.NONE, MENU_IMPORT + 4, 0, R.string.annoy_number_list);
		add.getItem().setIcon(R.drawable.btn_act_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == MENU_SWITCH_LIST) {
			approved = !approved;
			refresh();
			invalidateOptionsMenu();
			return true;
		}
		if (id > MENU_IMPORT && id <= MENU_IMPORT + 4) {
			Intent intent = new Intent(this, BWListImportActivity.class);
			intent.putExtra("import_contact_type", id - MENU_IMPORT);
			intent.putExtra("block_list_type", approved ? 202 : 201);
			intent.putExtra("call_text_block", callTextBlock);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
		Cursor c = adapter.getCursor();
		c.moveToPosition(position);
		String number = c.getString(c.getColumnIndex("UserNumber"));
		new Dialog2.AlertDialogBuilder(this).setMessage(getString(R.string.antispam_delete_number, number))
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getContentResolver().delete(listUri(), "_id=?", new String[] { String.valueOf(id) });
						refresh();
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}
}
