/*
 * Deeplink schema that exposes a single required parameter, the channel, through a getter and has
 * no setter.
 */
package ch.srf.android.newsapp.route.schema;

import androidx.annotation.NonNull;

import ch.srf.android.deeplink.schema.Deeplink;
import ch.srf.android.deeplink.schema.annotation.Required;

public interface OpenTvpChannel extends Deeplink {
    @NonNull
    @Required
    String getChannel();
}
