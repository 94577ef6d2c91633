/*
 * Keeps one cache object per list type. Each is loaded once from the repository into the shared
 * BwListStore and then kept in step with later adds, edits and deletes. getInstance creates and
 * loads an instance the first time a type is requested. The edit methods change only the store's
 * list for that instance's type and never touch the database. All instances share the single
 * store, each working on its own type slot.
 */
package com.pelsavio.tmmssuite.wtp.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.database.BlockedUrlEntry;
import com.pelsavio.tmmssuite.wtp.database.WtpRepository;
import com.pelsavio.tmmssuite.wtp.urlfilter.BwListStore;

import java.util.List;

public class BwListCache {
    /**
     * Keyed by list type and guarded by the class lock that getInstance takes.
     */
    private static SparseArray<BwListCache> instances = new SparseArray<>();

    private Context context = null;
    private int type;
    private BwListStore store;

    public synchronized static BwListCache getInstance(Context context, int type) {
        BwListCache instance = instances.get(type);
        if (instance == null) {
            instance = new BwListCache(context, type);
            try {
                // A failed load is only printed. The instance is still stored, so it is not loaded
                // again and its list stays as it was.
                instance.load();
            } catch (Exception e) {
                e.printStackTrace();
            }
            instances.put(type, instance);
        }
        return instance;
    }

    /**
     * Creates and loads the caches for the four types 2, 0, 3 and 1, in that order.
     */
    public static void preload(Context context) {
        getInstance(context, 2);
        getInstance(context, 0);
        getInstance(context, 3);
        getInstance(context, 1);
    }

    private BwListCache(Context context, int type) {
        store = BwListStore.getInstance();
        // Keeps the application context rather than the given one, since the instance lives on in
        // the static map.
        this.context = context.getApplicationContext();
        this.type = type;
    }

    private void load() {
        WtpRepository db = getDatabase();
        List<BlockedUrlEntry> entries = db.getBwListByType(type);
        // A null or empty result leaves the store's list untouched instead of clearing it.
        if (entries != null && entries.size() > 0) {
            store.replaceAll(type, entries);
        }
    }

    protected WtpRepository getDatabase() {
        return WtpProvider.getRepository(context);
    }

    public boolean addEntry(BlockedUrlEntry entry) {
        // Returns false for an empty URL. If compiling or storing throws, the error is printed and
        // false is returned as well.
        if (TextUtils.isEmpty(entry.getUrl()) || context == null) {
            return false;
        }
        boolean ret = false;
        try {
            store.add(type, entry.getUrl(), entry.getId());
            Logger.debug("WtpBWListCache", "BWItem added, id: " + entry.getId() + ", type: " + type + ", url: " + entry.getUrl());
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Always returns true, even when no entry has that id.
     */
    public boolean deleteItem(String id) {
        store.remove(type, id);
        Logger.debug("WtpBWListCache", "BWItem deleted, id: " + id + ", type: " + type);
        return true;
    }

    /**
     * name is not used. Only the URL is recompiled.
     */
    public boolean editItem(String id, String url, String name) {
        store.update(type, id, url);
        Logger.debug("WtpBWListCache", "BWItem edited, id: " + id + ", type: " + type + ", url: " + url);
        return true;
    }

    public boolean deleteAll() {
        store.clear(type);
        Logger.debug("WtpBWListCache", "BWItem All deleted, type: " + type);
        return true;
    }
}
