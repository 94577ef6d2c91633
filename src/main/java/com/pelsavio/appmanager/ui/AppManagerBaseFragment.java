package com.pelsavio.appmanager.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelsavio.appmanager.Stoppable;
import com.pelsavio.tmmspersonal.apac.R;

/**
 * A tab of the app manager: loads its list the first time it is shown and sorts it by the
 * checked sort menu item.
 */
public abstract class AppManagerBaseFragment extends Fragment implements Stoppable {
    protected int sortItemId = R.id.menu_sort_by_freq;
    protected boolean sortAscending = true;
    private int tabPosition;
    private boolean dataLoaded = false;

    public abstract void applySort(SortMode mode, boolean asc);

    public abstract void loadData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void setTabPosition(int position) {
        tabPosition = position;
    }

    public int getTabPosition() {
        return tabPosition;
    }

    public SortMode getCurrentSortMode() {
        if (sortItemId == R.id.menu_sort_by_name) {
            return SortMode.Name;
        } else if (sortItemId == R.id.menu_sort_by_size) {
            return SortMode.Size;
        }
        return SortMode.Freq;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    /** Picking the checked item again turns the order around. */
    void onSortItemSelected(int itemId) {
        sortAscending = itemId != sortItemId || !sortAscending;
        sortItemId = itemId;
        applySort(getCurrentSortMode(), sortAscending);
    }

    public void setDataLoaded(boolean loaded) {
        dataLoaded = loaded;
    }

    void loadOnce() {
        if (!dataLoaded && isAdded()) {
            dataLoaded = true;
            loadData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            loadOnce();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            loadOnce();
        }
    }

    public void onSelectionChanged() {
    }

    @Override
    public void stop() {
    }
}
