/*
 * Concrete Room implementation of PayGuardDataBase that supplies the SQLite open helper, schema
 * creation and checks, change tracking and the DAO objects. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates both tables plus Room's master table holding an identity
 * hash, and after a migration compares each table's real shape against the expected columns,
 * throwing on any mismatch. createInvalidationTracker registers both tables for change
 * notification, clearAllTables empties them in one transaction, and each DAO getter lazily creates
 * a single DAO per database object.
 */
package com.pelsavio.billingsecurity.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.pelsavio.billingsecurity.database.approved.ApprovedAppDao;
import com.pelsavio.billingsecurity.database.approved.ApprovedAppDaoImpl;
import com.pelsavio.billingsecurity.database.history.HistoryDao;
import com.pelsavio.billingsecurity.database.history.HistoryDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class PayGuardDataBase_Impl extends PayGuardDataBase {
  /**
   * Created on first call to historyDao(); volatile so the unlocked first read in that method sees
   * a fully built instance published by another thread.
   */
  private volatile HistoryDao historyDao;

  private volatile ApprovedAppDao trustDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper compares the stored identity hash with the first hash string passed at the
    // end of this call, which must equal the value createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These column definitions must stay identical to the ones in validateMigration and to the
        // tables MIGRATION_1_2 builds, or validation throws after an upgrade.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PayGuardHistory` (`_id` TEXT NOT NULL, `PackageName` TEXT, `AppName` TEXT, `WifiStatus` INTEGER NOT NULL, `DeviceStatus` INTEGER NOT NULL, `AppStatus` INTEGER NOT NULL, `OverlayType` INTEGER NOT NULL, `CheckDate` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PayGuardApprovedApp` (`_id` TEXT NOT NULL, `AppName` TEXT, `PackageName` TEXT, `ApprovedDate` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single master row, so re-running this after tables are dropped
        // overwrites the hash instead of failing on the primary key.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3466892fe06cc76dd09d427eb87c0a80\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when tables are recreated rather than migrated; room_master_table is left in place
        // because createAllTables replaces its row afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `PayGuardHistory`");
        _db.execSQL("DROP TABLE IF EXISTS `PayGuardApprovedApp`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks registered on the builder and may be null when none were
        // added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is recorded and invalidation tracking set up before the registered
        // callbacks run, so those callbacks can already query through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape of the history table; each Column takes name, type, not-null flag and
        // primary-key position, where 1 marks _id as the sole key and 0 means not part of the key.
        final HashMap<String, TableInfo.Column> _columnsPayGuardHistory = new HashMap<String, TableInfo.Column>(8);
        _columnsPayGuardHistory.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsPayGuardHistory.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0));
        _columnsPayGuardHistory.put("AppName", new TableInfo.Column("AppName", "TEXT", false, 0));
        _columnsPayGuardHistory.put("WifiStatus", new TableInfo.Column("WifiStatus", "INTEGER", true, 0));
        _columnsPayGuardHistory.put("DeviceStatus", new TableInfo.Column("DeviceStatus", "INTEGER", true, 0));
        _columnsPayGuardHistory.put("AppStatus", new TableInfo.Column("AppStatus", "INTEGER", true, 0));
        _columnsPayGuardHistory.put("OverlayType", new TableInfo.Column("OverlayType", "INTEGER", true, 0));
        _columnsPayGuardHistory.put("CheckDate", new TableInfo.Column("CheckDate", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPayGuardHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPayGuardHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPayGuardHistory = new TableInfo("PayGuardHistory", _columnsPayGuardHistory, _foreignKeysPayGuardHistory, _indicesPayGuardHistory);
        final TableInfo _existingPayGuardHistory = TableInfo.read(_db, "PayGuardHistory");
        // Any difference in a column's type, nullability or key position fails here, e.g. a
        // migration that left WifiStatus nullable would throw and stop the database from opening.
        if (! _infoPayGuardHistory.equals(_existingPayGuardHistory)) {
          throw new IllegalStateException("Migration didn't properly handle PayGuardHistory(com.pelsavio.billingsecurity.database.history.PayGuardHistoryEntry).\n"
                  + " Expected:\n" + _infoPayGuardHistory + "\n"
                  + " Found:\n" + _existingPayGuardHistory);
        }
        // The same check for the approved-app table, with its four expected columns.
        final HashMap<String, TableInfo.Column> _columnsPayGuardApprovedApp = new HashMap<String, TableInfo.Column>(4);
        _columnsPayGuardApprovedApp.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsPayGuardApprovedApp.put("AppName", new TableInfo.Column("AppName", "TEXT", false, 0));
        _columnsPayGuardApprovedApp.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0));
        _columnsPayGuardApprovedApp.put("ApprovedDate", new TableInfo.Column("ApprovedDate", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPayGuardApprovedApp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPayGuardApprovedApp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPayGuardApprovedApp = new TableInfo("PayGuardApprovedApp", _columnsPayGuardApprovedApp, _foreignKeysPayGuardApprovedApp, _indicesPayGuardApprovedApp);
        final TableInfo _existingPayGuardApprovedApp = TableInfo.read(_db, "PayGuardApprovedApp");
        if (! _infoPayGuardApprovedApp.equals(_existingPayGuardApprovedApp)) {
          throw new IllegalStateException("Migration didn't properly handle PayGuardApprovedApp(com.pelsavio.billingsecurity.database.trust.PayGuardTrustEntry).\n"
                  + " Expected:\n" + _infoPayGuardApprovedApp + "\n"
                  + " Found:\n" + _existingPayGuardApprovedApp);
        }
      }
    }, "3466892fe06cc76dd09d427eb87c0a80", "152e1ea2d513b787c0b30bf09f4e1834");
    // The database file name and the callback above go into the configuration, and the factory
    // taken from the builder creates the actual helper from it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only writes to these two tables notify observers of this database.
    return new InvalidationTracker(this, "PayGuardHistory","PayGuardApprovedApp");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes and VACUUM below block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PayGuardHistory`");
      _db.execSQL("DELETE FROM `PayGuardApprovedApp`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even if a delete fails; the checkpoint moves write-ahead log pages into the main
      // file, and VACUUM, which SQLite refuses inside an open transaction, then shrinks the file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public HistoryDao historyDao() {
    // Double-checked locking: the unlocked read returns quickly once set, and the second check
    // under synchronized(this) makes racing threads create only one HistoryDaoImpl.
    if (historyDao != null) {
      return historyDao;
    } else {
      synchronized(this) {
        if(historyDao == null) {
          historyDao = new HistoryDaoImpl(this);
        }
        return historyDao;
      }
    }
  }

  @Override
  public ApprovedAppDao trustDao() {
    // Same double-checked pattern, creating a single ApprovedAppDaoImpl for this database object.
    if (trustDao != null) {
      return trustDao;
    } else {
      synchronized(this) {
        if(trustDao == null) {
          trustDao = new ApprovedAppDaoImpl(this);
        }
        return trustDao;
      }
    }
  }
}
