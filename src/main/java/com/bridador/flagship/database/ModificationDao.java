package com.bridador.flagship.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ModificationDao {

    /**
     * Replaces a stored modification with the same key and visitorId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertModifications(List<ModificationData> modifications);

    @Query("SELECT * FROM modifications WHERE visitorId = :visitorId")
    List<ModificationData> getAllModifications(String visitorId);

    /**
     * Returns the number of rows deleted.
     */
    @Query("DELETE FROM modifications WHERE visitorId = :visitorId")
    int deleteAllModifications(String visitorId);
}
