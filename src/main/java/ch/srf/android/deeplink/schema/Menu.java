/*
 * Schema for menu links with a required breadcrumb and type.
 */
package ch.srf.android.deeplink.schema;

import androidx.annotation.NonNull;

import ch.srf.android.deeplink.schema.annotation.Required;

public interface Menu extends Deeplink {
    String HOST = "menu";

    /**
     * Stored as one comma-separated value, so a,b reads back as {a, b}.
     */
    @Required @NonNull
    String[] getBreadcrumb();
    void setBreadcrumb(@NonNull String[] value);

    @Required @NonNull
    String getType();
    void setType(@NonNull String value);
}
