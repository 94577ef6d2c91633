/*
 * Reuses history-row layouts: obtainItemView hands out a recycled view or, when none is left,
 * inflates a new one, and releaseItemView returns a view to the recycled set. Both sets are
 * guarded by the instance monitor, and the private mark helpers run only inside the synchronized
 * methods.
 */
package com.pelsavio.billingsecurity.launcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.pelsavio.tmmspersonal.apac.R;

import java.util.HashSet;
import java.util.Iterator;

public class ItemViewPool {

    private HashSet<LinearLayout> inUseViews = new HashSet<>();
    private HashSet<LinearLayout> recycledViews = new HashSet<>();

    private volatile static  ItemViewPool instance;

    private ItemViewPool() {

    }

    public static ItemViewPool getInstance() {
        if (instance == null) {
            synchronized (ItemViewPool.class) {
                if (instance == null) {
                    instance = new ItemViewPool();
                }
            }
        }

        return instance;
    }

    private void markInUse(LinearLayout view) {
        recycledViews.remove(view);
        inUseViews.add(view);
    }

    private void markRecycled(LinearLayout view) {
        inUseViews.remove(view);
        recycledViews.add(view);
    }

    public synchronized LinearLayout obtainItemView(Context context) {
        LinearLayout item = null;

        if (recycledViews.isEmpty()) {
            // Inflated with a null root, so the XML root's layout params are dropped and the
            // caller attaches the view itself.
            item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.payguard_history_item, null);
            inUseViews.add(item);
        } else {
            Iterator<LinearLayout> iterator = recycledViews.iterator();
            if (iterator.hasNext()) {
                item = iterator.next();
                markInUse(item);
            }
        }

        return item;
    }

    /**
     * Any non-null view is accepted, even one this pool never handed out, and it becomes available
     * to obtainItemView.
     */
    public synchronized void releaseItemView(LinearLayout view) {
        if (view == null) {
            return;
        }

        markRecycled(view);
    }

    public synchronized void clearPool() {
        inUseViews.clear();
        recycledViews.clear();
    }
}
