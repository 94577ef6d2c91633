package com.pelsavio.tmmssuite.util;

import android.content.Context;

import com.pelsavio.billingsecurity.database.history.HistoryEntity;
import com.pelsavio.billingsecurity.launcher.DaoProvider;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scandata.scandb.history.ScanHistoryEntry;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.consumer.util.usagedata.wrs.WrsUsage;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database.WifiEntry;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.WifiRecordStoreFactory;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.database.WtpHistoryEntry;

import java.util.List;

/**
 * Reads one of the app's record stores from a time on, for the protection report. The time is
 * always milliseconds; stores that keep seconds convert it themselves.
 */
public abstract class RecordQuery<T> {

    public abstract List<T> queryFrom(long sinceMillis);

    /** Blocked pages (WTP history). */
    public static RecordQuery<WtpHistoryEntry> wtpHistory(final Context context) {
        return new RecordQuery<WtpHistoryEntry>() {
            @Override
            public List<WtpHistoryEntry> queryFrom(long sinceMillis) {
                return WtpProvider.getRepository(context.getApplicationContext()).getHistorySince(sinceMillis);
            }
        };
    }

    /** Pay Guard checks. */
    public static RecordQuery<HistoryEntity> billingHistory(final Context context) {
        return new RecordQuery<HistoryEntity>() {
            @Override
            public List<HistoryEntity> queryFrom(long sinceMillis) {
                return DaoProvider.historyDao(context).getHistorySince(sinceMillis);
            }
        };
    }

    /** Threats the scans found. */
    public static RecordQuery<ScanHistoryEntry> scanHistory(final Context context) {
        return new RecordQuery<ScanHistoryEntry>() {
            @Override
            public List<ScanHistoryEntry> queryFrom(long sinceMillis) {
                return ScanViewModelFactory.createScanHistoryScanner(context).queryFrom(sinceMillis);
            }
        };
    }

    /** Wi-Fi checks. */
    public static RecordQuery<WifiEntry> wifiHistory(final Context context) {
        return new RecordQuery<WifiEntry>() {
            @Override
            public List<WifiEntry> queryFrom(long sinceMillis) {
                return WifiRecordStoreFactory.createWifiRecordStore(context).getRecentHistory(sinceMillis);
            }
        };
    }

    /** Pages checked per app (Web Reputation usage). */
    public static RecordQuery<WrsUsage> wrsUsage(final Context context) {
        return new RecordQuery<WrsUsage>() {
            @Override
            public List<WrsUsage> queryFrom(long sinceMillis) {
                return UsageRepositoryFactory.createWrsStore(context).getUsagesSince(sinceMillis);
            }
        };
    }
}
