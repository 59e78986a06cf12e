/*
 * Declares the Room data-access operations on the download_data table, whose rows map to
 * OperationData, and DownloadDataDaoImpl below runs the same statements through Room's adapters.
 */
package com.dalrira.powermaster.data.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.dalrira.powermaster.data.db.entity.OperationData;

import java.util.List;

@Dao
public interface DownloadDataDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(OperationData downloadData);

    @Delete
    void deleteDownloadData(OperationData data);

    @Update
    void updateDownloadData(OperationData data);

    @Query("DELETE FROM download_data")
    void deleteAll();

    /**
     * Substring match: the argument is wrapped in % wildcards, so part of a URL finds the full
     * one; one row comes back, or null when none match.
     */
    @Query("SELECT * FROM download_data WHERE apkUrl LIKE '%' || :apkUrl || '%'")
    OperationData getDownloadData(String apkUrl);

    @Query("SELECT * FROM download_data")
    List<OperationData> getAllDownloadData();
}
