package com.pelsavio.appmanager.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

/**
 * App manager: tab 0 uninstalls apps, tab 1 cleans APK files; the menu sorts the shown tab and
 * opens the pre-installed apps.
 */
public class AppManagerActivity extends TrackedActivity {
    private static final String EXTRA_TAB = "tab";
    private final AppManagerBaseFragment[] tabs = {new AppUninstallFragment(), new AppAPKFragment()};
    private ViewPager pager;
    private Menu menu;

    public static void startOnTab(Context context, int tab) {
        Intent intent = new Intent(context, AppManagerActivity.class);
        intent.putExtra(EXTRA_TAB, tab);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_manager_activity);
        pager = (ViewPager) findViewById(R.id.app_manager_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                AppManagerBaseFragment fragment = (AppManagerBaseFragment) super.instantiateItem(container, position);
                tabs[position] = fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.app_manager_tab_uninstall : R.string.app_manager_tab_apk);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (menu != null) {
                    checkSortItem(tabs[position].sortItemId, tabs[position].sortAscending);
                }
                invalidateOptionsMenu();
            }
        });
        ((TabLayout) findViewById(R.id.app_manager_tabs)).setupWithViewPager(pager);
        pager.setCurrentItem(Math.max(0, Math.min(tabs.length - 1, getIntent().getIntExtra(EXTRA_TAB, 0))));
    }

    private AppManagerBaseFragment currentTab() {
        return tabs[pager.getCurrentItem()];
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_manager_menu, menu);
        this.menu = menu;
        checkSortItem(currentTab().sortItemId, currentTab().sortAscending);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_sort_by_name || id == R.id.menu_sort_by_size || id == R.id.menu_sort_by_freq) {
            AppManagerBaseFragment tab = currentTab();
            tab.onSortItemSelected(id);
            checkSortItem(tab.sortItemId, tab.sortAscending);
            return true;
        } else if (id == R.id.menu_pre_installed) {
            startActivity(new Intent(this, PreInstalledAppsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void checkSortItem(int itemId, boolean asc) {
        if (menu != null && menu.findItem(itemId) != null) {
            menu.findItem(itemId).setChecked(true);
        }
    }

    @Override
    protected void onPause() {
        for (AppManagerBaseFragment tab : tabs) {
            if (tab.getView() != null) {
                tab.stop();
            }
        }
        super.onPause();
    }
}
