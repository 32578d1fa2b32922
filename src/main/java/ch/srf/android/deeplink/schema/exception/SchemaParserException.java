package ch.srf.android.deeplink.schema.exception;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Thrown when a URI cannot be turned into a schema object: no schema is registered for its scheme
 * and host, or the parsed values miss a required property.
 */
public class SchemaParserException extends Exception {

    public SchemaParserException(@NonNull String message) {
        super(message);
    }

    /**
     * Always throws. The message names the schema, the URI and every validation error.
     */
    public static void throwInvalidSchema(@NonNull Class<?> schema, @NonNull Uri uri, @NonNull List<String> errors) throws SchemaParserException {
        throw new SchemaParserException("Invalid " + schema.getSimpleName() + " deeplink " + uri + ": " + errors);
    }

    /**
     * Always throws. Declared with a return value so that a parser can end with
     * {@code return (T) throwUnsupportedSchema(uri)}.
     */
    public static Object throwUnsupportedSchema(@NonNull Uri uri) throws SchemaParserException {
        throw new SchemaParserException("Unsupported deeplink " + uri);
    }
}
