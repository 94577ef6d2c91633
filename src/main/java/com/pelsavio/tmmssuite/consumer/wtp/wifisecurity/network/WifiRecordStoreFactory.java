/*
 * Builds the Wi-Fi history repository from the database singleton's history DAO and the shared
 * executors. Both the database and the repository receive the application context taken from the
 * argument, never the argument itself.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network;

import android.content.Context;

import com.pelsavio.tmmssuite.consumer.AppExecutors;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database.WifiDataBase;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database.WifiRepository;

public class WifiRecordStoreFactory {
    public static WifiRepository createWifiRecordStore(Context applicationContext) {
        WifiDataBase database = WifiDataBase.getInstance(applicationContext.getApplicationContext());
        AppExecutors executors = AppExecutors.getInstance();
        return WifiRepository.getInstance(applicationContext.getApplicationContext(), database.getWifiHistoryDao(), executors);
    }
}
