/*
 * Wires the shared UsageDataBase and AppExecutors into per-feature stores and repositories. Each
 * create*Store method fetches the database instance, takes the matching DAO, and passes it to that
 * feature repository's getInstance. Each get*Repository method builds a fresh UsageRepository and
 * selects its store with the code that UsageRepository.createDao maps back to these create*Store
 * methods.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata;

import android.content.Context;

import com.pelsavio.tmmssuite.consumer.AppExecutors;
import com.pelsavio.tmmssuite.consumer.util.usagedata.scan.ScanUsageRepository;
import com.pelsavio.tmmssuite.consumer.util.usagedata.social.SocialUsageRepository;
import com.pelsavio.tmmssuite.consumer.util.usagedata.wrs.WrsUsageRepository;

/**
 * Make access point to all application features statistics for different features
 */
public class UsageRepositoryFactory {
    /**
     * Returns a new repository each time, so a setUsageType on it reaches no other caller.
     */
    public static UsageRepository getRepository(Context context) {
        AppExecutors executors = AppExecutors.getInstance();
        // Stores the application context, so the repository keeps that rather than the caller's
        // context.
        return new UsageRepository(context.getApplicationContext(), executors);
    }

    public static ScanUsageRepository createScanStore(Context app) {
        UsageDataBase db = UsageDataBase.getInstance(app.getApplicationContext());
        AppExecutors executors = AppExecutors.getInstance();
        return ScanUsageRepository.getInstance(app.getApplicationContext(), db.scanUsageDao(), executors);
    }

    public static UsageRepository getScanRepository(Context context) {
        UsageRepository repository = getRepository(context);
        // Codes 1, 2 and 3 must match the ones in UsageRepository.createDao.
        repository.setUsageType(1);
        return repository;
    }

    public static SocialUsageRepository createSocialStore(Context app) {
        UsageDataBase db = UsageDataBase.getInstance(app.getApplicationContext());
        AppExecutors executors = AppExecutors.getInstance();
        return SocialUsageRepository.getInstance(app.getApplicationContext(), db.socialUsageDao(), executors);
    }

    public static UsageRepository getSocialRepository(Context context) {
        UsageRepository repository = getRepository(context);
        // Code 3 selects the social store, just as 2 selects wrs in getWrsRepository.
        repository.setUsageType(3);
        return repository;
    }

    public static WrsUsageRepository createWrsStore(Context app) {
        UsageDataBase db = UsageDataBase.getInstance(app.getApplicationContext());
        AppExecutors executors = AppExecutors.getInstance();
        return WrsUsageRepository.getInstance(app.getApplicationContext(), db.wrsUsageDao(), executors);
    }

    public static UsageRepository getWrsRepository(Context context) {
        UsageRepository repository = getRepository(context);
        repository.setUsageType(2);
        return repository;
    }
}
