/*
 * Base schema with optional modules, and getUri, which SchemaProxy answers by rebuilding the link
 * from the current property values.
 */
package ch.srf.android.deeplink.schema;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Deeplink {
    @Nullable
    String[] getModules();
    void setModules(@Nullable String[] value);

    @NonNull
    Uri getUri();
}
