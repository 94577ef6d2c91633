/*
 * Keeps, for each IP string, the list of lowercase host names recorded for it, with the most
 * recently added name last. The map holds at most maxSize IPs, and all access goes through methods
 * synchronized on the singleton.
 */
package com.pelsavio.trendvpn.dnscache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.TreeMap;

public final class DnsNameCache {
    private static int maxSize = 2000;
    public static final DnsNameCache INSTANCE = new DnsNameCache();
    private static TreeMap<String, ArrayList<String>> nameMap = new TreeMap<>();

    private DnsNameCache() {
    }

    public final synchronized ArrayList<String> getNames(final String ip) {
        return nameMap.get(ip);
    }

    public final synchronized void addName(final String ip, final String name) throws Exception {
        // TreeMap iterates in key order, so the entry evicted is the lexicographically smallest IP
        // string, not the oldest; eviction runs even when ip is already present.
        if (nameMap.size() >= maxSize) {
            // evict the first entry when the cache is full
            ArrayList<String> first = nameMap.get(nameMap.keySet().iterator().next());
            // getNames hands out this same list object, so a caller still holding it sees it
            // emptied.
            first.clear();
            nameMap.remove(nameMap.keySet().iterator().next());
        }

        ArrayList<String> names;
        if (nameMap.containsKey(ip)) {
            names = nameMap.get(ip);
        } else {
            names = new ArrayList<>();
            nameMap.put(ip, names);
        }

        // An IP is recorded even for a null or empty name, as an empty list; a repeated name moves
        // to the end, e.g. [a, b] plus "A" gives [b, a].
        if (name != null && !TextUtils.isEmpty(name)) {
            String lowercaseName = name.toLowerCase();
            int index = names.indexOf(lowercaseName);
            if (index >= 0) {
                if (index == names.size() - 1) {
                    // name is the same to the last one
                    return;
                }
                names.remove(lowercaseName);
            }
            names.add(lowercaseName);
        }
    }
}
