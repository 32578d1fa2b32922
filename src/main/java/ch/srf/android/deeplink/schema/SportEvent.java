/*
 * Sport schema for event links, adding an optional contest id and URN.
 */
package ch.srf.android.deeplink.schema;

import androidx.annotation.Nullable;

public interface SportEvent extends Sport {
    String HOST = "sportevent";

    @Nullable
    String getContestId();
    void setContestId(@Nullable String value);

    @Nullable
    String getUrn();
    void setUrn(@Nullable String value);
}
