package com.pelsavio.mpa;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.UUID;

/**
 * Cached upload files that hold a platinum report, kept as key -> absolute path in "mpa_records".
 */
public class RecordIndex {
    private static RecordIndex instance;
    private final SharedPreferences prefs;

    private RecordIndex(Context context) {
        prefs = context.getSharedPreferences("mpa_records", Context.MODE_PRIVATE);
    }

    public static synchronized RecordIndex getInstance(Context context) {
        if (instance == null) {
            instance = new RecordIndex(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public synchronized String add(String path) {
        String key = UUID.randomUUID().toString();
        prefs.edit().putString(key, path).commit();
        return key;
    }

    /** The key of the first entry holding this path, or null. */
    public synchronized String findKeyByValue(String path) {
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (path.equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }

    public synchronized void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
