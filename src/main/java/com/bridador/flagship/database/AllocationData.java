/*
 * Room entity for the allocations table, with one variationId for each pair of visitorId and
 * variationGroupId; that pair is the composite primary key, so a second row for the same pair
 * conflicts with the first.
 */
package com.bridador.flagship.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * The variation a visitor is allocated to in a variation group.
 */
@Entity(tableName = "allocations", primaryKeys = {"visitorId", "variationGroupId"})
public class AllocationData {

    @NonNull
    public String visitorId;

    @NonNull
    public String variationGroupId;

    @NonNull
    public String variationId;

    public AllocationData(@NonNull String visitorId, @NonNull String variationGroupId, @NonNull String variationId) {
        this.visitorId = visitorId;
        this.variationGroupId = variationGroupId;
        this.variationId = variationId;
    }
}
