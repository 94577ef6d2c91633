/*
 * Concrete UsageDataBase that Room uses at runtime. It lazily creates one DAO object per table,
 * clears all tables, and supplies the open helper that creates, validates and opens the SQLite
 * file. createOpenHelper wraps a RoomOpenHelper whose delegate does three jobs: it creates the
 * version 3 schema on a new file, checks each table's columns and indices after a migration, and
 * on open records the database and starts invalidation tracking. The tracker's table list, the
 * CREATE statements and the validation maps all describe the same three tables, and they must
 * agree with one another and with MIGRATION_2_3.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.pelsavio.tmmssuite.consumer.util.usagedata.scan.ScanUsageDao;
import com.pelsavio.tmmssuite.consumer.util.usagedata.scan.ScanUsageDaoImpl;
import com.pelsavio.tmmssuite.consumer.util.usagedata.social.SocialUsageDao;
import com.pelsavio.tmmssuite.consumer.util.usagedata.social.SocialUsageDaoImpl;
import com.pelsavio.tmmssuite.consumer.util.usagedata.wrs.WrsUsageDao;
import com.pelsavio.tmmssuite.consumer.util.usagedata.wrs.WrsUsageDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class UsageDataBase_Impl extends UsageDataBase {
  /**
   * Volatile so that the unsynchronized first null check in the getter sees a fully constructed
   * DAO published by another thread.
   */
  private volatile ScanUsageDao _scanUsageDao;

  private volatile WrsUsageDao _wrsUsageDao;

  private volatile SocialUsageDao _socialUsageDao;

  @Override
  public ScanUsageDao scanUsageDao() {
    // Double-checked creation: once the field is set, the fast path returns without locking. The
    // second check inside synchronized(this) keeps two racing threads from each building a DAO.
    if (_scanUsageDao != null) {
      return _scanUsageDao;
    } else {
      synchronized(this) {
        if(_scanUsageDao == null) {
          _scanUsageDao = new ScanUsageDaoImpl(this);
        }
        return _scanUsageDao;
      }
    }
  }

  @Override
  public WrsUsageDao wrsUsageDao() {
    // Same double-checked pattern as scanUsageDao, locking on this database object.
    if (_wrsUsageDao != null) {
      return _wrsUsageDao;
    } else {
      synchronized(this) {
        if(_wrsUsageDao == null) {
          _wrsUsageDao = new WrsUsageDaoImpl(this);
        }
        return _wrsUsageDao;
      }
    }
  }

  @Override
  public SocialUsageDao socialUsageDao() {
    // Same double-checked pattern, creating SocialUsageDaoImpl at most once.
    if (_socialUsageDao != null) {
      return _socialUsageDao;
    } else {
      synchronized(this) {
        if(_socialUsageDao == null) {
          _socialUsageDao = new SocialUsageDaoImpl(this);
        }
        return _socialUsageDao;
      }
    }
  }

  /**
   * Empties all three tables in one transaction, then checkpoints the write-ahead log and runs
   * VACUUM to reclaim file space.
   */
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since the deletes and VACUUM are blocking disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three DELETEs commit together or not at all: if one throws, setTransactionSuccessful
      // is skipped and endTransaction rolls them all back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `scan_usage`");
      _db.execSQL("DELETE FROM `wrs_usage`");
      _db.execSQL("DELETE FROM `social_usage`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so it also runs after a failed delete. The FULL checkpoint moves WAL
      // contents into the main file before VACUUM, and the returned cursor is closed at once
      // because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so this step is skipped while a caller's outer
      // transaction is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only changes to these named tables notify observers; a table left out here would never
    // trigger invalidation.
    return new InvalidationTracker(this, "scan_usage","wrs_usage","social_usage");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(3) carries the schema version. The identity hash that createAllTables writes into
    // room_master_table is the same string as the first of the two hashes passed at the end of
    // this constructor call.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Builds the version 3 schema when the file is new, or after the three tables have been
        // dropped for recreation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scan_usage` (`_id` TEXT NOT NULL, `ScanCount` INTEGER NOT NULL, `Concerns` INTEGER NOT NULL, `HighRiskConcerns` INTEGER NOT NULL, `Fixed` INTEGER NOT NULL, `ScanTime` INTEGER NOT NULL, `Type` TEXT, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `wrs_usage` (`_id` TEXT NOT NULL, `CheckCount` INTEGER NOT NULL, `BlockCount` INTEGER NOT NULL, `CheckTime` INTEGER NOT NULL, `PackageName` TEXT, PRIMARY KEY(`_id`))");
        // This index matches the one MIGRATION_2_3 creates and the one validateMigration expects
        // in _indicesWrsUsage.
        _db.execSQL("CREATE  INDEX `index_wrs_usage_PackageName` ON `wrs_usage` (`PackageName`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `social_usage` (`_id` TEXT NOT NULL, `ScanCount` INTEGER NOT NULL, `Concerns` INTEGER NOT NULL, `Fixed` INTEGER NOT NULL, `ScanTime` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity hash under a fixed id; INSERT OR REPLACE leaves a single row
        // no matter how often this runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"def9aaf6e3447c1016d2b4d4cae04ae7\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `scan_usage`");
        _db.execSQL("DROP TABLE IF EXISTS `wrs_usage`");
        _db.execSQL("DROP TABLE IF EXISTS `social_usage`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open database for RoomDatabase to use and sets up invalidation tracking on it
        // before any registered callback sees it.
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
        final HashMap<String, TableInfo.Column> _columnsScanUsage = new HashMap<String, TableInfo.Column>(7);
        // Column arguments are name, SQL type, NOT NULL flag and primary-key position: _id is key
        // column 1 and every other column is 0.
        _columnsScanUsage.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsScanUsage.put("ScanCount", new TableInfo.Column("ScanCount", "INTEGER", true, 0));
        _columnsScanUsage.put("Concerns", new TableInfo.Column("Concerns", "INTEGER", true, 0));
        _columnsScanUsage.put("HighRiskConcerns", new TableInfo.Column("HighRiskConcerns", "INTEGER", true, 0));
        _columnsScanUsage.put("Fixed", new TableInfo.Column("Fixed", "INTEGER", true, 0));
        _columnsScanUsage.put("ScanTime", new TableInfo.Column("ScanTime", "INTEGER", true, 0));
        // Type is the only nullable scan_usage column, matching its CREATE statement, which has no
        // NOT NULL.
        _columnsScanUsage.put("Type", new TableInfo.Column("Type", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScanUsage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScanUsage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScanUsage = new TableInfo("scan_usage", _columnsScanUsage, _foreignKeysScanUsage, _indicesScanUsage);
        final TableInfo _existingScanUsage = TableInfo.read(_db, "scan_usage");
        if (! _infoScanUsage.equals(_existingScanUsage)) {
          throw new IllegalStateException("Migration didn't properly handle scan_usage(com.pelsavio.tmmssuite.consumer.util.usagedata.securityscan.ScanUsageEntry).\n"
                  + " Expected:\n" + _infoScanUsage + "\n"
                  + " Found:\n" + _existingScanUsage);
        }
        final HashMap<String, TableInfo.Column> _columnsWrsUsage = new HashMap<String, TableInfo.Column>(5);
        _columnsWrsUsage.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsWrsUsage.put("CheckCount", new TableInfo.Column("CheckCount", "INTEGER", true, 0));
        _columnsWrsUsage.put("BlockCount", new TableInfo.Column("BlockCount", "INTEGER", true, 0));
        _columnsWrsUsage.put("CheckTime", new TableInfo.Column("CheckTime", "INTEGER", true, 0));
        _columnsWrsUsage.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWrsUsage = new HashSet<TableInfo.ForeignKey>(0);
        // wrs_usage is the only table with an index (non-unique, on PackageName), so a migration
        // that skips it fails this check.
        final HashSet<TableInfo.Index> _indicesWrsUsage = new HashSet<TableInfo.Index>(1);
        _indicesWrsUsage.add(new TableInfo.Index("index_wrs_usage_PackageName", false, Arrays.asList("PackageName")));
        final TableInfo _infoWrsUsage = new TableInfo("wrs_usage", _columnsWrsUsage, _foreignKeysWrsUsage, _indicesWrsUsage);
        final TableInfo _existingWrsUsage = TableInfo.read(_db, "wrs_usage");
        if (! _infoWrsUsage.equals(_existingWrsUsage)) {
          throw new IllegalStateException("Migration didn't properly handle wrs_usage(com.pelsavio.tmmssuite.consumer.util.usagedata.contentshield.WrsUsageEntry).\n"
                  + " Expected:\n" + _infoWrsUsage + "\n"
                  + " Found:\n" + _existingWrsUsage);
        }
        final HashMap<String, TableInfo.Column> _columnsSocialUsage = new HashMap<String, TableInfo.Column>(5);
        _columnsSocialUsage.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsSocialUsage.put("ScanCount", new TableInfo.Column("ScanCount", "INTEGER", true, 0));
        _columnsSocialUsage.put("Concerns", new TableInfo.Column("Concerns", "INTEGER", true, 0));
        _columnsSocialUsage.put("Fixed", new TableInfo.Column("Fixed", "INTEGER", true, 0));
        _columnsSocialUsage.put("ScanTime", new TableInfo.Column("ScanTime", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSocialUsage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSocialUsage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSocialUsage = new TableInfo("social_usage", _columnsSocialUsage, _foreignKeysSocialUsage, _indicesSocialUsage);
        final TableInfo _existingSocialUsage = TableInfo.read(_db, "social_usage");
        if (! _infoSocialUsage.equals(_existingSocialUsage)) {
          throw new IllegalStateException("Migration didn't properly handle social_usage(com.pelsavio.tmmssuite.consumer.util.usagedata.SocialNetworkPrivacy.SocialUsageEntry).\n"
                  + " Expected:\n" + _infoSocialUsage + "\n"
                  + " Found:\n" + _existingSocialUsage);
        }
      }
    }, "def9aaf6e3447c1016d2b4d4cae04ae7", "7ae26ab1faa5fc8d429585d50eaed823");
    // Builds the open-helper configuration from the builder's context, the file name and the
    // RoomOpenHelper callback, then lets the configured factory create the helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
