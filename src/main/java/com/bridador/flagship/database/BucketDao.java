/*
 * Room access to the bucket table, read as a single row. It can insert, read the first row, count
 * the rows, and overwrite bucket and lastModified in every row.
 */
package com.bridador.flagship.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface BucketDao {

    @Query("UPDATE bucket SET lastModified = :lastModified, bucket = :bucket")
    int updateBucket(String bucket, String lastModified);

    @Insert
    long insertBucket(BucketData bucket);

    @Query("SELECT * FROM bucket LIMIT 1")
    BucketData getBucket();

    @Query("SELECT count(*) FROM bucket")
    int countBucket();
}
