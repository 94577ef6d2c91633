/*
 * Builds the history and approved-app repositories over the shared PayGuardDataBase. Each call
 * passes the application context taken from the caller's context, plus the one AppExecutors
 * instance held below.
 */
package com.pelsavio.billingsecurity.launcher;

import android.content.Context;

import com.pelsavio.billingsecurity.database.PayGuardDataBase;
import com.pelsavio.billingsecurity.database.approved.ApprovedAppRepository;
import com.pelsavio.billingsecurity.database.history.HistoryRepository;
import com.pelsavio.tmmssuite.consumer.AppExecutors;

public class DaoProvider {

    /**
     * Fetched once when the class loads and handed to every repository built here.
     */
    private static final AppExecutors executors = AppExecutors.getInstance();

    public static HistoryRepository historyDao(Context context) {
        PayGuardDataBase db = PayGuardDataBase.getDatabase(context.getApplicationContext());
        return HistoryRepository.getInstance(context.getApplicationContext(), db.historyDao(), executors);
    }

    public static ApprovedAppRepository approvedAppDao(Context context){
        PayGuardDataBase db = PayGuardDataBase.getDatabase(context.getApplicationContext());
        return ApprovedAppRepository.getInstance(context.getApplicationContext(),db.trustDao(),executors);
    }
}
