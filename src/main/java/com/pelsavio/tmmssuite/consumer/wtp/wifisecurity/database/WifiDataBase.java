/*
 * Declares the Room database that holds WifiEntry rows in wifi_history. It builds one shared
 * instance on first use and hands callers the WifiHistoryDao.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

@Database(entities = {WifiEntry.class}, version = 1, exportSchema = false)
public abstract class WifiDataBase extends RoomDatabase {

    private static WifiDataBase instance;
    private static final Object lock = new Object();

    public abstract WifiHistoryDao getWifiHistoryDao();

    // Every call takes the lock, so first calls from two threads at once still build only one
    // database instance.
    public static WifiDataBase getInstance(Context context) {
        synchronized(lock) {
            if (instance == null) {
                // Create database here
                instance = Room.databaseBuilder(context.getApplicationContext(),
                        WifiDataBase.class,
                        "wifi.db").build();
            }
            return instance;
        }
    }
}
