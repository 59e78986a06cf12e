/*
 * Concrete database class that supplies AppDatabase with its SQLite open helper, table creation,
 * post-migration schema check, change tracking and DAO objects. createOpenHelper wraps a version 2
 * RoomOpenHelper delegate. A new file gets createAllTables, a migrated file is checked by
 * validateMigration, and every open stores the connection and starts the invalidation tracker. The
 * identity hash passed to the helper is the same one written into room_master_table, so a stored
 * schema can be matched to this code. Each DAO getter builds its implementation on first use and
 * then reuses it.
 */
package com.dalrira.powermaster.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.dalrira.powermaster.data.db.dao.DownloadDataDao;
import com.dalrira.powermaster.data.db.dao.DownloadDataDaoImpl;
import com.dalrira.powermaster.data.db.dao.OperationDataDao;
import com.dalrira.powermaster.data.db.dao.OperationDataDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  private volatile OperationDataDao _operationDataDao;

  private volatile DownloadDataDao _downloadDataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column list and nullability here must stay in line with validateMigration and
        // MIGRATION_1_2, because a migrated file is compared against the same shape.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `operation_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `operate_id` INTEGER NOT NULL, `apkName` TEXT, `title` TEXT, `btnText` TEXT, `description` TEXT, `iconUrl` TEXT, `imgUrl` TEXT, `apkUrl` TEXT, `deepLinkUrl` TEXT, `skinId` TEXT, `type` INTEGER NOT NULL, `packageName` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `apkUrl` TEXT, `apkName` TEXT, `packageName` TEXT, `localPath` TEXT, `taskId` INTEGER NOT NULL, `status` INTEGER NOT NULL)");
        // room_master_table keeps a single row with id 42 holding the schema hash. INSERT OR
        // REPLACE keeps it at one row when the tables are recreated.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"69b97381238e4de1c9fb7eab607259f8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the two data tables; room_master_table stays and is overwritten by
        // createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `operation_data`");
        _db.execSQL("DROP TABLE IF EXISTS `download_data`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds callbacks registered on the builder. buildDatabase adds none, so the
        // list may be null or empty, hence the null check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before the tracker and callbacks run, since both may query
        // through it.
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
        // Each Column records name, type affinity, NOT NULL flag and primary key position: 1 for
        // id, 0 for the others. Example: if the migration skipped packageName, TableInfo.read
        // would return 12 columns instead of 13, equals would fail, and opening throws with both
        // shapes in the message.
        final HashMap<String, TableInfo.Column> _columnsOperationData = new HashMap<String, TableInfo.Column>(13);
        _columnsOperationData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsOperationData.put("operate_id", new TableInfo.Column("operate_id", "INTEGER", true, 0));
        _columnsOperationData.put("apkName", new TableInfo.Column("apkName", "TEXT", false, 0));
        _columnsOperationData.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsOperationData.put("btnText", new TableInfo.Column("btnText", "TEXT", false, 0));
        _columnsOperationData.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsOperationData.put("iconUrl", new TableInfo.Column("iconUrl", "TEXT", false, 0));
        _columnsOperationData.put("imgUrl", new TableInfo.Column("imgUrl", "TEXT", false, 0));
        _columnsOperationData.put("apkUrl", new TableInfo.Column("apkUrl", "TEXT", false, 0));
        _columnsOperationData.put("deepLinkUrl", new TableInfo.Column("deepLinkUrl", "TEXT", false, 0));
        _columnsOperationData.put("skinId", new TableInfo.Column("skinId", "TEXT", false, 0));
        _columnsOperationData.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsOperationData.put("packageName", new TableInfo.Column("packageName", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOperationData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOperationData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOperationData = new TableInfo("operation_data", _columnsOperationData, _foreignKeysOperationData, _indicesOperationData);
        final TableInfo _existingOperationData = TableInfo.read(_db, "operation_data");
        if (! _infoOperationData.equals(_existingOperationData)) {
          throw new IllegalStateException("Migration didn't properly handle operation_data(com.dalrira.powermaster.data.db.entity.OperationData).\n"
                  + " Expected:\n" + _infoOperationData + "\n"
                  + " Found:\n" + _existingOperationData);
        }
        // Same check for download_data. taskId and status must be NOT NULL here, which is why the
        // migration declares them that way.
        final HashMap<String, TableInfo.Column> _columnsDownloadData = new HashMap<String, TableInfo.Column>(7);
        _columnsDownloadData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsDownloadData.put("apkUrl", new TableInfo.Column("apkUrl", "TEXT", false, 0));
        _columnsDownloadData.put("apkName", new TableInfo.Column("apkName", "TEXT", false, 0));
        _columnsDownloadData.put("packageName", new TableInfo.Column("packageName", "TEXT", false, 0));
        _columnsDownloadData.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0));
        _columnsDownloadData.put("taskId", new TableInfo.Column("taskId", "INTEGER", true, 0));
        _columnsDownloadData.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadData = new TableInfo("download_data", _columnsDownloadData, _foreignKeysDownloadData, _indicesDownloadData);
        final TableInfo _existingDownloadData = TableInfo.read(_db, "download_data");
        if (! _infoDownloadData.equals(_existingDownloadData)) {
          throw new IllegalStateException("Migration didn't properly handle download_data(com.dalrira.powermaster.data.db.entity.DownloadData).\n"
                  + " Expected:\n" + _infoDownloadData + "\n"
                  + " Found:\n" + _existingDownloadData);
        }
      }
    }, "69b97381238e4de1c9fb7eab607259f8");
    // The helper gets the configured file name and the callback above. The factory from the
    // configuration decides which SQLite implementation backs it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
      .name(configuration.name)
      .callback(_openCallback)
      .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both table names are registered so that writes to either table can notify observers of it.
    return new InvalidationTracker(this, "operation_data","download_data");
  }

  @Override
  public OperationDataDao operationDataDao() {
    // Lazy double-checked creation. The volatile field gives a lock-free fast path, and locking on
    // this database makes sure only one DAO object is built.
    if (_operationDataDao != null) {
      return _operationDataDao;
    } else {
      synchronized(this) {
        if(_operationDataDao == null) {
          _operationDataDao = new OperationDataDaoImpl(this);
        }
        return _operationDataDao;
      }
    }
  }

  @Override
  public DownloadDataDao downloadDataDao() {
    // Same pattern as operationDataDao, with its own field.
    if (_downloadDataDao != null) {
      return _downloadDataDao;
    } else {
      synchronized(this) {
        if(_downloadDataDao == null) {
          _downloadDataDao = new DownloadDataDaoImpl(this);
        }
        return _downloadDataDao;
      }
    }
  }
}
