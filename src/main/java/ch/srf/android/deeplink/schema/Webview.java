/*
 * Schema for web-view links; the required url is read back as a URL whose query values are encoded
 * again.
 */
package ch.srf.android.deeplink.schema;

import androidx.annotation.NonNull;

import ch.srf.android.deeplink.schema.annotation.Required;

import java.net.URL;

public interface Webview extends Deeplink {
    String HOST = "webview";

    @Required @NonNull
    URL getUrl();
    void setUrl(@NonNull URL value);
}
