package com.bridador.flagship.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A downloaded campaign configuration (bucket) as JSON, with when it was stored and the server's
 * last-modified mark.
 */
@Entity(tableName = "bucket")
public class BucketData {

    @NonNull
    @PrimaryKey
    public String bid;

    @NonNull
    public String bucket;

    public long timestamp;

    @NonNull
    public String lastModified;

    public BucketData(@NonNull String bid, @NonNull String bucket, long timestamp, @NonNull String lastModified) {
        this.bid = bid;
        this.bucket = bucket;
        this.timestamp = timestamp;
        this.lastModified = lastModified;
    }
}
