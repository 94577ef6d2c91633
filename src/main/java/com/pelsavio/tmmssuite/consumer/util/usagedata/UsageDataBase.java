/*
 * Defines the Room database that holds the scan_usage, wrs_usage and social_usage tables at schema
 * version 3, and hands out one instance of it for the whole process. getInstance builds the
 * database lazily under a lock and registers MIGRATION_2_3, so a version 2 file is rebuilt into
 * the three new tables and keeps its old counts. For other version gaps, the destructive fallback
 * recreates the tables instead. Callers reach each table only through the three abstract DAO
 * getters, which UsageDataBase_Impl implements.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

import com.pelsavio.tmmssuite.consumer.util.usagedata.scan.ScanUsage;
import com.pelsavio.tmmssuite.consumer.util.usagedata.scan.ScanUsageDao;
import com.pelsavio.tmmssuite.consumer.util.usagedata.social.SocialUsage;
import com.pelsavio.tmmssuite.consumer.util.usagedata.social.SocialUsageDao;
import com.pelsavio.tmmssuite.consumer.util.usagedata.wrs.WrsUsage;
import com.pelsavio.tmmssuite.consumer.util.usagedata.wrs.WrsUsageDao;
import com.pelsavio.tmmssuite.core.sys.Logger;

/**
 * Data base for usage statistics
 */
@Database(entities = {ScanUsage.class, WrsUsage.class, SocialUsage.class},
        version = 3, exportSchema = false)
public abstract class UsageDataBase extends RoomDatabase {
    // Created on the first getInstance call and never replaced afterwards; it is read and written
    // only while lock is held.
    private static UsageDataBase instance;
    private static final Object lock = new Object();

    // The context passed on later calls is ignored once instance exists, and the database is built
    // with the application context rather than the caller's context.
    public static UsageDataBase getInstance(Context context) {
        synchronized (lock) {
            if (null == instance) {
                // For a version 2 file, the registered 2-to-3 migration takes precedence over the
                // destructive fallback, so only upgrades with no migration path drop the stored
                // counts.
                instance = Room.databaseBuilder(context.getApplicationContext(),
                        UsageDataBase.class, "usage_counter.db")
                        .fallbackToDestructiveMigration()
                        .addMigrations(MIGRATION_2_3)
                        .build();
            }
            return instance;
        }
    }

    public abstract ScanUsageDao scanUsageDao();

    public abstract WrsUsageDao wrsUsageDao();

    public abstract SocialUsageDao socialUsageDao();

    // Drops obsolete tables, creates the three version 3 tables with the columns and index Room
    // later validates, copies rows from virus_scan, facebook_scan and wrs_block, then drops those
    // sources. If the resulting schema differs from what validateMigration expects, opening the
    // database throws, so these statements must change together with the entities.
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Logger.log("UsageDataBase", "2 usage data db upgrade...");
            // IF EXISTS lets these drops succeed even when a version 2 file lacks one of these
            // tables.
            database.execSQL("DROP TABLE IF EXISTS block_call");
            database.execSQL("DROP TABLE IF EXISTS block_text");
            database.execSQL("DROP TABLE IF EXISTS checked_call");
            database.execSQL("DROP TABLE IF EXISTS checked_text");
            database.execSQL("DROP TABLE IF EXISTS scan_count");
            database.execSQL("DROP TABLE IF EXISTS privacy_scan");
            database.execSQL("DROP TABLE IF EXISTS im_security");

            database.execSQL("CREATE TABLE scan_usage (_id TEXT NOT NULL, "
                    + "ScanCount INTEGER NOT NULL, "
                    + "Concerns INTEGER NOT NULL,"
                    + "HighRiskConcerns INTEGER NOT NULL, "
                    + "Fixed INTEGER NOT NULL, "
                    + "ScanTime INTEGER NOT NULL,"
                    + "Type TEXT, PRIMARY KEY(_id))");

            database.execSQL("CREATE TABLE social_usage (_id TEXT NOT NULL, "
                    + "ScanCount INTEGER NOT NULL, "
                    + "Concerns INTEGER NOT NULL,"
                    + "Fixed INTEGER NOT NULL, "
                    + "ScanTime INTEGER NOT NULL, "
                    + "PRIMARY KEY(_id))");

            database.execSQL("CREATE TABLE wrs_usage (_id TEXT NOT NULL, "
                    + "CheckCount INTEGER NOT NULL, "
                    + "BlockCount INTEGER NOT NULL, "
                    + "CheckTime INTEGER NOT NULL,"
                    + "PackageName TEXT, PRIMARY KEY(_id))");
            database.execSQL("CREATE  INDEX `index_wrs_usage_PackageName` ON `wrs_usage` "
                    + "(`PackageName`)");

            // IFNULL turns null legacy values into 0 because the new columns are NOT NULL.
            // HighRiskConcerns has no source column, so every copied row gets 0, and Type is left
            // null. The three source tables are read without IF EXISTS, so they must exist in the
            // version 2 file.
            database.execSQL("INSERT INTO scan_usage (_id,ScanCount,Concerns,HighRiskConcerns,Fixed,"
                    + "ScanTime)"
                    + "SELECT _id,IFNULL(ScanCount,0),IFNULL(Concerns,0),0,IFNULL(Fixed,0),"
                    + "IFNULL(ScanTime,0) FROM virus_scan"
            );

            database.execSQL("INSERT INTO social_usage (_id,ScanCount,Concerns,Fixed,ScanTime)"
                    + "SELECT _id,IFNULL(ScanCount,0),IFNULL(Concerns,0),IFNULL(Fixed,0),"
                    + "IFNULL(ScanTime,0) FROM facebook_scan"
            );

            // The old BlockTime value becomes CheckTime, and every migrated row gets an empty
            // PackageName.
            database.execSQL("INSERT INTO wrs_usage (_id,CheckCount,BlockCount,CheckTime,PackageName)"
                    + "SELECT _id,IFNULL(CheckCount,0),IFNULL(BlockCount,0),IFNULL(BlockTime,0),"
                    + "''FROM wrs_block"
            );
            // The sources are dropped only after all three copies have read them.
            database.execSQL("DROP TABLE IF EXISTS virus_scan");
            database.execSQL("DROP TABLE IF EXISTS facebook_scan");
            database.execSQL("DROP TABLE IF EXISTS wrs_block");

        }
    };

}
