/*
 * Implements the Room database for wifi_history. It lazily creates the single DAO, empties the
 * table on request, registers the table with the invalidation tracker, and builds the SQLite open
 * helper. The helper's delegate creates the schema on first open and drops the table in
 * dropAllTables. On migration it compares the live table with the expected six columns and aborts
 * the open if they differ. The two hash strings passed with the delegate identify the expected
 * schema, so Room can spot a changed schema when it opens an existing file.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class WifiDataBase_Impl extends WifiDataBase {
  /**
   * Volatile, so the unlocked null check in getWifiHistoryDao sees a fully built DAO that another
   * thread published.
   */
  private volatile WifiHistoryDao _wifiHistoryDao;

  @Override
  public WifiHistoryDao getWifiHistoryDao() {
    // Fast path without locking; the second check inside the synchronized block stops two racing
    // threads from each creating a DAO.
    if (_wifiHistoryDao != null) {
      return _wifiHistoryDao;
    } else {
      synchronized(this) {
        if(_wifiHistoryDao == null) {
          _wifiHistoryDao = new WifiHistoryDaoImpl(this);
        }
        return _wifiHistoryDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Fails when called on the main thread, because WifiDataBase's builder does not allow
    // main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `wifi_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether or not the delete succeeded; the full WAL
      // checkpoint moves logged pages into the main file before VACUUM.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer caller's
      // transaction is still open; this method's own transaction has already ended here.
      if(!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // wifi_history is the only table whose changes are tracked for observers.
    return new InvalidationTracker(this, "wifi_history");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // _id is the TEXT primary key and WifiSSID is the only nullable column, matching
        // WifiEntry, where ssid is the only non-primitive field without @NonNull.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `wifi_history` (`_id` TEXT NOT NULL, `WifiSSID` TEXT, `WifiSuspicious` INTEGER NOT NULL, `WifiPassword` INTEGER NOT NULL, `WifiIssues` INTEGER NOT NULL, `CheckDate` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema hash; on later opens RoomOpenHelper compares it to detect a schema
        // that changed without a version bump.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c1ee4ef4ddf36f013b668f09cff985d1\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `wifi_history`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored before the tracker and callbacks run, because they rely on
        // it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsWifiHistory = new HashMap<String, TableInfo.Column>(6);
        // The third argument is the NOT NULL flag and the last is the primary-key position: 1 for
        // _id, 0 for every column outside the key.
        _columnsWifiHistory.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsWifiHistory.put("WifiSSID", new TableInfo.Column("WifiSSID", "TEXT", false, 0));
        _columnsWifiHistory.put("WifiSuspicious", new TableInfo.Column("WifiSuspicious", "INTEGER", true, 0));
        _columnsWifiHistory.put("WifiPassword", new TableInfo.Column("WifiPassword", "INTEGER", true, 0));
        _columnsWifiHistory.put("WifiIssues", new TableInfo.Column("WifiIssues", "INTEGER", true, 0));
        _columnsWifiHistory.put("CheckDate", new TableInfo.Column("CheckDate", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWifiHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWifiHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWifiHistory = new TableInfo("wifi_history", _columnsWifiHistory, _foreignKeysWifiHistory, _indicesWifiHistory);
        final TableInfo _existingWifiHistory = TableInfo.read(_db, "wifi_history");
        // Any difference in column names, types, nullability, key order, foreign keys or indices
        // makes the two unequal and aborts the open, with both descriptions in the message.
        if (! _infoWifiHistory.equals(_existingWifiHistory)) {
          throw new IllegalStateException("Migration didn't properly handle wifi_history(com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database.WifiEntry).\n"
                  + " Expected:\n" + _infoWifiHistory + "\n"
                  + " Found:\n" + _existingWifiHistory);
        }
      }
    }, "c1ee4ef4ddf36f013b668f09cff985d1", "6b7e09c533811373c96c85f761721ba1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory taken from the configuration decides the concrete helper; the file name comes
    // from the "wifi.db" builder in WifiDataBase.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
