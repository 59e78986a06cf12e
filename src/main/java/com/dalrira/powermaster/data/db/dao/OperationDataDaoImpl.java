/*
 * Stores and reads OperationData2 rows in the operation_data table of a Room database. The
 * constructor builds a reusable insert adapter and a shared delete statement once, both tied to
 * the given database. insertAll and deleteAll each run inside their own transaction.
 * getOperationData runs a pooled query and maps every cursor row to a new OperationData2 by column
 * name. Inserts bind values by position, so the column list in the insert SQL and the bind indexes
 * must stay in the same order.
 */
package com.dalrira.powermaster.data.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.dalrira.powermaster.data.db.entity.OperationData2;

import java.util.ArrayList;
import java.util.List;

public class OperationDataDaoImpl implements OperationDataDao {
    /**
     * Database that every statement and transaction goes through; all three fields are set once in
     * the constructor.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfOperationData;
    /**
     * Pooled DELETE statement, acquired and released around each deleteAll call so it can be
     * reused.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public OperationDataDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfOperationData = new EntityInsertionAdapter<OperationData2>(__db) {
            @Override public String createQuery() {
                // OR REPLACE makes a row that clashes on a unique key overwrite the stored one.
                // nullif turns an id of 0 into NULL, so an entity whose id is 0 is inserted
                // without an explicit id.
                return "INSERT OR REPLACE INTO `operation_data`(`id`,`operate_id`,`apkName`,`title`,`btnText`,`description`,`iconUrl`,`imgUrl`,`apkUrl`,`deepLinkUrl`,`skinId`,`type`,`packageName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Fills the 13 placeholders in column-list order: ints go in with bindLong, and each
            // String is bound as SQL NULL when it is null instead of being passed to bindString.
            @Override public void bind(SupportSQLiteStatement stmt, OperationData2 value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getOperate_id());
                if (value.getApkName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getApkName());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getTitle());
                }
                if (value.getBtnText() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getBtnText());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getDescription());
                }
                if (value.getIconUrl() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getIconUrl());
                }
                if (value.getImgUrl() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getImgUrl());
                }
                if (value.getApkUrl() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getApkUrl());
                }
                if (value.getDeepLinkUrl() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getDeepLinkUrl());
                }
                if (value.getSkinId() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getSkinId());
                }
                // type is an int, so unlike its String neighbours it needs no null check.
                stmt.bindLong(12, value.getType());
                if (value.getPackageName() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getPackageName());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override public String createQuery() {
                // Has no WHERE clause, so it removes every row in the table.
                final String _query = "DELETE FROM operation_data";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(List<OperationData2> dataList) {
        // The whole list goes in one transaction, so either every row is written or none is. If
        // insert throws, setTransactionSuccessful is never reached and endTransaction rolls all of
        // them back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfOperationData.insert(dataList);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is taken from the shared pool before the transaction begins. It is handed
        // back in finally, after the transaction ends, even if the delete throws.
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
    public List<OperationData2> getOperationData(int skinId) {
        // The int skinId is matched as a substring of the stored skinId text. Binding 3 builds the
        // pattern %3%, which matches stored values such as 3, 13 or 2,3,5. Rows come back with the
        // highest operate_id first.
        final String _sql = "SELECT * FROM operation_data WHERE skinId LIKE '%' || ? || '%' ORDER BY operate_id DESC";
        // Pooled query with one argument; it must be released in finally once the cursor is done.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, skinId);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up once by name before the loop; getColumnIndexOrThrow
            // throws if the result lacks any of these columns.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfOperate_id = _cursor.getColumnIndexOrThrow("operate_id");
            final int _cursorIndexOfApkName = _cursor.getColumnIndexOrThrow("apkName");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfBtnText = _cursor.getColumnIndexOrThrow("btnText");
            final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
            final int _cursorIndexOfIconUrl = _cursor.getColumnIndexOrThrow("iconUrl");
            final int _cursorIndexOfImgUrl = _cursor.getColumnIndexOrThrow("imgUrl");
            final int _cursorIndexOfApkUrl = _cursor.getColumnIndexOrThrow("apkUrl");
            final int _cursorIndexOfDeepLinkUrl = _cursor.getColumnIndexOrThrow("deepLinkUrl");
            final int _cursorIndexOfSkinId = _cursor.getColumnIndexOrThrow("skinId");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
            // Presized to the row count; a query with no matches returns an empty list rather than
            // null.
            final List<OperationData2> _result = new ArrayList<OperationData2>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final OperationData2 _item;
                // Each row gets a fresh entity filled through its setters, one column at a time.
                _item = new OperationData2();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final int _tmpOperate_id;
                _tmpOperate_id = _cursor.getInt(_cursorIndexOfOperate_id);
                _item.setOperate_id(_tmpOperate_id);
                final String _tmpApkName;
                _tmpApkName = _cursor.getString(_cursorIndexOfApkName);
                _item.setApkName(_tmpApkName);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                _item.setTitle(_tmpTitle);
                final String _tmpBtnText;
                _tmpBtnText = _cursor.getString(_cursorIndexOfBtnText);
                _item.setBtnText(_tmpBtnText);
                final String _tmpDescription;
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                _item.setDescription(_tmpDescription);
                final String _tmpIconUrl;
                _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
                _item.setIconUrl(_tmpIconUrl);
                final String _tmpImgUrl;
                _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl);
                _item.setImgUrl(_tmpImgUrl);
                final String _tmpApkUrl;
                _tmpApkUrl = _cursor.getString(_cursorIndexOfApkUrl);
                _item.setApkUrl(_tmpApkUrl);
                final String _tmpDeepLinkUrl;
                _tmpDeepLinkUrl = _cursor.getString(_cursorIndexOfDeepLinkUrl);
                _item.setDeepLinkUrl(_tmpDeepLinkUrl);
                final String _tmpSkinId;
                _tmpSkinId = _cursor.getString(_cursorIndexOfSkinId);
                _item.setSkinId(_tmpSkinId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.setType(_tmpType);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                _item.setPackageName(_tmpPackageName);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the pooled query is released, on both the normal and the
            // exception path.
            _cursor.close();
            _statement.release();
        }
    }
}
