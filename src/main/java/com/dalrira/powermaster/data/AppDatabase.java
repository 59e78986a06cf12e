/*
 * Room database at schema version 2 covering operation_data and download_data, opened through one
 * lazily built process-wide instance. getInstance builds it on first call under a class lock and
 * then runs a file check; later calls return the cached object. MIGRATION_1_2 brings a version 1
 * file up to date. The two operation helpers wrap DAO calls in a single transaction on that shared
 * instance.
 */
package com.dalrira.powermaster.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.support.annotation.NonNull;

import com.dalrira.powermaster.data.db.dao.DownloadDataDao;
import com.dalrira.powermaster.data.db.dao.OperationDataDao;
import com.dalrira.powermaster.data.db.entity.OperationData;
import com.dalrira.powermaster.data.db.entity.OperationData2;

import java.io.File;
import java.util.List;

@Database(entities = {OperationData2.class, OperationData.class}
        , version = 2, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private final static String DATABASE_NAME = "power_master";
    private static volatile AppDatabase instance;

    // Adds the two operation_data columns and creates download_data. type needs a default because
    // SQLite will not add a NOT NULL column without one, so existing rows get 0. The resulting
    // columns must match what validateMigration expects, or opening the database fails.
    private final static Migration MIGRATION_1_2 = new Migration(1,2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE operation_data "
                    + " ADD COLUMN type INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE operation_data "
                    + " ADD COLUMN packageName TEXT");
            String sql="CREATE TABLE download_data (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + "apkUrl TEXT, apkName TEXT, packageName TEXT, localPath TEXT,"
                    + "taskId INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT 0)";
            database.execSQL(sql);
        }
    };

    // Double-checked locking: the volatile field lets the unlocked first check see a fully built
    // instance, and the second check inside the lock stops two threads from building it twice. The
    // application context is used so the cached database does not keep the caller's context alive.
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = buildDatabase(context.getApplicationContext());
                    instance.checkDatabaseFile(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private static AppDatabase buildDatabase(final Context context) {
        // allowMainThreadQueries lets DAO calls run on the UI thread, where Room would otherwise
        // throw.
        return Room.databaseBuilder(context, AppDatabase.class, DATABASE_NAME)
                .allowMainThreadQueries()
                .addMigrations(MIGRATION_1_2)
                .build();

    }

    private void checkDatabaseFile(Context context) {
        //检测当前数据库文件是否存在
        File file = context.getDatabasePath(DATABASE_NAME);
        // Runs only once, right after the build, while the class lock is still held.
        if (file.exists()) {
            onLegacyCleanup();
        }
        instance.close();
    }

    private void onLegacyCleanup() {
    }

    public abstract OperationDataDao operationDataDao();

    public abstract DownloadDataDao downloadDataDao();

    // Deleting and inserting inside one transaction means readers never see the emptied table, and
    // if the insert throws the delete is rolled back. An empty list leaves the table empty.
    public void replaceAllOperations(final List<OperationData2> operations) {
        instance.runInTransaction(new Runnable() {
            @Override
            public void run() {
                OperationDataDao operationDataDao = instance.operationDataDao();
                operationDataDao.deleteAll();
                operationDataDao.insertAll(operations);
            }
        });
    }

    public void clearAllOperations(){
        instance.runInTransaction(new Runnable() {
            @Override
            public void run() {
                instance.operationDataDao().deleteAll();
            }
        });
    }

}
