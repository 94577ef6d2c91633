/*
 * Abstract list screen that shows a LiveData list in a RecyclerView through a LogItemAdapter, with
 * an add-item row, an empty view and multi-select deletion. A long press starts an action mode
 * whose title counts the selected items; clicks then toggle items, and Delete hands a copy of the
 * selection to a background task that calls the subclass's deleteItem. The options menu offers
 * Delete All behind a confirmation dialog, which calls deleteAllItems off the UI thread.
 * Subclasses supply init, the click handlers and the delete methods, and call initRecyclerAdapter
 * and observeItems once onCreate has looked up the views.
 */
package com.pelsavio.uicomponent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class BaseListActivity<T> extends TrackedActivity {
    private LogItemAdapter adapter;
    private View addItemLayout;
    private LiveData<List<T>> liveData = null;
    private TextView emptyView;
    private RecyclerView recyclerView;
    /**
     * Gates both the long-press selection and the Delete All menu.
     */
    private boolean selectionEnabled = true;
    /**
     * True from startSelectionMode until the action mode is destroyed; while set, clicks toggle
     * selection and back only leaves the mode.
     */
    private boolean inSelectionMode = false;
    private ActionMode actionMode = null;
    /**
     * Defers row refreshes until after the click callback returns; onDestroy drops any that are
     * still pending.
     */
    private Handler handler = new Handler();
    /**
     * Membership uses T's equals and hashCode, so equal items count as one selection.
     */
    private HashSet<T> selectedItems = new HashSet();

    /**
     * Runs deleteAllItems on a background thread, then refreshes the menu and shows a toast on the
     * UI thread.
     */
    private class DeleteAllTask extends AsyncTask<Void, Void, Void> {
        private DeleteAllTask() {
        }

        protected Void deleteAllInBackground(Void... voids) {
            BaseListActivity.this.deleteAllItems();
            return null;
        }

        @SuppressLint({"NewApi"})
        protected void onDeleteAllFinished(Void aVoid) {
            BaseListActivity.this.invalidateOptionsMenu();
            Toast.makeText(BaseListActivity.this.getApplicationContext(), R.string.deleted, Toast.LENGTH_SHORT).show();
        }

        protected Void doInBackground(Void... voids) {
            return deleteAllInBackground(voids);
        }

        @SuppressLint({"NewApi"})
        protected void onPostExecute(Void aVoid) {
            onDeleteAllFinished(aVoid);
        }
    }

    private class DeleteSelectedTask extends AsyncTask<Void, Void, Void> {
        /**
         * Copied when Delete is tapped, on the UI thread, before the selection is cleared.
         */
        private final HashSet<T> itemsToDelete = new HashSet<T>(BaseListActivity.this.selectedItems);

        private DeleteSelectedTask() {
        }

        protected Void deleteSelectedInBackground(Void... voids) {
            // deleteItem runs on the background thread; an empty copy deletes nothing, but the
            // finish step still ends the mode and shows the toast.
            if (this.itemsToDelete != null && this.itemsToDelete.size() > 0) {
                Iterator it = this.itemsToDelete.iterator();
                while (it.hasNext()) {
                    BaseListActivity.this.deleteItem(it.next());
                }
            }
            return null;
        }

        @SuppressLint({"NewApi"})
        protected void onDeleteSelectedFinished(Void aVoid) {
            // Ending the action mode clears selectedItems in onDestroyActionMode; the deletes ran on
            // the task's own copy of them.
            BaseListActivity.this.finishSelectionMode();
            BaseListActivity.this.invalidateOptionsMenu();
            Toast.makeText(BaseListActivity.this.getApplicationContext(), R.string.deleted, Toast.LENGTH_SHORT).show();
        }

        protected Void doInBackground(Void... voids) {
            return deleteSelectedInBackground(voids);
        }

        @SuppressLint({"NewApi"})
        protected void onPostExecute(Void aVoid) {
            onDeleteSelectedFinished(aVoid);
        }
    }

    protected class SelectionActionModeCallback implements android.view.ActionMode.Callback {
        protected SelectionActionModeCallback() {
        }

        /**
         * Item id 10 deletes the selection and 12 cancels. The delete icon is always on the bar.
         */
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            SubMenu subMenu = menu.addSubMenu(R.string.delete);
            subMenu.add(0, 10, 0, R.string.delete);
            subMenu.add(0, 12, 0, R.string.cancel);
            subMenu.getItem().setIcon(R.drawable.btn_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return true;
        }

        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            Logger.info("BaseListActivity", "onActionItemClicked: " + menuItem.getItemId());
            switch (menuItem.getItemId()) {
                case 10:
                    // The action mode stays open until the task finishes, and
                    // onDeleteSelectedFinished ends it.
                    new DeleteSelectedTask().execute(new Void[0]);
                    break;
                case 12:
                    BaseListActivity.this.finishSelectionMode();
                    // Ending the mode clears the selection, and the full redraw resets every row's
                    // selected background.
                    BaseListActivity.this.adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            // Any id, known or not, is reported as handled.
            return true;
        }

        public void onDestroyActionMode(ActionMode actionMode) {
            // Runs however the mode ends (Delete, Cancel, back, or the last item being
            // deselected), so the set and the flag are always reset together.
            BaseListActivity.this.selectedItems.clear();
            BaseListActivity.this.inSelectionMode = false;
        }
    }

    /**
     * Called when the first item is selected, so the title starts at a count of 1.
     */
    private void startSelectionMode() {
        this.actionMode = startActionMode(new SelectionActionModeCallback());
        this.actionMode.setTitle(String.format(getString(R.string.selected), new Object[]{String.valueOf(this.selectedItems.size())}));
        this.inSelectionMode = true;
    }

    private void finishSelectionMode() {
        // Safe to call repeatedly; finish triggers onDestroyActionMode, which clears the
        // selection, and the field is then dropped.
        if (this.actionMode != null) {
            this.actionMode.finish();
            this.actionMode = null;
        }
    }

    protected abstract void deleteAllItems();

    protected abstract void deleteItem(Object item);

    public int getDefaultViewType() {
        return 13;
    }

    protected abstract void init();

    protected abstract void onAddItemClicked();

    protected abstract void onItemClicked(Object item);

    public boolean dispatchKeyEvent(KeyEvent event) {
        // In selection mode back only leaves the mode and is consumed; otherwise back acts as
        // usual.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || !this.inSelectionMode) {
            return super.dispatchKeyEvent(event);
        }
        finishSelectionMode();
        // Redraws all rows so none keeps the selected background after the selection is cleared.
        this.adapter.notifyDataSetChanged();
        return true;
    }

    public void observeItems(LiveData<List<T>> liveData) {
        // A null LiveData is ignored. The observer follows this activity's lifecycle. The empty view
        // shows for a null or empty list and is hidden otherwise.
        if (liveData != null) {
            this.liveData = liveData;
            this.liveData.observe(this, new Observer() {
                public void onChanged(@Nullable Object items) {
                    List list = (List) items;
                    // The adapter gets the list, null included, before the empty view is updated.
                    BaseListActivity.this.adapter.setItems(list);
                    if (list == null || list.size() <= 0) {
                        BaseListActivity.this.emptyView.setVisibility(View.VISIBLE);
                    } else {
                        BaseListActivity.this.emptyView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    protected void initRecyclerAdapter(LogItemAdapter adapter) {
        this.adapter = adapter;
        // An existing listener on the adapter is kept, and then none of the selection handling
        // below is installed.
        if (!adapter.hasItemEventListener()) {
            adapter.setItemEventListener(new LogItemAdapter.ItemEventListener() {
                public void onItemClick(final ViewGroup parent, final View view, final Object item, final int position) {
                    // Clicks on rows whose view has no tag are ignored.
                    if (view.getTag() != null) {
                        // Clicks toggle membership; when the count drops to 0 the mode ends, e.g.
                        // with {A} selected, clicking A gives size 0 and finishes the mode.
                        if (BaseListActivity.this.inSelectionMode) {
                            if (BaseListActivity.this.selectedItems.contains(item)) {
                                BaseListActivity.this.selectedItems.remove(item);
                            } else {
                                BaseListActivity.this.selectedItems.add((T) item);
                            }
                            int size = BaseListActivity.this.selectedItems.size();
                            if (size > 0) {
                                BaseListActivity.this.actionMode.setTitle(String.format(BaseListActivity.this.getString(R.string.selected), new Object[]{String.valueOf(size)}));
                            } else {
                                BaseListActivity.this.finishSelectionMode();
                            }
                            // Posted so the row is rebound after this callback returns, letting
                            // updateItemBackground show its new state.
                            BaseListActivity.this.handler.post(new Runnable() {
                                public void run() {
                                    BaseListActivity.this.adapter.notifyItemChanged(position);
                                }
                            });
                            return;
                        }
                        BaseListActivity.this.onItemClicked(item);
                    }
                }

                public boolean onItemLongClick(final ViewGroup parent, final View view, final Object item, final int position) {
                    // Returning false reports the long press as not handled.
                    if (!BaseListActivity.this.selectionEnabled) {
                        return false;
                    }
                    // Long-pressing a tagged item that is already selected is consumed without
                    // change; untagged rows can still be selected by long press.
                    if (view.getTag() != null && BaseListActivity.this.selectedItems.contains(item)) {
                        return true;
                    }
                    BaseListActivity.this.selectedItems.add((T) item);
                    // Only the first selection starts the action mode; e.g. with {A} selected,
                    // long-pressing B gives size 2 and only the title changes.
                    if (BaseListActivity.this.selectedItems.size() == 1) {
                        BaseListActivity.this.startSelectionMode();
                    }
                    BaseListActivity.this.actionMode.setTitle(String.format(BaseListActivity.this.getString(R.string.selected), new Object[]{String.valueOf(BaseListActivity.this.selectedItems.size())}));
                    BaseListActivity.this.handler.post(new Runnable() {
                        public void run() {
                            BaseListActivity.this.adapter.notifyItemChanged(position);
                        }
                    });
                    return true;
                }
            });
        }
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Returns the live set, not a copy.
     */
    protected HashSet<T> getSelectedItems() {
        return this.selectedItems;
    }

    public void onCreate(Bundle bundle) {
        Logger.debug("BaseListActivity", "onCreate()");
        super.onCreate(bundle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.base_list_activity);
        ViewUtil.initActivity(this);

        // init runs before the views below are looked up, so recyclerView and emptyView are still
        // null during it, and initRecyclerAdapter and observeItems need them set.
        init();
        this.addItemLayout = findViewById(R.id.ly_add_item);
        this.emptyView = (TextView) findViewById(R.id.empty);
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider));
        this.recyclerView.addItemDecoration(dividerItemDecoration);
        this.addItemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BaseListActivity.this.onAddItemClicked();
            }
        });
    }

    protected void onDestroy() {
        // Drops pending notifyItemChanged posts so none run after the activity is destroyed.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Id 265 is the Delete All confirmation: OK starts DeleteAllTask and Cancel only
            // dismisses.
            case 265:
                return new Dialog2.AlertDialogBuilder(this).setTitle(R.string.confirm).setMessage(R.string.all_history_delete).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteAllTask().execute(new Void[0]);
                        return;
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
            default:
                return null;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 11 asks for confirmation before deleting everything; item 12 here closes the
        // activity, unlike 12 in the action mode, which only ends selection.
        if (this.selectionEnabled) {
            SubMenu subMenu = menu.addSubMenu(R.string.delete_all);
            subMenu.add(0, 11, 0, R.string.delete_all);
            subMenu.add(0, 12, 0, R.string.cancel);
            subMenu.getItem().setIcon(R.drawable.btn_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.info("BaseListActivity", "onOptionsItemSelected: " + item.getItemId());
        // android.R.id.home is the up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == 11) {
            showDialog(265);
            return true;
        } else if (item.getItemId() == 12) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void onResume() {
        Logger.debug("BaseListActivity", "onResume()");
        super.onResume();
        // Rebuilds the menu on each resume, so a change to selectionEnabled shows or hides Delete
        // All.
        invalidateOptionsMenu();
    }

    public void setAddItemVisible(boolean visible) {
        // Valid only after onCreate has found the view.
        this.addItemLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSelectionEnabled(boolean enabled) {
        this.selectionEnabled = enabled;
    }

    /**
     * Meant for the adapter's binding step; selected rows get list_selector_default and all others
     * get list_item_common.
     */
    protected void updateItemBackground(ItemViewHolder viewHolder, T item) {
        if (getSelectedItems().contains(item)) {
            viewHolder.getItemView().setBackgroundResource(R.drawable.list_selector_default);
        } else {
            viewHolder.getItemView().setBackgroundResource(R.drawable.list_item_common);
        }
    }
}
