/*
 * Hosts the threat scanner's three settings tabs (scan, update, history) in a ViewPager with a tab
 * indicator, both looked up in the host activity's layout rather than this fragment's own view.
 * onActivityCreated restores the selected tab index and calls setupViewPager, which builds the
 * fragment list once and binds a new TabPagerAdapter and the indicator to it. The list is shared
 * state: the adapter serves pages from it and swaps in the instances the pager uses, and the
 * public methods reach tabs by fixed index, so they work only after setupViewPager has run.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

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
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;

public class SettingFragment extends Fragment{
	
	private static final String TAG = LogTagUtil.makeTag(SettingFragment.class);
	PageIndicator tabIndicator = null;
	private ViewPager viewPager = null;
	private TabPagerAdapter pagerAdapter = null;
	/**
	 * Fixed order: 0 scan, 1 update, 2 history. It stays null until setupViewPager runs, so the
	 * public tab methods throw NullPointerException if called earlier.
	 */
	private ArrayList<Fragment> fragments = null;
	private int currentTab = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fragments list across configuration changes, so
		// setupViewPager reuses it instead of creating new tab fragments.
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.log(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// -1 marks a missing key. For example, a saved index of 2 reopens the history tab, while
		// no bundle or no key starts on tab 0.
		if ((savedInstanceState != null)
				&& (savedInstanceState.getInt("tab_index", -1) != -1)) {
			currentTab = savedInstanceState.getInt("tab_index");
			Logger.log(TAG, "currentItem = " + currentTab);
		} else
			currentTab = 0;
		setupViewPager();
	}
	
	private void setupViewPager() {
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();
			fragments.add(new ScanFragment());
			fragments.add(new UpdateFragment());
			fragments.add(new HistoryFragment());
		}
		 viewPager = (ViewPager) this.getActivity()
				.findViewById(R.id.antimalware_vPager);
		// getFragmentManager() is the manager this fragment belongs to, so the tab fragments are
		// added there rather than as children of this fragment.
		pagerAdapter = new TabPagerAdapter(getFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		tabIndicator = (TabPageIndicator) this.getActivity()
				.findViewById(R.id.antimalware_indicator);
		tabIndicator.setViewPager(viewPager);
		Logger.log(TAG, "setCurrentItem = " + currentTab);
		viewPager.setCurrentItem(currentTab);
		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				ViewUtil.setViewVisible(getActivity(), R.id.ly_tab_divider,
						state == ViewPager.SCROLL_STATE_DRAGGING);
				ViewUtil.setViewVisible(getActivity(), R.id.ly_tab_divider_hs,
						state == ViewPager.SCROLL_STATE_DRAGGING);
			}
		});
	}
	
	
	public void showUpdateTab(){
		Logger.log(TAG, "doUpdate");
		// Index 1 is the update tab in the fixed fragment order.
		viewPager.setCurrentItem(1);
	}
	
	public void startScanTab(){
		// Casts by fixed index. After the pager has built its pages, this is the instance recorded
		// by instantiateItem.
		ScanFragment fragment = (ScanFragment) fragments.get(0);
		if (fragment != null) {
			fragment.refreshSdcardOption();
		}
	}
	
	public void startUpdateTab(){
		UpdateFragment fragment = (UpdateFragment) fragments.get(1);
		if (fragment != null) {
			fragment.refreshScheduleInterval();	
		}
	}
	
	public ScanFragment getScanFragment() {
		return (ScanFragment) fragments.get(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Logger.log(TAG, "onCreateView");
		return inflater.inflate(R.layout.threat_setting_fragment, container, false);
	}

	public class TabPagerAdapter extends FragmentStatePagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base adapter may hand back an existing fragment for this position instead of the
			// one from getItem. Storing it keeps the list pointing at the fragment actually shown,
			// which startScanTab, startUpdateTab and getScanFragment rely on.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.set(position, fragment);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence result = "Error";
			// Positions wrap by three, so 4 would give the update title. "Error" remains only when
			// no case matches, as with a negative position.
			switch (position % 3) {
                case 0:
                    result = getActivity().getString(R.string.anti_mal);
                    break;
                case 1:
                	result = getActivity().getString(R.string.updatelog);
                    break;
                case 2:
                    result = getActivity().getString(R.string.log);
                    break;
			}
			return result;
		}
	}

	
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		Logger.log(TAG, "call onDetach");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log(TAG, "call onDestroy");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.log(TAG, "mPager.getCurrentItem() = " + viewPager.getCurrentItem());
		// Read back under the same key in onActivityCreated.
		outState.putInt("tab_index", viewPager.getCurrentItem());
	}
	
	

}
