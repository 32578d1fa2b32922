/*
 * Shared sport link properties: a required id and sport key, plus an optional url that is set as
 * text and read back as a URL.
 */
package ch.srf.android.deeplink.schema;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.deeplink.schema.annotation.Required;

import java.net.URL;

public interface Sport extends Deeplink {
    @Required @NonNull
    String getId();
    void setId(@NonNull String value);

    @Required @NonNull
    String getSportKey();
    void setSportKey(@NonNull String value);

    @Nullable
    URL getUrl();
    void setUrl(@Nullable String value);
}
