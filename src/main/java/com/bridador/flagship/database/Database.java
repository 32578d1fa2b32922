/*
 * Room database declaration over four entity tables at schema version 6. Each abstract accessor
 * hands out the DAO for one table, and Database_Impl supplies them.
 */
package com.bridador.flagship.database;

import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@androidx.room.Database(entities = {HitData.class, ModificationData.class, AllocationData.class, BucketData.class}, version = 6)
@TypeConverters({})
public abstract class Database extends RoomDatabase {
    public abstract HitDao hitDao();

    public abstract ModificationDao modificationDao();

    public abstract AllocationDao allocationDao();

    public abstract BucketDao bucketDao();
}
