/*
 * Static accessors for log collection settings kept in a private SharedPreferences file named
 * "log_collector". init must run before any getter, because every getter reads through the proxy
 * that init creates. The context and proxy live in static fields shared by the whole process. Each
 * getter reads one fixed key and passes a fixed second value.
 */
package com.pelsavio.tmmssuite.supporttool.transport;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.consumer.store.PreferenceProxy;

public class LogCollectorConfig {
    
    private static Context appContext;
    
    private static SharedPreferences prefs;
    
    private static PreferenceProxy settings;
    
    /**
     * Calling init again replaces the stored context, preferences and proxy.
     */
    public static void init(Context context) {
        appContext = context;
        prefs = appContext.getSharedPreferences("log_collector",
                Context.MODE_PRIVATE);
        settings = new PreferenceProxy("log_collector", prefs);
    }
    
    public static int getCollectTimeout() {
        return settings.getInt("collect_timeout", 3);
    }
    
    public static int getCollectLimit() {
        // 1024 * 1024 is 1048576, the same value as the dump_size_limit default 0x100000.
        return settings.getInt("collect_limit", 1024 * 1024);
    }
    
    public static String getLogLevel() {
        return settings.getString("log_level", "*:V");
    }
    
    public static int getTempAmount() {
        return settings.getInt("temp_amount", 5);
    }
    
    public static String getLogFilter() {
        return settings.getString("log_filter", "TMMS");
    }

	public static int getUploadRetryTime() {
		return settings.getInt("uploadRetryTime", 3);
	}
	
	public static boolean isLogFilterEnabled() {
		return settings.getBoolean("enable_log_filter", false);
	}
	
	public static boolean isShowDebugEnabled() {
		return settings.getBoolean("show_debug_enable", true);
	}

	public static int getCtisRetry() {
		return settings.getInt("ctis_retry", 3);
	}

	public static int getCollectSizeLimit() {
		// 0x80000 is 524288, that is 512 * 1024, half of the 1048576 used by collect_limit and
		// dump_size_limit.
		return settings.getInt("collect_size_limit", 0x80000);
	}

	public static int getDumpSizeLimit() {
		return settings.getInt("dump_size_limit", 0x100000);
	}

	public static int getDumpTimeout() {
		return settings.getInt("dump_timeout", 5);
	}

	public static int getCollectInterval() {
		return settings.getInt("collect_interval", 5);
	}

	public static String getMetaTag() {
		return settings.getString("meta_tag", "TMMS");
	}
}
