/*
 * Defines a Room database over two tables, history entries and approved apps, at schema version 2,
 * and hands out one shared instance per process. getDatabase builds that instance lazily under a
 * static lock, so callers on any thread receive the same object, while the two DAO accessors are
 * supplied by the concrete subclass. Upgrading from version 1 runs MIGRATION_1_2, which rebuilds
 * both tables so their integer columns become NOT NULL; a version step with no registered
 * migration falls back to dropping and recreating the tables, losing their rows.
 */
package com.pelsavio.billingsecurity.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

import com.pelsavio.billingsecurity.database.approved.ApprovedApp;
import com.pelsavio.billingsecurity.database.approved.ApprovedAppDao;
import com.pelsavio.billingsecurity.database.history.HistoryDao;
import com.pelsavio.billingsecurity.database.history.HistoryEntity;
import com.pelsavio.tmmssuite.core.sys.Logger;

@Database(
        entities = {HistoryEntity.class, ApprovedApp.class},
        version = 2,
        exportSchema = false)
public abstract class PayGuardDataBase extends RoomDatabase{

    // Dedicated private monitor for creating the singleton, so no outside code can hold or contend
    // for this lock.
    private static final Object lock = new Object();
    // Written only once, inside the lock, and returned to every later caller.
    private static PayGuardDataBase instance;

    public abstract HistoryDao historyDao();
    public abstract ApprovedAppDao trustDao();

    public static PayGuardDataBase getDatabase (Context context) {
        synchronized (lock) {
            if (instance == null) {
                // The application context is used so the long-lived singleton does not keep a
                // shorter-lived context such as an Activity alive.
                instance = Room.databaseBuilder(context.getApplicationContext(),
                        PayGuardDataBase.class, "payguard.db")
                        .fallbackToDestructiveMigration()
                        .addMigrations(MIGRATION_1_2)
                        .build();
            }
            return instance;
        }
    }

    // SQLite's ALTER TABLE cannot add NOT NULL to an existing column, so each table is rebuilt by
    // copying rows into a new table; IFNULL turns old nulls into 0, e.g. a version-1 row with a
    // null CheckDate arrives with CheckDate 0 and satisfies the new constraint.
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Logger.info("PayGuardDataBase", "PayGuard db upgrade...");

            // Create tmp table
            database.execSQL("CREATE TABLE IF NOT EXISTS `PayGuardHistory_new` (`_id` TEXT NOT NULL, `PackageName` TEXT, `AppName` TEXT, `WifiStatus` INTEGER NOT NULL, `DeviceStatus` INTEGER NOT NULL, `AppStatus` INTEGER NOT NULL, `OverlayType` INTEGER NOT NULL, `CheckDate` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
            database.execSQL("CREATE TABLE PayGuardApprovedApp_new (_id TEXT NOT NULL, AppName TEXT, PackageName TEXT, ApprovedDate INTEGER NOT NULL, PRIMARY KEY(_id))");

            // Copy the data
            database.execSQL("INSERT INTO PayGuardHistory_new (_id,PackageName,AppName,WifiStatus,DeviceStatus,AppStatus,OverlayType,CheckDate)"
                    +"SELECT _id,PackageName,AppName,IFNULL(WifiStatus,0),IFNULL(DeviceStatus,0),IFNULL(AppStatus,0),IFNULL(OverlayType,0),IFNULL(CheckDate,0) FROM PayGuardHistory");
            database.execSQL("INSERT INTO PayGuardApprovedApp_new (_id,AppName,PackageName,ApprovedDate)"
                    +"SELECT _id,AppName,PackageName,IFNULL(ApprovedDate,0) FROM PayGuardApprovedApp");

            // Remove the old table
            database.execSQL("DROP TABLE IF EXISTS PayGuardHistory");
            // Renaming only after the drop keeps the final table names equal to the ones Room
            // validates after this migration.
            database.execSQL("ALTER TABLE PayGuardHistory_new RENAME TO PayGuardHistory");
            database.execSQL("DROP TABLE IF EXISTS PayGuardApprovedApp");
            database.execSQL("ALTER TABLE PayGuardApprovedApp_new RENAME TO PayGuardApprovedApp");
        }
    };
}
