package com.bridador.flagship.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One hit waiting to be sent: its JSON content, the client (environment) and visitor it belongs
 * to, when it was made and its type ("ACTIVATION" for activations).
 */
@Entity(tableName = "hits")
public class HitData {

    /**
     * Null until the row is inserted; the database numbers the rows.
     */
    @Nullable
    @PrimaryKey(autoGenerate = true)
    public Long id;

    @NonNull
    public String clientId;

    @NonNull
    public String visitorId;

    public long timestamp;

    @Nullable
    public String type;

    @NonNull
    public String content;

    public int status;

    public HitData(@Nullable Long id, @NonNull String clientId, @NonNull String visitorId, long timestamp, @Nullable String type, @NonNull String content, int status) {
        this.id = id;
        this.clientId = clientId;
        this.visitorId = visitorId;
        this.timestamp = timestamp;
        this.type = type;
        this.content = content;
        this.status = status;
    }
}
