/*
 * Keeps up to two secondary email addresses as SharedPreferences keys, each with a long value
 * holding the time it was added in ms. Writes and multi-step reads lock on the shared SR_NAME
 * string, so add, rename and remove see consistent counts and duplicates. getSortedKeys orders
 * addresses oldest first. getAddressList instead puts the logged-in account first and drops
 * placeholder entries.
 */
package com.pelsavio.tmmssuite.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.service.NetworkJobManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecondaryEmailStore {

    /**
     * Static, so each constructor call rebinds the one instance shared by all stores, and they all
     * point to the same preference file.
     */
    private static SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private static final String SR_NAME = "secondary_email_preference";
    private Context context;

    public static boolean isPlaceholderAddress(String address) {
        if (address.equals("fake1") || address.equals("fake2"))
            return true;
        return false;
    }

    public SecondaryEmailStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(SR_NAME, Context.MODE_PRIVATE);
    }

    public int size() {
        // SR_NAME is a string literal and therefore interned, so every instance locks on the same
        // object.
        synchronized (SR_NAME) {
            Map<String, ?> entries = prefs.getAll();
            Set<String> keys = entries.keySet();
            return keys.size();
        }
    }

    public long getCurrentTime() {
        Date date = new Date();
        return date.getTime();
    }

    /**
     * Returns -2 when newEntry already exists, leaving both untouched; 0 for a null or absent
     * oldEntry; 1 when the old timestamp moves to newEntry. Example: renaming a to b in {a:100}
     * gives {b:100} and returns 1.
     */
    public int renameEntry(String oldEntry, String newEntry) {
        synchronized (SR_NAME) {
            if (oldEntry != null) {
                long value = prefs.getLong(oldEntry, -1);
                long anothervalue = prefs.getLong(newEntry, -1);
                if (anothervalue != -1) {
                    return -2;
                }
                // Removal happens before the absence check, so an absent oldEntry still goes
                // through a remove and then returns 0.
                removeEntry(oldEntry);
                if (-1 == value) {
                    return 0;
                }

                editor = prefs.edit();
                editor.putLong(newEntry, value);
                editor.commit();
                return 1;

            }
            return 0;
        }
    }

    public void removeEntry(String entry) {
        synchronized (SR_NAME) {
            editor = prefs.edit();
            editor.remove(entry);
            editor.commit();
        }
    }

    /**
     * Returns -1 once two entries exist, -2 for a duplicate, 0 for null and 1 after storing the
     * current time. size() re-enters the same lock, which Java allows.
     */
    public int addEntry(String entry) {
        synchronized (SR_NAME) {
            if (entry != null) {
                int size = size();
                if ((size >= 2) || (size < 0)) {
                    return -1;
                }

                long hasValue = prefs.getLong(entry, -1);
                if (hasValue != -1) {
                    return -2; // duplicate
                }

                editor = prefs.edit();
                long value = getCurrentTime();
                editor.putLong(entry, value);
                editor.commit();
                return 1;
            }
            return 0;
        }
    }

    public String[] getSortedKeys() {
        synchronized (SR_NAME) {
            List<String> sortedKeys = new ArrayList<String>();

            Map entries = prefs.getAll();
            List<Map.Entry<String, Long>> list = new ArrayList<Map.Entry<String, Long>>(entries.entrySet());

            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareByTimestamp((Map.Entry<String, Long>) obj1, (Map.Entry<String, Long>) obj2);
                }

            /*
             * Compares two entries by timestamp. The oldest entry is the first one in the list.
             */
                private int compareByTimestamp(Map.Entry<String, Long> stamp1, Map.Entry<String, Long> stamp2) {
                    // A positive delta means stamp1 is smaller, so older entries sort first:
                    // {a:200, b:100} gives [b, a].
                    long delta = stamp2.getValue() - stamp1.getValue();
                    if (delta > 0)
                        return -1; // timestamp1 is older
                    if (delta < 0)
                        return 1;
                    return 0;
                }
            });

            for (int i = 0; i < list.size(); i++) {
                sortedKeys.add(list.get(i).getKey());
            }

            String[] result = new String[sortedKeys.size()];
            return sortedKeys.toArray(result);

        }
    }

    public boolean hasEntry(String entry) {
        if (prefs.contains(entry))
            return true;
        return false;
    }

    /**
     * The primary account comes first when logged in, then the stored keys in the map's own
     * iteration order, not by timestamp. Placeholder keys are skipped.
     */
    public String[] getAddressList() {
        synchronized (SR_NAME) {
            List<String> sortedKeys = new ArrayList<String>();
            Map<String, ?> entries = prefs.getAll();

            NetworkJobManager njm = NetworkJobManager.getInstance(context);
            if (njm.isLogin()) {
                sortedKeys.add(njm.getAccount());// TMMS is Primary
            }
            Set<String> keys = entries.keySet();
            for (String key : keys) {
                if (!isPlaceholderAddress(key)) {
                    sortedKeys.add(key);
                }
            }

            String[] result = new String[sortedKeys.size()];
            return sortedKeys.toArray(result);
        }
    }
}
