/*
 * Room access to queued hits. It inserts one hit, fetches up to a limit for a visitor (optionally
 * only ACTIVATION hits), and updates the status of, or deletes, hits by a list of ids.
 */
package com.bridador.flagship.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface HitDao {

    @Insert
    long insertHit(HitData hitData);

    /**
     * Filters on visitorId alone, and limit caps how many rows come back.
     */
    @Query("SELECT * FROM hits WHERE visitorId = :visitorId LIMIT :limit")
    List<HitData> getNonSentHits(long visitorId, int limit);

    @Query("SELECT * FROM hits WHERE visitorId = :visitorId AND type = 'ACTIVATION' LIMIT :limit")
    List<HitData> getNonSentActivations(long visitorId, int limit);

    /**
     * Returns the number of rows changed, and an empty id list matches no row.
     */
    @Query("UPDATE hits SET status = :status WHERE id IN (:hitIds)")
    int updateHitStatus(List<Long> hitIds, int status);

    /**
     * Returns how many rows were deleted.
     */
    @Query("DELETE FROM hits WHERE id IN (:hitIds)")
    int removeHits(List<Long> hitIds);
}
