/*
 * Runs the call and text blocking screen, which holds a status fragment with on/off switches above
 * a setting fragment whose pager shows call, text and history tabs. Change callbacks from the
 * child fragments come back here and are passed to the setting fragment so the matching tab
 * refreshes its status. Layout clicks go to the status fragment first and reach the setting
 * fragment only if it declines them. The options menu adds a block/approve list item. Its
 * visibility follows a runtime flag that the setting fragment updates on tab changes, and it opens
 * the list screen in call or text mode according to the current tab.
 */
package com.pelsavio.tmmssuite.consumer.antispam;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.settings.AntiSpamSettings;
import com.pelsavio.tmmssuite.consumer.menu.MenuCommonOperation;
import com.pelsavio.tmmssuite.core.sys.RuntimeFlags;
import com.pelsavio.tmmssuite.platform.PlatformFeatures;
import com.pelsavio.tmmssuite.util.PermissionUtil;

public class CallTextMainActivity extends AntiSpamBaseActivity implements
		CallBlockFragment.CallBlockListener, CallTextStatusFragment.CallTextStatusListener, TextBlockFragment.TextBlockListener {

	private Fragment statusFragment;
	private Fragment settingFragment;
	private MenuCommonOperation menuHandler;

	/**
	 * Reads the pager position from the fragment found by layout id. Position 1 is the text tab
	 * only when text blocking is supported, and is the history tab otherwise.
	 */
	private int getSettingTab() {
		return ((CallTextSettingFragment)(getSupportFragmentManager().findFragmentById(R.id.setting_fragment))).getCurrentTab();
	}

	/**
	 * settingFragment is assigned in onCreate, so these callbacks rely on onCreate having run.
	 */
	@Override public void refreshCallBlock() {
		((CallTextSettingFragment) settingFragment).refreshCallBlock();
	}

	/**
	 * A changed block action and a changed call on/off state both lead to the same refresh of the
	 * call tab.
	 */
	@Override public void onActionChanged() {
		refreshCallBlock();
	}

	@Override public void onCallBlockChanged() {
		refreshCallBlock();
	}

	@Override public void refreshTextBlock() {
		((CallTextSettingFragment) settingFragment).refreshTextBlock();
	}

	@Override public void onTextBlockChanged() {
		refreshTextBlock();
	}

	/**
	 * Returns nothing itself, because the status fragment's boolean result decides whether the
	 * setting fragment also gets the view.
	 */
	public void onClick(View v) {
		if (!((ClickHandler) statusFragment).onClick(v)) {
			((ClickHandler) settingFragment).onClick(v);
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.pelsavio.tmmssuite.consumer.antispam.CallTextMainActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calltext_main);

		menuHandler = new MenuCommonOperation(this);

		FragmentManager fm = getSupportFragmentManager();
		statusFragment = fm.findFragmentById(R.id.status_fragment);
		settingFragment = fm.findFragmentById(R.id.setting_fragment);

		if (PlatformFeatures.isTextBlockingSupported()) {
			getSupportActionBar().setTitle(R.string.feature_call_text);
		} else {
			getSupportActionBar().setTitle(R.string.feature_call_text_kitkat);
		}

		// On Android P and later the incompatibility flag is cleared on every create, so the
		// status fragment's incompatibility alert cannot appear there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			AntiSpamSettings.getInstance().set(AntiSpamSettings.CALL_BLOCK_INCOMPATIBLE, false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 10010 is shared with onOptionsItemSelected and onPrepareOptionsMenu, and the
		// item always sits in the action bar.
		menu.add(0, 10010, 0, R.string.block_approve_list).setIcon(R.drawable.btn_act_block_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		getMenuInflater().inflate(R.menu.main_page_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 10010:
				// Without CALL_PHONE the tap does nothing here, because the status fragment
				// handles asking for permissions.
				if (PermissionUtil.hasPermission(this, "android.permission.CALL_PHONE")) {
					Intent intent = new Intent();
					intent.setClass(this, BWListActivity.class);
					// Tab 1 gives extra value 101 and every other tab gives 100; for example, the
					// call tab at position 0 opens the list with 100.
					if (getSettingTab() == 1) {
						intent.putExtra("call_text_block", 101);
					} else {
						intent.putExtra("call_text_block", 100);
					}
					startActivity(intent);
				}
				break;

			default:
				// Every other id goes to the shared menu handler.
				menuHandler.handleMenuItem(item.getItemId());
				break;
		}
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		menuHandler.updateMenu(menu);
		// The flag is false on the history tab; the setting fragment calls invalidateOptionsMenu
		// on each page change, so this runs again.
		menu.findItem(10010).setVisible(RuntimeFlags.get(AntiSpamKeys.BLOCK_LIST_MENU_VISIBLE));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.pelsavio.tmmssuite.consumer.antispam.CallTextMainActivity");
		super.onResume();
	}

	/**
	 * The super call is left out, so the base class adds nothing to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.pelsavio.tmmssuite.consumer.antispam.CallTextMainActivity");
		super.onStart();
	}

}
