/*
 * Room access to allocations. It reads the row for a visitor and variation group, which is null
 * when absent, and inserts rows; an insert aborts if that key pair already exists.
 */
package com.bridador.flagship.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface AllocationDao {

    @Query("SELECT * FROM allocations WHERE visitorId = :visitorId AND variationGroupId = :variationGroupId")
    AllocationData getAllocation(String visitorId, String variationGroupId);

    @Insert
    long insertAllocation(AllocationData activationData);
}
