/*
 * Webview schema plus a required id, so validation fails unless both id and url are present.
 */
package ch.srf.android.deeplink.schema;

import androidx.annotation.NonNull;

import ch.srf.android.deeplink.schema.annotation.Required;

public interface CmsContent extends Webview {
    @Required @NonNull
    String getId();
    void setId(@NonNull String value);
}
