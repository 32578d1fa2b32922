/*
 * Creates a configured Router from a context and a pair of URI schemas.
 */
package ch.srf.android.deeplink.router;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

public interface RouterFactory {

    @NonNull
    Router create(@NonNull Context context, @NonNull Pair<String, String> uriSchemas);

}
