/*
 * Declares the Room database over four entity tables at schema version 11 and hands out one
 * instance, built lazily under a lock from the application context. A version-2 database is
 * brought to 11 by creating the new tables and copying rows from the old TM* tables, a version-10
 * database gains two WtpHistory columns and an index, and a start version with no migration path
 * is wiped and recreated. Migration statements go through execSqlSafely, so one failing copy or
 * drop does not stop the rest.
 */
package com.pelsavio.tmmssuite.wtp.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.support.annotation.NonNull;

import com.pelsavio.tmmssuite.core.sys.Logger;

@Database(entities = {WtpHistoryEntry.class, BlockedUrlEntry.class, WtpCacheEntry.class, TrustedWifiEntry.class}, version = 11, exportSchema = false)
public abstract class WtpDataBase extends RoomDatabase {
	
	private static Context appContext;
	
	private static WtpDataBase instance;
	
	// Guards lazy creation so two threads calling getInstance for the first time at once still
	// build only one database.
	private static final Object lock = new Object();
	
	public abstract WtpDao getWtpDao();
	
	public static WtpDataBase getInstance(Context context) {
		synchronized (lock) {
			if(instance == null) {
				appContext = context.getApplicationContext();
				instance = Room.databaseBuilder(context.getApplicationContext(), WtpDataBase.class, "wtp.db")
										.fallbackToDestructiveMigration()		//drop database and create all tables again if no migration path is found
										.addMigrations(migration2To11)
										.addMigrations(migration10To11)
										.build();
			}
			return instance;
		}
	}
	
	private static final Migration migration2To11 = new Migration(2, 11) {
		@Override
		public void migrate(@NonNull SupportSQLiteDatabase database) {
			Logger.info("WtpDataBase", "upgrade wtp database from 2 to 11...");

			//upgrade table structure manually
			//create tables
			createTables(database);
			
			//inherit data
			execSqlSafely(database, "INSERT INTO WtpHistory (_id, URL, PkgName, Type, Category, Level, DateCreated, Purged) SELECT _id, URL, '', Type, Category, Level, DateCreated, 0 FROM TMwtpLog");
			// Four old list tables merge into one table keyed by text, so each source gets its own
			// id prefix and Type code; e.g. TMpcWhiteList row 5 becomes _id 'PC_W_5' with Type 1
			// and cannot collide with TMwrsWhiteList row 5, which becomes 'SS_W_5' with Type 0.
			execSqlSafely(database, "INSERT INTO WtpBWList (_id, URL, Name, Type) SELECT 'SS_W_'||_id, url, name, 0 FROM TMwrsWhiteList");
			execSqlSafely(database, "INSERT INTO WtpBWList (_id, URL, Name, Type) SELECT 'PC_W_'||_id, url, name, 1 FROM TMpcWhiteList");
			execSqlSafely(database, "INSERT INTO WtpBWList (_id, URL, Name, Type) SELECT 'SS_B_'||_id, url, name, 2 FROM TMwrsBlackList");
			execSqlSafely(database, "INSERT INTO WtpBWList (_id, URL, Name, Type) SELECT 'PC_B_'||_id, url, name, 3 FROM TMpcBlackList");
			
			execSqlSafely(database, "INSERT INTO TrustedWifi (_id, Bssid, Name, DateCreated) SELECT _id, WifiBSSID, WifiName, created FROM TMWifiTrustedList");
			
			//drop old tables
			execSqlSafely(database, "DROP TABLE IF EXISTS TMwtpLog");
			// These drops come after every copy because each INSERT above reads from these tables;
			// TMCacheUrl is dropped without its rows being copied.
			execSqlSafely(database, "DROP TABLE IF EXISTS TMWifiTrustedList");
			execSqlSafely(database, "DROP TABLE IF EXISTS TMwrsBlackList");
			execSqlSafely(database, "DROP TABLE IF EXISTS TMwrsWhiteList");
			execSqlSafely(database, "DROP TABLE IF EXISTS TMpcBlackList");
			execSqlSafely(database, "DROP TABLE IF EXISTS TMpcWhiteList");
			execSqlSafely(database, "DROP TABLE IF EXISTS TMCacheUrl");
		}
	};
	
	private static final Migration migration10To11 = new Migration(10, 11) {

		@Override
		public void migrate(@NonNull SupportSQLiteDatabase database) {
			Logger.info("WtpDataBase", "upgrade wtp database from 10 to 11 ...");

			execSqlSafely(database, "ALTER TABLE WtpHistory ADD PkgName TEXT DEFAULT ''");
			// SQLite only allows adding a NOT NULL column when a default is given, so existing
			// rows get Purged 0.
			execSqlSafely(database, "ALTER TABLE WtpHistory ADD Purged INTEGER NOT NULL DEFAULT 0");
			// The index name must match the one validateMigration expects for WtpHistory.
			execSqlSafely(database, "CREATE INDEX `index_WtpHistory_PkgName` ON `WtpHistory` (`PkgName`)");
		}
	};
	
	// Lays down the version-11 schema by hand and writes the room_master_table identity row so
	// Room's identity check on open accepts the result; these calls use execSQL directly, so any
	// SQL error propagates to the caller instead of being logged.
	public static void createTables(SupportSQLiteDatabase database) {
		database.execSQL("CREATE TABLE IF NOT EXISTS `WtpHistory` (`_id` TEXT NOT NULL, `URL` TEXT, `PkgName` TEXT, " +
				"`Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, `Purged` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
		database.execSQL("CREATE  INDEX `index_WtpHistory_PkgName` ON `WtpHistory` (`PkgName`)");
		
		database.execSQL("CREATE TABLE IF NOT EXISTS `WtpBWList` (`_id` TEXT NOT NULL, `URL` TEXT, `Name` TEXT, " +
				"`Type` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
		database.execSQL("CREATE  INDEX `index_WtpBWList_URL` ON `WtpBWList` (`URL`)");
		
		database.execSQL("CREATE TABLE IF NOT EXISTS `WtpCache` (`_id` TEXT NOT NULL, `URL` TEXT, " +
				"`Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, " +
				"`Score` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
		
		database.execSQL("CREATE TABLE IF NOT EXISTS `TrustedWifi` (`_id` TEXT NOT NULL, `Bssid` TEXT, " +
				"`Name` TEXT, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
		database.execSQL("CREATE  INDEX `index_TrustedWifi_Bssid` ON `TrustedWifi` (`Bssid`)");
		
		database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY," +
				"identity_hash TEXT)");
		database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"aa355a3a925f2e7aed3ca24d5ed21d53\")");
	}
	
	// Logs the failing SQL and stack trace and returns normally, so the migration goes on and
	// Room's later schema validation is what catches a missing column or table.
	private static void execSqlSafely(SupportSQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			Logger.error("WtpDataBase", "Failed to exec: " + sql);
			e.printStackTrace();
		}
	}
}
