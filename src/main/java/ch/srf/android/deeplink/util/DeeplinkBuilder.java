package ch.srf.android.deeplink.util;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.util.Functions;
import ch.srf.android.deeplink.schema.parser.SchemaProxy;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Comparator;

public class DeeplinkBuilder<T extends ch.srf.android.deeplink.schema.Deeplink> {

    /**
     * Read once when the class is initialised, so every builder created afterwards shares this
     * value.
     */
    private static String DEFAULT_DEEPLINK_SCHEMA = (String) Srf.Configuration.getDeepLinkSchema().second;
    private Class<T> schema;
    private Injector<T> injector;
    private T template;
    private String schemaName;

    public DeeplinkBuilder(@NonNull Class<T> schema, @NonNull DeeplinkBuilder.Injector<T> injector) {
        this(schema, injector, DEFAULT_DEEPLINK_SCHEMA);
    }

    /**
     * Chains to the template constructor, which sets the default scheme, and then overwrites it
     * with the given name.
     */
    public DeeplinkBuilder(@NonNull Class<T> schema, @NonNull DeeplinkBuilder.Injector<T> injector, String schemaName) {
        this(schema, injector, (T) null);
        this.schemaName = schemaName;
    }

    DeeplinkBuilder(@NonNull Class<T> schema, @NonNull DeeplinkBuilder.Injector<T> injector, @Nullable T template) {
        this.schema = schema;
        this.injector = injector;
        this.template = template;
        this.schemaName = DEFAULT_DEEPLINK_SCHEMA;
    }

    public Uri build() {

        SchemaProxy proxy = new SchemaProxy(schema, (instance, values) -> {

            StringBuilder sb = new StringBuilder();
            Method[] methods = schema.getMethods();
            // getMethods() returns methods in no fixed order, so sorting them by name keeps the
            // query order stable. For example, properties id=42 and title="a b" become
            // id=42&title=a%20b.
            Arrays.sort(methods, new MethodComparator());

            for (Method m: methods) {

                if (m.getName().startsWith("get") || m.getName().startsWith("is")) {

                    String propName = SchemaProxy.toPropertyNameCamelCase(m);
                    if ("uri".equals(propName)) {
                        continue;
                    }

                    // fall back to the template's value when none was injected
                    Object value = values.get(propName);
                    if (value == null) {
                        if (template != null) {
                            value = Functions.uncheckedException(() -> m.invoke(template));
                        }
                        if (value == null) {
                            continue;
                        }
                    }

                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(propName).append("=").append(Uri.encode(value.toString()));
                }
            }

            return Functions.uncheckedException(() -> {
                // HOST must be a public static field on the schema interface, and the get argument
                // is ignored for a static field. If no value is set anywhere, the text ends in a
                // bare "?".
                String host = (String) schema.getField("HOST").get(schema);
                return schemaName + "://" + host + "?" + sb;
            });
        });

        ch.srf.android.deeplink.schema.Deeplink deeplink = (ch.srf.android.deeplink.schema.Deeplink) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{schema}, proxy);
        ch.srf.android.deeplink.schema.Deeplink _deeplink = injector.inject((T) deeplink);

        return Uri.parse(_deeplink.toString());
    }

    public interface Injector<T> {
        T inject(T deeplink);
    }

    private static class MethodComparator implements Comparator<Method> {

        @Override
        public int compare(Method o1, Method o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
