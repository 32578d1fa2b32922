/*
 * Builds resolvers for SchemaParser.setSchemaParams that map older query parameter names onto
 * schema property names. Each resolver tries a list of alternative names per property and returns
 * a mutable map. The sport resolvers start from the module mapping and add id and sportKey.
 * Entries are put even when no variant is found, so values may be null.
 */
package ch.srf.android.deeplink.schema.parser;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class LegacyParams {

    public static SchemaParser.SchemaParamsResolver getDeeplinkResolver() {
        // The anonymous HashMap subclass is mutable, which the sport resolvers rely on when they
        // add their entries.
        return uri -> new HashMap<String, String>() {{
            put("modules", getQueryArg(new String[]{"module"}, uri));
        }};
    }

    public static SchemaParser.SchemaParamsResolver getSportEventParamResolver() {
        return uri -> {
            Map<String, String> map = getDeeplinkResolver().get((uri));
            // Variants are tried in order and names are case-sensitive: for ?event_id=7&eventId=9,
            // eventid is absent, so the id becomes 7.
            map.put("id", getQueryArg(new String[]{"eventid", "event_id", "eventId"}, uri));
            map.put("sportKey", getQueryArg(new String[]{"sportkey", "sport_key", "sportKey"}, uri));
            return map;
        };
    }

    public static SchemaParser.SchemaParamsResolver getSportContestParamResolver() {
        return (uri) -> {
            Map<String, String> map = getDeeplinkResolver().get(uri);
            map.put("id", getQueryArg(new String[]{"contestKey", "contest_key"}, uri));
            map.put("sportKey", getQueryArg(new String[]{"sportkey", "sport_key", "sportKey"}, uri));
            return map;
        };
    }

    private static @Nullable
    String getQueryArg(@NonNull String[] nameVariants, @NonNull Uri uri) {
        // The first variant present wins, even if its value is empty, because getQueryParameter
        // returns an empty string for ?name=.
        for (String name : nameVariants) {
            String value = uri.getQueryParameter(name);
            if (value != null) return value;
        }

        return null;
    }
}
