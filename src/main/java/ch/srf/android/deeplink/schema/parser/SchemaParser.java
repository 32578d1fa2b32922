/*
 * Turns a deeplink URI into a typed schema object. Callers register a schema interface per
 * lowercase host, optionally with a parameter resolver, and set the accepted URI schemes. parse
 * finds the entry whose host equals the URI host, wraps the URI in a SchemaProxy, checks required
 * properties and returns a dynamic proxy that implements the schema interface.
 */
package ch.srf.android.deeplink.schema.parser;

import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.deeplink.schema.Deeplink;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class SchemaParser {
    /**
     * Supplies fallback values, keyed by camel-case property name, for properties that the URI
     * does not give directly.
     */
    public interface SchemaParamsResolver {
        Map<String, String> get(Uri uri);
    }

    /**
     * Both maps are keyed by hostname; a host may have a schema without a resolver.
     */
    private Map<String, SchemaParamsResolver> params;
    private Map<String, Class<? extends Deeplink>> schemas;
    private Pair<String, String> uriSchemas;

    public SchemaParser() {
        schemas = new HashMap<>();
        params = new HashMap<>();
    }

    public void setSchema(@NonNull String hostname, @NonNull Class<? extends Deeplink> schemaClass) {
        schemas.put(hostname, schemaClass);
    }

    public void setSchemaParams(@NonNull String hostname, @NonNull SchemaParamsResolver resolver) {
        params.put(hostname, resolver);
    }

    public void setUriSchemas(@NonNull Pair<String, String> uriSchemas) {
        this.uriSchemas = uriSchemas;
    }

    public @Nullable Pair<String, String> getUriSchemas() {
        return uriSchemas;
    }

    public <T extends Deeplink> T parse(@NonNull Uri uri) throws SchemaParserException {
        // Requires setUriSchemas to have been called first.
        return parse(uri, new String[]{uriSchemas.first, uriSchemas.second});
    }

    @SuppressWarnings("unchecked")
    public <T extends Deeplink> T parse(@NonNull Uri uri, String[] uriSchemes) throws SchemaParserException {
        // Keys are compared with the lowercased host, so a hostname registered with capitals never
        // matches, and at most one key can match a given URI.
        for (String host : schemas.keySet()) {
            Class<? extends Deeplink> schema = schemas.get(host);
            if (schema != null && uri.getHost() != null && host.equals(uri.getHost().toLowerCase(Locale.ROOT)) && matchesWithConfiguredUriSchemas(uri, uriSchemes)) {
                SchemaParamsResolver paramsResolver = params.get(host);
                Map<String, String> paramsOverrides = paramsResolver != null ? paramsResolver.get(uri) : null;
                SchemaProxy schemaProxy = new SchemaProxy(schema, uri, paramsOverrides);
                List<String> errors = schemaProxy.validate();
                // All missing required properties are collected before
                // SchemaParserException.throwInvalidSchema is called.
                if (!errors.isEmpty()) SchemaParserException.throwInvalidSchema(schema, uri, errors);
                // The proxy implements only the schema interface and sends every call to
                // schemaProxy.invoke.
                return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{schema}, schemaProxy);
            }
        }

        // Reached when no host matched or the scheme was not accepted.
        return (T) SchemaParserException.throwUnsupportedSchema(uri);
    }

    private boolean matchesWithConfiguredUriSchemas(@NonNull Uri uri, String[] uriSchemes) {
        // Only the URI side is lowercased, so configured schemes must be lowercase: HTTPS matches
        // a configured https.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : null;

        for (String uriSchema : uriSchemes) {
            if (Objects.equals(scheme, uriSchema)) {
                return true;
            }
        }

        return false;
    }
}
