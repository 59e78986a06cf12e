/*
 * Declares Room operations on operation_data rows mapped to OperationData2: a bulk insert that
 * replaces rows on conflict, a full wipe, and a lookup by skin id.
 */
package com.dalrira.powermaster.data.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.dalrira.powermaster.data.db.entity.OperationData2;

import java.util.List;

@Dao
public interface OperationDataDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<OperationData2> operationDataList);

    @Query("DELETE FROM operation_data")
    void deleteAll();

    /**
     * skinId is matched as text by substring, so 1 also picks rows whose skinId is 12 or 21; rows
     * come highest operate_id first.
     */
    @Query("SELECT * FROM operation_data WHERE skinId LIKE '%' || :skinId || '%' ORDER BY operate_id DESC")
    List<OperationData2> getOperationData(int skinId);
}
