/*
 * Room's concrete class for WtpDataBase, which the builder in getInstance instantiates.
 * createOpenHelper wires a RoomOpenHelper whose delegate creates all four tables on a fresh file,
 * drops them for a destructive rebuild, and after a migration compares each live table with the
 * expected schema, throwing on the first mismatch. It also registers the tables for change
 * tracking, clears them in one transaction, and builds the DAO once on demand.
 */
package com.pelsavio.tmmssuite.wtp.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class WtpDataBase_Impl extends WtpDataBase {
  /**
   * volatile lets the unlocked read in getWtpDao see a fully constructed DAO written by another
   * thread.
   */
  private volatile WtpDao _wtpDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 11 here must equal the @Database version; the two trailing strings are the identity
    // hashes RoomOpenHelper compares with the row stored in room_master_table, and the first must
    // equal the value that createAllTables and WtpDataBase.createTables write.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(11) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Same DDL as WtpDataBase.createTables; the identity row goes in last, after every table
        // and index exists.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WtpHistory` (`_id` TEXT NOT NULL, `URL` TEXT, `PkgName` TEXT, `Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, `Purged` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE  INDEX `index_WtpHistory_PkgName` ON `WtpHistory` (`PkgName`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WtpBWList` (`_id` TEXT NOT NULL, `URL` TEXT, `Name` TEXT, `Type` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE  INDEX `index_WtpBWList_URL` ON `WtpBWList` (`URL`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WtpCache` (`_id` TEXT NOT NULL, `URL` TEXT, `Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, `Score` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TrustedWifi` (`_id` TEXT NOT NULL, `Bssid` TEXT, `Name` TEXT, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE  INDEX `index_TrustedWifi_Bssid` ON `TrustedWifi` (`Bssid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"aa355a3a925f2e7aed3ca24d5ed21d53\")");
      }

      // Runs on destructive fallback before createAllTables; room_master_table is left in place
      // because createAllTables overwrites its row with INSERT OR REPLACE.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `WtpHistory`");
        _db.execSQL("DROP TABLE IF EXISTS `WtpBWList`");
        _db.execSQL("DROP TABLE IF EXISTS `WtpCache`");
        _db.execSQL("DROP TABLE IF EXISTS `TrustedWifi`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to callbacks registered on the builder; getInstance registers none, so
        // the list may be null or empty.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker set up before user callbacks
        // run, so callbacks see a database that is ready for tracked queries.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Each table is checked the same way: an expected TableInfo built from columns, foreign keys
      // and indices is compared with TableInfo.read on the live file. E.g. a version-10 file whose
      // Purged ALTER failed and was only logged would read seven WtpHistory columns against the
      // eight expected here and throw before any DAO use.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsWtpHistory = new HashMap<String, TableInfo.Column>(8);
        // Column arguments are name, type affinity, NOT NULL flag and primary key position; 1
        // marks _id as the sole key column, and 0 means the column is not part of the key.
        _columnsWtpHistory.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsWtpHistory.put("URL", new TableInfo.Column("URL", "TEXT", false, 0));
        _columnsWtpHistory.put("PkgName", new TableInfo.Column("PkgName", "TEXT", false, 0));
        _columnsWtpHistory.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0));
        _columnsWtpHistory.put("Category", new TableInfo.Column("Category", "INTEGER", true, 0));
        _columnsWtpHistory.put("Level", new TableInfo.Column("Level", "INTEGER", true, 0));
        _columnsWtpHistory.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", true, 0));
        _columnsWtpHistory.put("Purged", new TableInfo.Column("Purged", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWtpHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWtpHistory = new HashSet<TableInfo.Index>(1);
        // Non-unique index on PkgName; its name and column must match the CREATE INDEX statements
        // exactly or the equality check fails.
        _indicesWtpHistory.add(new TableInfo.Index("index_WtpHistory_PkgName", false, Arrays.asList("PkgName")));
        final TableInfo _infoWtpHistory = new TableInfo("WtpHistory", _columnsWtpHistory, _foreignKeysWtpHistory, _indicesWtpHistory);
        final TableInfo _existingWtpHistory = TableInfo.read(_db, "WtpHistory");
        if (! _infoWtpHistory.equals(_existingWtpHistory)) {
          throw new IllegalStateException("Migration didn't properly handle WtpHistory(com.pelsavio.tmmssuite.wtp.database.WtpHistoryEntry).\n"
                  + " Expected:\n" + _infoWtpHistory + "\n"
                  + " Found:\n" + _existingWtpHistory);
        }
        final HashMap<String, TableInfo.Column> _columnsWtpBWList = new HashMap<String, TableInfo.Column>(4);
        _columnsWtpBWList.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsWtpBWList.put("URL", new TableInfo.Column("URL", "TEXT", false, 0));
        _columnsWtpBWList.put("Name", new TableInfo.Column("Name", "TEXT", false, 0));
        _columnsWtpBWList.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWtpBWList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWtpBWList = new HashSet<TableInfo.Index>(1);
        _indicesWtpBWList.add(new TableInfo.Index("index_WtpBWList_URL", false, Arrays.asList("URL")));
        final TableInfo _infoWtpBWList = new TableInfo("WtpBWList", _columnsWtpBWList, _foreignKeysWtpBWList, _indicesWtpBWList);
        final TableInfo _existingWtpBWList = TableInfo.read(_db, "WtpBWList");
        if (! _infoWtpBWList.equals(_existingWtpBWList)) {
          throw new IllegalStateException("Migration didn't properly handle WtpBWList(com.pelsavio.tmmssuite.wtp.database.WtpBWEntry).\n"
                  + " Expected:\n" + _infoWtpBWList + "\n"
                  + " Found:\n" + _existingWtpBWList);
        }
        final HashMap<String, TableInfo.Column> _columnsWtpCache = new HashMap<String, TableInfo.Column>(7);
        _columnsWtpCache.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsWtpCache.put("URL", new TableInfo.Column("URL", "TEXT", false, 0));
        _columnsWtpCache.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0));
        _columnsWtpCache.put("Category", new TableInfo.Column("Category", "INTEGER", true, 0));
        _columnsWtpCache.put("Level", new TableInfo.Column("Level", "INTEGER", true, 0));
        _columnsWtpCache.put("Score", new TableInfo.Column("Score", "INTEGER", true, 0));
        _columnsWtpCache.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWtpCache = new HashSet<TableInfo.ForeignKey>(0);
        // WtpCache has no index, so an index added only to the live table would make this
        // comparison fail.
        final HashSet<TableInfo.Index> _indicesWtpCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWtpCache = new TableInfo("WtpCache", _columnsWtpCache, _foreignKeysWtpCache, _indicesWtpCache);
        final TableInfo _existingWtpCache = TableInfo.read(_db, "WtpCache");
        if (! _infoWtpCache.equals(_existingWtpCache)) {
          throw new IllegalStateException("Migration didn't properly handle WtpCache(com.pelsavio.tmmssuite.wtp.database.WtpCacheEntry).\n"
                  + " Expected:\n" + _infoWtpCache + "\n"
                  + " Found:\n" + _existingWtpCache);
        }
        final HashMap<String, TableInfo.Column> _columnsTrustedWifi = new HashMap<String, TableInfo.Column>(4);
        _columnsTrustedWifi.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsTrustedWifi.put("Bssid", new TableInfo.Column("Bssid", "TEXT", false, 0));
        _columnsTrustedWifi.put("Name", new TableInfo.Column("Name", "TEXT", false, 0));
        _columnsTrustedWifi.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrustedWifi = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrustedWifi = new HashSet<TableInfo.Index>(1);
        _indicesTrustedWifi.add(new TableInfo.Index("index_TrustedWifi_Bssid", false, Arrays.asList("Bssid")));
        final TableInfo _infoTrustedWifi = new TableInfo("TrustedWifi", _columnsTrustedWifi, _foreignKeysTrustedWifi, _indicesTrustedWifi);
        final TableInfo _existingTrustedWifi = TableInfo.read(_db, "TrustedWifi");
        if (! _infoTrustedWifi.equals(_existingTrustedWifi)) {
          throw new IllegalStateException("Migration didn't properly handle TrustedWifi(com.pelsavio.tmmssuite.wtp.database.TrustedWifiEntry).\n"
                  + " Expected:\n" + _infoTrustedWifi + "\n"
                  + " Found:\n" + _existingTrustedWifi);
        }
      }
    }, "aa355a3a925f2e7aed3ca24d5ed21d53", "5fe65749b7b536278275e51e6b80ccac");
    // The helper opens the file named by the configuration ("wtp.db" from the builder) through the
    // configured factory, with the RoomOpenHelper above as its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to these four tables notify observers registered with the tracker.
    return new InvalidationTracker(this, "WtpHistory","WtpBWList","WtpCache","TrustedWifi");
  }

  @Override
  public void clearAllTables() {
    // Rejects a call on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so a failure rolls them all back when
      // endTransaction runs without setTransactionSuccessful.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `WtpHistory`");
      _db.execSQL("DELETE FROM `WtpBWList`");
      _db.execSQL("DELETE FROM `WtpCache`");
      _db.execSQL("DELETE FROM `TrustedWifi`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint moves the deletions out of the write-ahead log so that VACUUM can then
      // shrink the file; VACUUM fails inside a transaction, hence the inTransaction check for
      // callers already holding one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public WtpDao getWtpDao() {
    // Fast path with no lock once the DAO exists.
    if (_wtpDao != null) {
      return _wtpDao;
    } else {
      synchronized(this) {
        // Checked again under the lock because another thread may have created the DAO between the
        // first check and acquiring the lock.
        if(_wtpDao == null) {
          _wtpDao = new WtpDaoImpl(this);
        }
        return _wtpDao;
      }
    }
  }
}
