package com.bridador.flagship.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * One modification (flag) a visitor got from a campaign's variation: its key, its JSON value and
 * the campaign, variation group and variation it came from. variationReference marks the
 * campaign's reference (original) variation.
 */
@Entity(tableName = "modifications", primaryKeys = {"key", "visitorId"})
public class ModificationData {

    @NonNull
    public String key;

    @NonNull
    public String visitorId;

    @NonNull
    public String campaignId;

    @NonNull
    public String variationGroupId;

    @NonNull
    public String variationId;

    @NonNull
    public String value;

    public boolean variationReference;

    public ModificationData(@NonNull String key, @NonNull String visitorId, @NonNull String campaignId, @NonNull String variationGroupId, @NonNull String variationId, @NonNull String value, boolean variationReference) {
        this.key = key;
        this.visitorId = visitorId;
        this.campaignId = campaignId;
        this.variationGroupId = variationGroupId;
        this.variationId = variationId;
        this.value = value;
        this.variationReference = variationReference;
    }
}
