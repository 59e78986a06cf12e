/*
 * Runs the DownloadDataDao operations on the download_data table through Room's adapter classes
 * and raw cursors. The constructor builds one prepared-statement holder per write operation.
 * Insert, delete and update each run their holder inside a transaction that commits only if the
 * statement finishes without throwing. deleteAll borrows a shared statement and returns it around
 * its own transaction. The two reads bind their argument into a pooled RoomSQLiteQuery, map each
 * cursor row column by column into a new OperationData, and release cursor and query in a finally
 * block.
 */
package com.dalrira.powermaster.data.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.dalrira.powermaster.data.db.entity.OperationData;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class DownloadDataDaoImpl implements DownloadDataDao {
    // Database every statement runs against; the adapters below are tied to it, and every
    // transaction in this class begins and ends on it.
    private final RoomDatabase __db;

    // Builds and binds the INSERT OR REPLACE statement that insert() runs.
    private final EntityInsertionAdapter __insertionAdapterOfOperationData;

    // Deletes by primary key only: the other fields of the passed entity are never read.
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfOperationData;

    // Rewrites every column of the row whose id equals the entity's id.
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfOperationData;

    // Holder for the parameterless DELETE of the whole table; its statement is borrowed with
    // acquire() and must be handed back with release() so it can be reused.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public DownloadDataDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfOperationData = new EntityInsertionAdapter<OperationData>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so an entity that was never given an id
                // is not stored under id 0; a non-zero id is written as given, and OR REPLACE then
                // overwrites any row it conflicts with.
                return "INSERT OR REPLACE INTO `download_data`(`id`,`apkUrl`,`apkName`,`packageName`,`localPath`,`taskId`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OperationData value) {
                // Positions 1 to 7 follow the column order of the INSERT; nullable strings go
                // through bindNull when null, because bindString is handed only non-null values.
                stmt.bindLong(1, value.getId());
                if (value.getApkUrl() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getApkUrl());
                }
                if (value.getApkName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getApkName());
                }
                if (value.getPackageName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPackageName());
                }
                if (value.getLocalPath() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getLocalPath());
                }
                // taskId and status are bound as plain integers, so they are never stored as NULL.
                stmt.bindLong(6, value.getTaskId());
                stmt.bindLong(7, value.getStatus());
            }
        };
        this.__deletionAdapterOfOperationData = new EntityDeletionOrUpdateAdapter<OperationData>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `download_data` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OperationData value) {
                // Only the id is bound; an id that matches no row deletes nothing and raises no
                // error.
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfOperationData = new EntityDeletionOrUpdateAdapter<OperationData>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT: if the new values break a constraint, the statement fails and the
                // surrounding transaction is rolled back.
                return "UPDATE OR ABORT `download_data` SET `id` = ?,`apkUrl` = ?,`apkName` = ?,`packageName` = ?,`localPath` = ?,`taskId` = ?,`status` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OperationData value) {
                stmt.bindLong(1, value.getId());
                if (value.getApkUrl() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getApkUrl());
                }
                if (value.getApkName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getApkName());
                }
                if (value.getPackageName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPackageName());
                }
                if (value.getLocalPath() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getLocalPath());
                }
                stmt.bindLong(6, value.getTaskId());
                stmt.bindLong(7, value.getStatus());
                // The eighth parameter fills WHERE id = ?; position 1 sets id to this same value,
                // so the id of the row never changes.
                stmt.bindLong(8, value.getId());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String query = "DELETE FROM download_data";
                return query;
            }
        };
    }

    @Override
    public long insert(OperationData operationData) {
        // endTransaction sits in finally: it commits only if setTransactionSuccessful was reached,
        // so an exception from the insert rolls back and still propagates to the caller.
        __db.beginTransaction();
        try {
            // Yields the row id the database gives the inserted row.
            long _result = __insertionAdapterOfOperationData.insertAndReturnId(operationData);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteDownloadData(OperationData data) {
        __db.beginTransaction();
        try {
            // handle() runs the DELETE for the entity's id; a row that is already gone is a no-op.
            __deletionAdapterOfOperationData.handle(data);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateDownloadData(OperationData data) {
        __db.beginTransaction();
        try {
            // An entity whose id matches no row changes nothing.
            __updateAdapterOfOperationData.handle(data);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is taken before the transaction and released after it ends, so it returns
        // to the holder even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public OperationData getDownloadData(String apkUrl) {
        final String _sql = "SELECT * FROM download_data WHERE apkUrl LIKE '%' || ? || '%'";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null argument is bound as NULL; in SQLite '%' || NULL || '%' is NULL, LIKE against
        // NULL matches nothing, and the method returns null. An empty string gives '%%', which
        // matches any non-null apkUrl.
        if (apkUrl == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, apkUrl);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up once by name before reading rows;
            // getColumnIndexOrThrow throws if the result lacks one of these columns.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfApkUrl = _cursor.getColumnIndexOrThrow("apkUrl");
            final int _cursorIndexOfApkName = _cursor.getColumnIndexOrThrow("apkName");
            final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
            final int _cursorIndexOfLocalPath = _cursor.getColumnIndexOrThrow("localPath");
            final int _cursorIndexOfTaskId = _cursor.getColumnIndexOrThrow("taskId");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final OperationData _result;
            // Only the first matching row is read; with no ORDER BY, which of several matches
            // comes first is left to SQLite.
            if (_cursor.moveToFirst()) {
                _result = new OperationData();
                _result.setId(_cursor.getInt(_cursorIndexOfId));
                _result.setApkUrl(_cursor.getString(_cursorIndexOfApkUrl));
                _result.setApkName(_cursor.getString(_cursorIndexOfApkName));
                _result.setPackageName(_cursor.getString(_cursorIndexOfPackageName));
                _result.setLocalPath(_cursor.getString(_cursorIndexOfLocalPath));
                _result.setTaskId(_cursor.getInt(_cursorIndexOfTaskId));
                _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Cursor closed and pooled query returned even when mapping a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<OperationData> getAllDownloadData() {
        final String _sql = "SELECT * FROM download_data";
        // Zero bind arguments, since this query has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfApkUrl = _cursor.getColumnIndexOrThrow("apkUrl");
            final int _cursorIndexOfApkName = _cursor.getColumnIndexOrThrow("apkName");
            final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
            final int _cursorIndexOfLocalPath = _cursor.getColumnIndexOrThrow("localPath");
            final int _cursorIndexOfTaskId = _cursor.getColumnIndexOrThrow("taskId");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            // Capacity taken from the row count up front; an empty table gives an empty list,
            // never null.
            final List<OperationData> _result = new ArrayList<OperationData>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits every row once in
            // cursor order.
            while (_cursor.moveToNext()) {
                final OperationData _item;
                _item = new OperationData();
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _item.setApkUrl(_cursor.getString(_cursorIndexOfApkUrl));
                _item.setApkName(_cursor.getString(_cursorIndexOfApkName));
                _item.setPackageName(_cursor.getString(_cursorIndexOfPackageName));
                _item.setLocalPath(_cursor.getString(_cursorIndexOfLocalPath));
                _item.setTaskId(_cursor.getInt(_cursorIndexOfTaskId));
                _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
