/*
 * Builds the tab pager for the blocking screen, with pages in the order call block, text block
 * when supported, then history. onActivityCreated restores the saved tab and then calls
 * setupPager, which sets the block-list menu flag for that tab. setupPager also installs a page
 * listener that keeps the flag in step, refreshes the activity menu and logs a tab event. The
 * fragment is retained across activity recreation, so the page list is built once and reused. The
 * activity uses getCurrentTab and the refresh methods, and clicks are offered to each page in turn
 * until one handles them.
 */
package com.pelsavio.tmmssuite.consumer.antispam;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.pagerindicator.PageIndicator;
import com.pelsavio.tmmssuite.consumer.pagerindicator.TabPageIndicator;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.sys.RuntimeFlags;
import com.pelsavio.tmmssuite.platform.PlatformFeatures;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;

public class CallTextSettingFragment extends Fragment implements ClickHandler {

	private CallTextPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private PageIndicator tabIndicator;
	/**
	 * Page fragments by position: 0 is call, 1 is text when supported, and the last is history.
	 * The refresh methods and the title switch depend on this order.
	 */
	private ArrayList<Fragment> fragments;
	/**
	 * Tab to select when the pager is set up; 0 unless a saved index is found.
	 */
	private int tabIndex = 0;


	private void setupPager() {
		// Because the instance is retained, later calls reuse the same page objects instead of
		// making new ones.
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();
			fragments.add(new CallBlockFragment());
			if (PlatformFeatures.isTextBlockingSupported()) {
				fragments.add(new TextBlockFragment());
			}
			fragments.add(new HistoryFragment());
		}
		// The views are looked up in the activity on each call, since they belong to the recreated
		// activity.
		viewPager = (ViewPager) getActivity().findViewById(R.id.calltext_vPager);
		pagerAdapter = new CallTextPagerAdapter(getFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		tabIndicator = (TabPageIndicator) getActivity().findViewById(R.id.calltext_indicator);
		tabIndicator.setViewPager(viewPager);
		Logger.debug("setCurrentItem = " + tabIndex);
		// The page-change listener is attached after this call, so selecting the restored tab does
		// not send a tab event; the menu flag is set here for the initial tab.
		viewPager.setCurrentItem(tabIndex);
		// Example: with text blocking there are 3 pages, so a restored tab 2 gives 2 != 2, which
		// is false, and the item is hidden.
		RuntimeFlags.set(AntiSpamKeys.BLOCK_LIST_MENU_VISIBLE, viewPager.getCurrentItem() != fragments.size() - 1);
		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// The dividers are visible only while the user drags.
				ViewUtil.setViewVisible(getActivity(), R.id.ly_tab_divider, state == ViewPager.SCROLL_STATE_DRAGGING);
				ViewUtil.setViewVisible(getActivity(), R.id.ly_tab_divider_hs, state == ViewPager.SCROLL_STATE_DRAGGING);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			@SuppressLint("NewApi") public void onPageSelected(int index) {
				// The history position depends on the page count: 2 with the text page and 1
				// without.
				int historyTab;
				if (PlatformFeatures.isTextBlockingSupported()) {
					historyTab = 2;
				} else {
					historyTab = 1;
				}

				// The block list menu item is hidden on the history tab
				if (index == historyTab) {
					RuntimeFlags.set(AntiSpamKeys.BLOCK_LIST_MENU_VISIBLE, false);
				} else {
					RuntimeFlags.set(AntiSpamKeys.BLOCK_LIST_MENU_VISIBLE, true);
				}

				// Makes the activity rerun onPrepareOptionsMenu, so the item's visibility follows
				// the flag just set.
				getActivity().invalidateOptionsMenu();

				// Without text blocking, index 1 maps to "History"; an index outside 0 to 2 leaves
				// the name null.
				String tabname = null;
				switch (index) {
					case 0:
						tabname = "Call";
						break;
					case 1:
						tabname = PlatformFeatures.isTextBlockingSupported() ? "Text" : "History";
						break;
					case 2:
						tabname = "History";
						break;
				}
				FirebaseEventTracker.trackEvent(getActivity(), FirebaseEventTracker.CATEGORY_TAB,
						getActivity().getClass().getSimpleName(), tabname, 1);
			}
		});

	}

	/**
	 * Serves pages straight from the fragments list, so the count and the positions match that
	 * list.
	 */
	private class CallTextPagerAdapter extends FragmentStatePagerAdapter {

		public CallTextPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the list order. The modulo maps each non-negative position onto one
			// case; for example, position 2 without text blocking gives 0, the call title.
			String ret = "Error";
			if (PlatformFeatures.isTextBlockingSupported()) {
				int index = position % 3;
				switch (index) {
					case 0:
						ret = getActivity().getString(R.string.call_tab);
						break;
					case 1:
						ret = getActivity().getString(R.string.text_tab);
						break;
					case 2:
						ret = getActivity().getString(R.string.log);
						break;
				}
			} else {
				int index = position % 2;
				switch (index) {
					case 0:
						ret = getActivity().getString(R.string.call_tab);
						break;
					case 1:
						ret = getActivity().getString(R.string.log);
						break;
				}
			}
			return ret;
		}
	}

	/**
	 * Needs setupPager to have run, because viewPager is assigned there.
	 */
	public int getCurrentTab() {
		return viewPager.getCurrentItem();
	}

	public void refreshCallBlock() {
		CallBlockFragment callFrag = (CallBlockFragment) fragments.get(0);
		callFrag.refreshStatus();
	}

	public void refreshTextBlock() {
		// Valid only when text blocking is supported; otherwise position 1 holds the history page.
		TextBlockFragment textFrag = (TextBlockFragment) fragments.get(1);
		textFrag.refreshStatus();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		tabIndex = 0;
		// The -1 default tells a missing key apart from a saved tab 0.
		if (savedInstanceState != null && savedInstanceState.getInt("tab_index", -1) != -1) {
			tabIndex = savedInstanceState.getInt("tab_index");
		}
		setupPager();
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Keeps the fragments list across recreation; tabIndex is still reset and reread in
		// onActivityCreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calltext_setting_fragment, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onActivityCreated reads back.
		outState.putInt("tab_index", viewPager.getCurrentItem());
	}

	@Override
	public boolean onClick(View v) {
		boolean result = false;
		// Each page must implement ClickHandler, and the first page that returns true ends the
		// search.
		for (Fragment fragment : fragments) {
			if (((ClickHandler) fragment).onClick(v)) {
				result = true;
				break;
			}
		}

		return result;
	}


}
