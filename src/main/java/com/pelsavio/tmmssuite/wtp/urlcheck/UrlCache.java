/*
 * Keeps an in-memory map from a URL key (optionally with port) to its lookup result, mirrored in
 * the WtpCache table. The constructor starts a thread that loads stored rows and drops those past
 * the age limit, so early lookups can miss until loading finishes. put keeps the database in step:
 * it deletes the old row for a replaced key, or the row of an evicted oldest key, and then saves
 * the new result. get copies a hit into the caller's object and marks it as a cache hit. The
 * public methods and the loader's inserts share the instance lock.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.wtp.database.WtpCacheEntry;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class UrlCache {

    /**
     * The LinkedHashMap uses insertion order, so the first key is the oldest inserted. get does
     * not reorder entries.
     */
    protected LinkedHashMap<String, UrlCheckResult> entries = null;
    /**
     * This capacity caps both the startup load and put, and it is also passed to the map as its
     * initial capacity.
     */
    protected int maxSize = 10000;

    public UrlCache() {
        entries = new LinkedHashMap<String, UrlCheckResult>(maxSize);
        loadFromDatabase ();
    }

    private void loadFromDatabase() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // With no app context the load is skipped and the cache starts empty.
                Context context = AppContextProvider.get(AppContextHolder.context);
                if (context == null ) {
                    return;
                }
                try {
                    List<WtpCacheEntry> list = WtpProvider.getRepository(context).getAllCacheEntries();
                    if ( list != null && list.size() > 0 ) {
                        for (WtpCacheEntry cacheEntry : list) {
                            // For example, a row created eight days ago is 691 200 000 ms old,
                            // which is over the limit, so it is deleted from the database and not
                            // loaded.
                            Long dateCreated = cacheEntry.getDateCreated();
                            // entries older than seven days are dropped
                            if(System.currentTimeMillis() - dateCreated> 604800000L)
                                WtpProvider.getRepository(context).deleteCacheByUrl(cacheEntry.getUrl());
                            else
                                UrlCache.this.putEntry(cacheEntry.getUrl(), cacheEntry);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    private void copyResult(UrlCheckResult target, UrlCheckResult source) {
        target.category = source.category;
        target.score = source.score;
        target.risk = source.risk;
        target.blockType = source.blockType;
        target.cacheHit = true;
    }

    /**
     * Rows beyond capacity during the load are dropped silently, and nothing is evicted, unlike in
     * put. cacheHit stays false here; copyResult sets it on reads.
     */
    private synchronized void putEntry(String url, WtpCacheEntry cacheEntry) {
        if (url == null || cacheEntry == null) {
            return;
        }

        if (entries.size() >= maxSize) {
            return;
        }

        UrlCheckResult result = new UrlCheckResult();
        result.blockType = cacheEntry.getType();
        result.category = cacheEntry.getCategory();
        result.risk = cacheEntry.getLevel();
        result.score = cacheEntry.getScore();
        entries.put(url, result);
    }

    private synchronized boolean evictOldest() {
        Context context = AppContextProvider.get(AppContextHolder.context);
        if (context == null ) {
            return false;
        }

        // find the oldest entry
        String oldKey = null;
        // The first key in iteration order is the oldest, because put removes and re-inserts keys,
        // moving them to the end.
        Iterator<String> it = entries.keySet().iterator ();
        if (it.hasNext()) {
            oldKey = it.next();
        }

        if (!TextUtils.isEmpty(oldKey) && entries.remove(oldKey) != null) {
            WtpProvider.getRepository(context).deleteCacheByUrl(oldKey);
            return true;
        }
        return false;
    }

    public synchronized boolean put(String url, int port, boolean includePort, UrlCheckResult result) {
        Context context = AppContextProvider.get(AppContextHolder.context);
        if (context == null ) {
            return false;
        }

        if (url == null || result == null) {
            return false;
        }

        // Port 80 is never appended, so "a.com" with port 80 shares a key with the portless URL,
        // while port 8080 gives "a.com:8080". get builds keys the same way.
        if (includePort && port != 80) {
            url = url + ":" + port;
        }

        // For an existing key the old row is deleted first, so the save below leaves the database
        // with this URL's new row.
        if (entries.containsKey(url)) {
            if (entries.remove(url) != null) {
                WtpProvider.getRepository(context).deleteCacheByUrl(url);
            } else {
                return false;
            }
        } else {
            // check if we need to evict the oldest entry
            if (entries.size() >= maxSize && !evictOldest()) {
                return false;
            }
        }

        WtpProvider.getRepository(context).saveUrlResult(url, result);
        // Any previous mapping was removed above, so put returns null and this is true on every
        // path that reaches it.
        return entries.put(url, result) == null;
    }

    public synchronized boolean get(String url, int port, boolean includePort, UrlCheckResult outResult) {
        if (url == null || outResult == null)
            return false;

        if (includePort && port != 80) {
            url = url + ":" + port;
        }

        UrlCheckResult cached = entries.get(url);
        if (cached != null) {
            // Only category, score, risk and blockType are copied, and cacheHit is set, so the
            // stored object itself is never handed out.
            copyResult(outResult, cached);
            return true;
        }

        return false;
    }
}
