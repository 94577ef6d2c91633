/*
 * Holds the compiled URL patterns for each list type in memory, as the process-wide singleton that
 * BwListCache writes and UrlMatcher reads. Each pattern's packageName field carries the id of the
 * entry it came from, and remove and update use it to find that pattern. Every method locks the
 * store, so edits to one type's list are serialized with edits to all the others.
 */
package com.pelsavio.tmmssuite.wtp.urlfilter;

import android.util.SparseArray;

import com.pelsavio.tmmssuite.wtp.database.BlockedUrlEntry;

import java.util.ArrayList;
import java.util.List;

public class BwListStore {
    private SparseArray<List<UrlPatternCompiler.UrlPattern>> lists = new SparseArray<>();
    private static BwListStore instance;

    private BwListStore() {
        List<UrlPatternCompiler.UrlPattern> wrsApproved = new ArrayList();
        List<UrlPatternCompiler.UrlPattern> pcApproved = new ArrayList<>();
        List<UrlPatternCompiler.UrlPattern> wrsBlocked = new ArrayList<>();
        List<UrlPatternCompiler.UrlPattern> pcBlocked = new ArrayList<>();
        // Types as in BlockedUrlEntry: 0 WRS approved, 1 PC approved, 2 WRS blocked, 3 PC blocked.
        // Only these four have a list, so any other type gets null from lists.get.
        lists.put(2, wrsBlocked);
        lists.put(0, wrsApproved);
        lists.put(3, pcBlocked);
        lists.put(1, pcApproved);
    }

    public synchronized static BwListStore getInstance() {
        if (instance == null) {
            instance = new BwListStore();
        }
        return instance;
    }

    /**
     * Compiles the URL and tags the result with the entry id, so later lookups by id can find it.
     */
    private UrlPatternCompiler.UrlPattern createItem(String url, String id) {
        UrlPatternCompiler.UrlPattern item = UrlPatternCompiler.compile(url);
        item.packageName = id;
        return item;
    }

    public synchronized void clear(int type) {
        lists.get(type).clear();
    }

    public synchronized void remove(int type, String id) {
        List<UrlPatternCompiler.UrlPattern> list = lists.get(type);
        int idx = 0;
        // Removes only the first pattern with this id. Leaving the loop right after the removal
        // keeps the iterator from running on the changed list. An unknown id leaves the list
        // unchanged.
        for (UrlPatternCompiler.UrlPattern e : list) {
            if (e.packageName.equals(id)) {
                list.remove(idx);
                break;
            }
            idx++;
        }
    }

    public synchronized void add(int type, String url, String id) {
        lists.get(type).add(createItem(url, id));
    }

    public synchronized void replaceAll(int type, List<BlockedUrlEntry> entries) {
        List<UrlPatternCompiler.UrlPattern> list = lists.get(type);
        // Clears first, so the list ends up holding exactly the given entries, in their order.
        list.clear();
        for (BlockedUrlEntry e : entries) {
            list.add(createItem(e.getUrl(), e.getId()));
        }
    }

    /**
     * Returns the stored list itself, not a copy, so later edits through the store show up in it.
     */
    public synchronized List<UrlPatternCompiler.UrlPattern> getList(int type) {
        return lists.get(type);
    }

    public synchronized void update(int type, String id, String url) {
        try {
            List<UrlPatternCompiler.UrlPattern> list = lists.get(type);
            int idx = 0;
            for (UrlPatternCompiler.UrlPattern e : list) {
                if (e.packageName.equals(id)) {
                    // Replaces in place, so the pattern keeps its position in the list. Errors
                    // while compiling or updating are printed and dropped.
                    list.set(idx, createItem(url, id));
                    break;
                }
                idx++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
