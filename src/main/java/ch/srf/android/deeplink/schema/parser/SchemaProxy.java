/*
 * Backs each parsed schema object: as the invocation handler of a dynamic proxy, it answers
 * getters, setters, toString, equals and hashCode from a map of string values. The package-private
 * constructor keeps only the query parameters whose names match the schema's getters, taking each
 * from the URI or else from the override map. validate reports required getters whose value is
 * null or empty. Getter names become property names by dropping the get or is prefix and
 * camel-casing the rest, and each read converts the stored text to the getter's return type.
 */
package ch.srf.android.deeplink.schema.parser;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.ArrayUtils;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.UrlEncodeDecode;
import ch.srf.android.deeplink.schema.Deeplink;
import ch.srf.android.deeplink.schema.annotation.Required;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class SchemaProxy implements InvocationHandler {
    private final Class<? extends Deeplink> modelClass;
    /**
     * By default, toString gives the schema class name, a space and the values map.
     */
    private ToString toString = (proxy, values) -> proxy.modelClass.getName() + " " + values;
    /**
     * Supplies the scheme and host when getUri rebuilds the link.
     */
    private Uri sourceUri;
    /**
     * Keyed by camel-case property name; values are decoded strings, or null after a setter was
     * given null or an empty array.
     */
    private Map<String, Object> values = new HashMap<>();

    SchemaProxy(@NonNull Class<? extends Deeplink> modelClass, @NonNull Uri uri, @Nullable Map<String, ?> paramsOverrides) {
        this.modelClass = modelClass;
        this.sourceUri = uri;
        // Rebuilding first drops unknown parameters and applies overrides, so values holds only
        // schema properties.
        Uri schemaUri = buildSchemaUri(uri, paramsOverrides);
        for (String key : schemaUri.getQueryParameterNames()) {
            // getQueryParameter has already decoded the value.
            values.put(key, schemaUri.getQueryParameter(key));
        }
    }

    /**
     * Values start empty, so property getters return null until a setter is called.
     */
    public SchemaProxy(@NonNull Class<? extends Deeplink> modelClass, ToString toString) {
        this.modelClass = modelClass;
        this.toString = toString;
    }

    public static String toPropertyNameUnderscored(Method getterMethod) {
        String name = getterMethod.getName();
        // Example: getStartTime becomes get_start_time and then start_time, and isStandAlone
        // becomes stand_alone; the prefix up to the first underscore is removed.
        String underscoredName = name.replaceAll("(.)(\\p{Upper})", "$1_$2").toLowerCase(Locale.ROOT);
        return underscoredName.substring(underscoredName.indexOf("_") + 1);
    }

    public static String toPropertyNameCamelCase(Method getterMethod) {
        StringBuilder sb = new StringBuilder();
        String underscoredName = toPropertyNameUnderscored(getterMethod);

        int underscoredIndex = 0;
        for (String part : underscoredName.split("_")) {
            if (underscoredIndex++ > 0) {
                sb.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
                sb.append(part.substring(1));
            } else {
                sb.append(part);
            }
        }

        return sb.toString();
    }

    List<String> validate() {
        List<String> errors = new ArrayList<>();
        for (Method method : getSchemaGetterMethods()) {
            if (method.getAnnotation(Required.class) == null) continue;

            // The check runs on the converted value: ?id= stores an empty string and fails getId,
            // while a Boolean getter turns empty text into false and passes.
            Object value = getPropertyValue(method);
            if (value == null || (value instanceof String && TextUtils.isEmpty((String) value))) {
                errors.add("Value for " + method.getName() + "(" + toPropertyNameCamelCase(method) + ") is null! " + values);
            }
        }

        return errors;
    }

    /**
     * Dispatch uses the method name only. toString and getUri must be checked before the get
     * prefix. equals and hashCode use the identity of the proxy.
     */
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        if ("toString".equals(method.getName())) {
            return toString.toString(this, values);
        }

        if ("equals".equals(method.getName())) {
            return proxy == args[0];
        }

        if ("hashCode".equals(method.getName())) {
            return System.identityHashCode(proxy);
        }

        if ("getUri".equals(method.getName())) {
            // Rebuilds the link from the scheme, host and current values only, so changes made
            // through setters appear in it.
            return buildSchemaUri(sourceUri.buildUpon().clearQuery().build(), values);
        }

        if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
            return getPropertyValue(method);
        }

        if (method.getName().startsWith("set")) {
            // Arrays are joined by commas before they are stored; the proxy discards the returned
            // value for a void setter.
            return setPropertyValue(method, toString(args[0]));
        }

        throw new UnsupportedOperationException("Unsupported method call: " + method.getName());
    }

    private Uri buildSchemaUri(Uri uri, Map<String, ?> paramsOverrides) {
        StringBuilder schemaUri = new StringBuilder()
                .append(uri.getScheme())
                .append("://")
                .append(uri.getHost());

        StringBuilder query = new StringBuilder();
        for (Method m : getSchemaGetterMethods()) {
            String name = toPropertyNameCamelCase(m);
            // A parameter given directly in the URI wins over an override: ?id=5&eventid=7 with
            // the legacy resolver keeps id=5.
            Object value = uri.getQueryParameter(name) != null ? uri.getQueryParameter(name)
                    : (paramsOverrides != null ? paramsOverrides.get(name) : null);

            if (value != null) {
                if (query.length() == 0) {
                    query.append("?");
                } else {
                    query.append("&");
                }

                query.append(name);
                query.append("=");
                // Values arrive decoded from getQueryParameter, so they are encoded again before
                // the URI is parsed.
                query.append(UrlEncodeDecode.encode(value.toString()));
            }
        }

        schemaUri.append(query);

        // The path and fragment of the input are not kept, and the parameter order follows
        // getMethods, which has no defined order.
        return Uri.parse(schemaUri.toString());
    }

    @SuppressWarnings("ConstantConditions")
    private Method[] getSchemaGetterMethods() {
        Method[] methods = new Method[0];

        // getMethods on an interface includes inherited interface methods, so getModules and
        // getUri are collected too, and a uri query parameter is kept like any property.
        for (Method m : modelClass.getMethods()) {
            if (m.getName().startsWith("get") || m.getName().startsWith("is")) {
                methods = ArrayUtils.merge(methods, new Method[]{m});
            }
        }
        return methods;
    }

    private Object setPropertyValue(Method method, Object value) {
        // Stored under the camel-case name of the setter, so setStartTime and getStartTime share
        // startTime.
        values.put(toPropertyNameCamelCase(method), value);
        return transformValue(method.getParameterTypes()[0], value);
    }

    private Object getPropertyValue(Method method) {
        return transformValue(method.getReturnType(), values.get(toPropertyNameCamelCase(method)));
    }

    @SuppressWarnings("unchecked")
    private Object transformValue(Class propertyType, Object value) {
        // Null passes through for every type; validate treats it as missing.
        if (value == null) return null;

        // Each numeric and Boolean branch returns an already typed value unchanged and otherwise
        // parses its text; numeric parse errors throw NumberFormatException.
        if (Double.class.isAssignableFrom(propertyType) || double.class.isAssignableFrom(propertyType))
            if (value.getClass() == Double.class || value.getClass() == double.class)
                return value;
            else return Double.parseDouble(String.valueOf(value));

        if (Float.class.isAssignableFrom(propertyType) || float.class.isAssignableFrom(propertyType))
            if (value.getClass() == Float.class || value.getClass() == float.class)
                return value;
            else return Float.parseFloat(String.valueOf(value));

        if (long.class.isAssignableFrom(propertyType) || Long.class.isAssignableFrom(propertyType))
            if (value.getClass() == Long.class || value.getClass() == long.class)
                return value;
            else return Long.parseLong(String.valueOf(value));

        if (Integer.class.isAssignableFrom(propertyType) || int.class.isAssignableFrom(propertyType))
            if (value.getClass() == Integer.class || value.getClass() == int.class)
                return value;
            else return Integer.parseInt(String.valueOf(value));

        if (Boolean.class.isAssignableFrom(propertyType) || boolean.class.isAssignableFrom(propertyType))
            if (value.getClass() == Boolean.class || value.getClass() == boolean.class)
                return value;
            else return Boolean.parseBoolean(String.valueOf(value));

        if (Byte.class.isAssignableFrom(propertyType) || byte.class.isAssignableFrom(propertyType))
            if (value.getClass() == Byte.class || value.getClass() == byte.class)
                return value;
            else return Byte.parseByte(String.valueOf(value));

        if (String[].class.isAssignableFrom(propertyType))
            value = toStringArray(value);

        if (Rational.class.isAssignableFrom(propertyType))
            value = Rational.parseRational(String.valueOf(value).replace("_", ":"));

        if (URL.class.isAssignableFrom(propertyType)) {
            if (value.getClass() == URL.class) {
                return value;
            } else {
                String url = String.valueOf(value);
                int qmIndex = url.indexOf("?");
                if (qmIndex != -1) {
                    // rebuild the query with each parameter value encoded again
                    Uri uri = Uri.parse(url);
                    StringBuffer params = new StringBuffer();
                    // Each name is listed once and getQueryParameter returns its first value, so a
                    // repeated parameter keeps only its first value.
                    for (String param : uri.getQueryParameterNames()) {
                        String paramValue = uri.getQueryParameter(param);
                        if (paramValue != null) {
                            params.append(params.length() == 0 ? "?" : "&");
                            params.append(param);
                            params.append("=");
                            params.append(UrlEncodeDecode.encode(paramValue));
                        } else {
                            LogHelper.log(this, LogHelper.WARN, "Value for '" + param + "' is unexpectedly NULL! (" + value + ")");
                        }
                    }
                    // Everything after the first question mark, including a fragment, is replaced
                    // by the rebuilt query.
                    String baseUrl = url.substring(0, qmIndex) + params.toString();
                    return Functions.checkedException(() -> new URL(baseUrl));
                } else {
                    return Functions.checkedException(() -> new URL(url));
                }
            }
        }

        return value;
    }

    private String toString(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value != null) {
            if (String[].class.isAssignableFrom(value.getClass())) {
                sb = new StringBuilder();
                String[] values = (String[]) value;
                for (String s : values) {
                    // A null element adds no text, but later elements still add their comma, so
                    // {a, null, b} gives a,,b.
                    sb.append(sb.length() > 0 ? "," : "");
                    if (s != null) sb.append(s);
                }
            } else {
                sb.append(value);
            }
        }

        // An empty result becomes null, so a setter given an empty array or an empty string clears
        // the property.
        return sb.length() > 0 ? sb.toString() : null;
    }

    private String[] toStringArray(Object value) {
        String string = String.valueOf(value);
        // Example: a,b,, becomes a,b and splits to {a, b}; an empty value splits to a single empty
        // element.
        while (string.length() > 0 && string.endsWith(",")) {
            string = string.substring(0, string.length() - 1);
        }
        return string.split(",");
    }

    public interface ToString {
        /**
         * Replaces the default text returned when toString is called on the proxy.
         */
        String toString(SchemaProxy self, Map<String, Object> values);
    }
}
