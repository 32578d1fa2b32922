package ch.srf.android.bean;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.XmlRes;

import ch.srf.android.bean.intf.BeanContextAware;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.aware.ContextAware;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.google.common.primitives.Primitives;

/**
 * Beans declared in an XML resource (res/xml), created by reflection and handed out by name.
 * <p>
 * The application builds one BeanContext from its XML resource (see BeanContextApplication), and
 * code reaches the beans through {@link Bean}: {@code new Bean<SettingsReducer>("settingsReducer").get(context)}.
 *
 * <h3>Format</h3>
 * <pre>
 * &lt;beans&gt;
 *     &lt;!-- a singleton, created once (by prefetch() at start) and shared --&gt;
 *     &lt;bean name="ormConfig" class="ch.srf.android.core.persistence.OrmConfig"&gt;
 *         &lt;property name="databaseName" value="news.db"/&gt;
 *         &lt;property name="databaseVersion" value="86"/&gt;
 *         &lt;property name="configFileId" value="@raw/ormlite_config"/&gt;
 *         &lt;property name="lifeCycle" ref="ormLifeCycle"/&gt;
 *     &lt;/bean&gt;
 *     &lt;bean name="ormLifeCycle" class="ch.example.OrmLifeCycle"&gt;
 *         &lt;property name="entityClasses"&gt;
 *             &lt;list&gt;
 *                 &lt;value type="class" value="ch.example.entity.Article"/&gt;
 *                 &lt;value type="class" value="ch.example.entity.Setting"/&gt;
 *             &lt;/list&gt;
 *         &lt;/property&gt;
 *     &lt;/bean&gt;
 *     &lt;bean name="menu" class="ch.example.MenuAdapter"&gt;
 *         &lt;property name="items"&gt;
 *             &lt;list&gt;
 *                 &lt;bean class="ch.example.MenuItem"&gt;
 *                     &lt;property name="resourceId" value="@string/menu_item_one"/&gt;
 *                 &lt;/bean&gt;
 *                 &lt;ref bean="otherItem"/&gt;
 *             &lt;/list&gt;
 *         &lt;/property&gt;
 *     &lt;/bean&gt;
 *     &lt;!-- a factory and the beans it makes --&gt;
 *     &lt;bean name="menuFactory" class="ch.example.MenuFactory" context="none"/&gt;
 *     &lt;bean name="drawerMenu" factory="menuFactory" singleton="false"/&gt;
 *     &lt;bean name="readerFactory" class="ch.example.ReaderFactory"/&gt;
 *     &lt;bean name="reader" class="ch.example.Reader" factory="readerFactory" singleton="false"&gt;
 *         &lt;property name="db" ref="database"/&gt;
 *     &lt;/bean&gt;
 * &lt;/beans&gt;
 * </pre>
 *
 * <b>&lt;bean&gt;</b> attributes (none has a namespace):
 * <ul>
 * <li>{@code name}: the name getBean/hasBean/{@link Bean} look up. Required on top-level beans,
 * not used on inner beans.</li>
 * <li>{@code class}: fully qualified class name (nested classes with '$'). It is created with its
 * no-argument constructor, which may be non-public.</li>
 * <li>{@code factory}: name of another bean that implements {@link BeanFactory}. The bean is then
 * what {@code factory.create(beanContext, context)} returns. When the factory is a
 * {@link BeanDelegateFactory}, its default creation makes {@code class} with the declared properties
 * ("delegate"); otherwise {@code class} and the properties are not used.</li>
 * <li>{@code singleton}: "true" (default) creates the bean once and hands out that instance; "false"
 * creates a new one on every getBean.</li>
 * <li>{@code lazy}: "true" leaves a singleton out of prefetch(), so it is created on first use.
 * Default "false".</li>
 * <li>{@code context}: which context the bean gets. "application": the application context;
 * "current": the context last given to setContext (the activity that started last), as it is when
 * the bean is created; "none": none. Default: "application" for singletons, "current" for
 * singleton="false"; inner beans default to the context of the bean that holds them.</li>
 * </ul>
 * When a bean is created, it gets in this order: {@link BeanContextAware#setBeanContext} (if it
 * implements it), {@link ContextAware#setContext} with its context (if it implements it and the
 * context is not "none"), then its properties in declaration order. A factory gets the product
 * bean's context as {@code create}'s second argument and, when it implements ContextAware, through
 * setContext just before create(); products of factories get no properties or awareness from here
 * unless a BeanDelegateFactory creates them through its default.
 * <p>
 * Choosing the context: long-lived beans keep the default of singletons (the application). Beans
 * that work with the screen asking for them (e.g. cast their context to an Activity) are declared
 * singleton="false" and get the current context. A factory that itself follows an activity (e.g.
 * an AbstractLifeCycleHelper, which registers with the activity in setContext) is declared with
 * context="none" and its products with singleton="false"; it then gets the current context with
 * each product it makes, as in the "menuFactory" example above.
 * <p>
 * <b>&lt;property name="x" .../&gt;</b> calls the public one-argument method {@code setX} (first
 * letter upper-cased; inherited ones count). The value is one of:
 * <ul>
 * <li>{@code value="..."}: text converted to the setter's parameter type: String/CharSequence,
 * int, long, float, double, boolean (and their boxes), Class (class name), enum (constant name).
 * A resource reference {@code "@type/name"} gives the resource id for int/long parameters, the text
 * of a {@code @string} for String parameters and the value of a {@code @bool} for boolean ones.
 * With several overloaded setters the first one the text converts to wins, String last. An optional
 * {@code type} attribute (as on &lt;value&gt;) fixes the conversion, e.g. for a setter taking Object.</li>
 * <li>{@code ref="beanName"}: the named bean (getBean).</li>
 * <li>one child element: {@code <bean class="...">} (an inner bean, created with the outer one)
 * or {@code <list>}.</li>
 * </ul>
 * <b>&lt;list&gt;</b> gives a java.util.List (passed to setters taking List, Collection, Iterable or
 * Object) of its children in order: {@code <value value="..." type="..."/>},
 * {@code <ref bean="name"/>}, inner {@code <bean .../>} and nested {@code <list>}. The {@code type}
 * of a &lt;value&gt; is one of string (default), int, long, float, double, boolean, class,
 * resource (the id of a "@type/name" reference).
 * <p>
 * Beans are created on the thread asking for them; prefetch() is called on a background thread by
 * BeanContextApplication, so singletons must not need the main thread in their constructor or
 * setters. A failing creation throws an IllegalStateException naming the bean.
 */
public class BeanContext {

    /**
     * Makes a bean. Declared as a bean itself and named by the {@code factory} attribute of the
     * beans it makes.
     */
    public interface BeanFactory<T> {
        T create(BeanContext beanContext, Context context);
    }

    private static final String CONTEXT_APPLICATION = "application";
    private static final String CONTEXT_CURRENT = "current";
    private static final String CONTEXT_NONE = "none";

    private final Context applicationContext;
    private volatile Context context;

    private final Map<String, Definition> definitions = new LinkedHashMap<>();
    private final Map<String, Object> singletons = new HashMap<>();
    private final Set<String> inCreation = new HashSet<>();

    /**
     * Reads the bean declarations from the XML resource. Nothing is created yet.
     *
     * @param xmlResId the XML resource with the declarations
     * @param context  a context of the application; its application context is kept
     */
    public BeanContext(@XmlRes int xmlResId, @NonNull Context context) {
        this.applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        parse(xmlResId);
    }

    /**
     * Sets the current context, which beans declared with the "current" context get when they are
     * created.
     */
    public void setContext(@Nullable Context context) {
        this.context = context;
    }

    /**
     * The current context, or the application context while none has been set.
     */
    public Context getContext() {
        Context current = context;
        return current != null ? current : applicationContext;
    }

    /**
     * Creates all singletons that are not lazy, in declaration order.
     */
    public synchronized void prefetch() {
        for (Definition definition : definitions.values()) {
            if (definition.singleton && !definition.lazy) {
                getBean(definition.name);
            }
        }
    }

    public synchronized boolean hasBean(String name) {
        return definitions.containsKey(name);
    }

    /**
     * The named bean: the shared instance of a singleton, a new one otherwise.
     *
     * @throws IllegalArgumentException when no bean has this name
     */
    public synchronized Object getBean(String name) {
        Definition definition = definitions.get(name);
        if (definition == null) {
            throw new IllegalArgumentException("no bean declared with name: " + name);
        }
        if (definition.singleton) {
            if (singletons.containsKey(name)) {
                return singletons.get(name);
            }
            if (!inCreation.add(name)) {
                throw new IllegalStateException("circular bean reference: " + name);
            }
            try {
                Object bean = create(definition, null);
                singletons.put(name, bean);
                return bean;
            } finally {
                inCreation.remove(name);
            }
        }
        return create(definition, null);
    }

    /* creation */

    private Object create(Definition definition, @Nullable Context outerContext) {
        Context beanContext = contextFor(definition, outerContext);
        if (definition.factory != null) {
            return createByFactory(definition, beanContext);
        }
        return createByClass(definition, beanContext);
    }

    @SuppressWarnings("unchecked")
    private Object createByFactory(final Definition definition, @Nullable Context beanContext) {
        Object factory = getBean(definition.factory);
        if (!(factory instanceof BeanFactory)) {
            throw new IllegalStateException("bean '" + definition.factory + "' is no BeanFactory, needed by: " + definition);
        }
        if (factory instanceof BeanDelegateFactory) {
            ((BeanDelegateFactory<Object>) factory).setDelegate((beanContextArg, contextArg) -> {
                if (definition.className == null) {
                    throw new IllegalStateException("bean without class has no default creation: " + definition);
                }
                return instantiate(definition, contextArg);
            });
        }
        if (factory instanceof ContextAware) {
            ((ContextAware) factory).setContext(beanContext);
        }
        return ((BeanFactory<Object>) factory).create(this, beanContext);
    }

    private Object createByClass(Definition definition, @Nullable Context beanContext) {
        if (definition.className == null) {
            throw new IllegalStateException("bean needs a class or a factory: " + definition);
        }
        return instantiate(definition, beanContext);
    }

    @Nullable
    private Context contextFor(Definition definition, @Nullable Context outerContext) {
        String mode = definition.context;
        if (mode == null) {
            if (definition.name == null) {
                return outerContext;
            }
            mode = definition.singleton ? CONTEXT_APPLICATION : CONTEXT_CURRENT;
        }
        switch (mode) {
            case CONTEXT_APPLICATION:
                return applicationContext;
            case CONTEXT_CURRENT:
                return getContext();
            case CONTEXT_NONE:
                return null;
            default:
                throw new IllegalStateException("unknown context '" + mode + "' of bean: " + definition);
        }
    }

    /**
     * Creation of a bean from its class, shared by the plain beans and the default of a
     * BeanDelegateFactory.
     */
    private Object instantiate(Definition definition, @Nullable Context context) {
        try {
            Class<?> clazz = Class.forName(definition.className);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();

            if (bean instanceof BeanContextAware) {
                ((BeanContextAware) bean).setBeanContext(this);
            }
            if (bean instanceof ContextAware && context != null) {
                ((ContextAware) bean).setContext(context);
            }
            for (PropertyDefinition property : definition.properties) {
                applyProperty(bean, property, context);
            }
            return bean;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("cannot create bean: " + definition, e.getCause());
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create bean: " + definition, e);
        }
    }

    /* properties */

    private void applyProperty(Object bean, PropertyDefinition property, @Nullable Context context) throws Exception {
        String setterName = "set" + Character.toUpperCase(property.name.charAt(0)) + property.name.substring(1);
        List<Method> setters = new ArrayList<>();
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) {
                setters.add(method);
            }
        }
        if (setters.isEmpty()) {
            throw new IllegalStateException("no method " + setterName + "(x) in " + bean.getClass().getName() + " for property: " + property.name);
        }

        if (property.value instanceof Literal && ((Literal) property.value).type == null) {
            // Text goes to the first setter it converts to; String parameters are tried last.
            Literal literal = (Literal) property.value;
            List<Method> ordered = new ArrayList<>();
            for (Method setter : setters) {
                if (!isText(setter.getParameterTypes()[0])) ordered.add(setter);
            }
            for (Method setter : setters) {
                if (isText(setter.getParameterTypes()[0])) ordered.add(setter);
            }
            Exception failure = null;
            for (Method setter : ordered) {
                Object converted;
                try {
                    converted = convert(literal, setter.getParameterTypes()[0]);
                } catch (Exception e) {
                    failure = e;
                    continue;
                }
                invoke(setter, bean, converted);
                return;
            }
            throw new IllegalStateException("value '" + literal.text + "' fits no " + setterName + "(x) of " + bean.getClass().getName(), failure);
        }

        Object value = resolve(property.value, context);
        for (Method setter : setters) {
            Class<?> type = Primitives.wrap(setter.getParameterTypes()[0]);
            if (value == null ? !setter.getParameterTypes()[0].isPrimitive() : type.isInstance(value)) {
                invoke(setter, bean, value);
                return;
            }
        }
        throw new IllegalStateException("value " + value + " fits no " + setterName + "(x) of " + bean.getClass().getName());
    }

    private static void invoke(Method setter, Object bean, Object value) throws Exception {
        try {
            setter.invoke(bean, value);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw e;
        }
    }

    /**
     * The object a value declaration stands for. Literals without a type stay text.
     */
    private Object resolve(ValueDefinition value, @Nullable Context context) {
        if (value instanceof Literal) {
            Literal literal = (Literal) value;
            return literal.type == null ? literal.text : convertTyped(literal);
        }
        if (value instanceof Reference) {
            return getBean(((Reference) value).bean);
        }
        if (value instanceof Definition) {
            return create((Definition) value, context);
        }
        List<Object> list = new ArrayList<>();
        for (ValueDefinition item : ((ListDefinition) value).items) {
            list.add(resolve(item, context));
        }
        return list;
    }

    private Object convertTyped(Literal literal) {
        switch (literal.type) {
            case "string":
                return convert(literal, String.class);
            case "int":
                return convert(literal, Integer.class);
            case "long":
                return convert(literal, Long.class);
            case "float":
                return convert(literal, Float.class);
            case "double":
                return convert(literal, Double.class);
            case "boolean":
                return convert(literal, Boolean.class);
            case "class":
                return convert(literal, Class.class);
            case "resource":
                if (literal.resId == 0) {
                    throw new IllegalStateException("no resource found for: " + literal.text);
                }
                return literal.resId;
            default:
                throw new IllegalStateException("unknown value type: " + literal.type);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Literal literal, Class<?> target) {
        Class<?> type = Primitives.wrap(target);
        Resources resources = applicationContext.getResources();
        if (literal.resId != 0) {
            if (type == Integer.class || type == Object.class) return literal.resId;
            if (type == Long.class) return (long) literal.resId;
            if (isText(type)) return resources.getString(literal.resId);
            if (type == Boolean.class) return resources.getBoolean(literal.resId);
            throw new IllegalArgumentException("resource " + literal.text + " does not convert to " + target.getName());
        }
        String text = literal.text;
        if (isText(type) || type == Object.class) return text;
        if (type == Integer.class) return Integer.decode(text.trim());
        if (type == Long.class) return Long.decode(text.trim());
        if (type == Float.class) return Float.valueOf(text.trim());
        if (type == Double.class) return Double.valueOf(text.trim());
        if (type == Boolean.class) {
            if ("true".equalsIgnoreCase(text.trim())) return Boolean.TRUE;
            if ("false".equalsIgnoreCase(text.trim())) return Boolean.FALSE;
            throw new IllegalArgumentException("not a boolean: " + text);
        }
        if (type == Class.class) {
            try {
                return Class.forName(text.trim());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("class not found: " + text, e);
            }
        }
        if (type.isEnum()) return Enum.valueOf((Class<? extends Enum>) type, text.trim());
        throw new IllegalArgumentException("text does not convert to " + target.getName() + ": " + text);
    }

    private static boolean isText(Class<?> type) {
        return type == String.class || type == CharSequence.class;
    }

    /* parsing */

    private void parse(@XmlRes int xmlResId) {
        XmlResourceParser parser = applicationContext.getResources().getXml(xmlResId);
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "bean".equals(parser.getName())) {
                    Definition definition = parseBean(parser);
                    if (definition.name == null) {
                        throw new IllegalStateException("top-level bean without name: " + definition);
                    }
                    if (definitions.put(definition.name, definition) != null) {
                        throw new IllegalStateException("bean declared twice: " + definition.name);
                    }
                }
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read bean declarations from resource: " + xmlResId, e);
        } finally {
            parser.close();
        }
        if (LogHelper.isEnabled(LogHelper.DEBUG)) {
            LogHelper.log(this, LogHelper.DEBUG, "bean declarations read - count: {0}", definitions.size());
        }
    }

    /**
     * Reads a bean element; the parser stands on its start tag and ends on its end tag.
     */
    private Definition parseBean(XmlResourceParser parser) throws Exception {
        Definition definition = new Definition();
        definition.name = parser.getAttributeValue(null, "name");
        definition.className = parser.getAttributeValue(null, "class");
        definition.factory = parser.getAttributeValue(null, "factory");
        definition.singleton = !"false".equalsIgnoreCase(parser.getAttributeValue(null, "singleton"));
        definition.lazy = "true".equalsIgnoreCase(parser.getAttributeValue(null, "lazy"));
        definition.context = parser.getAttributeValue(null, "context");

        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
            if (event == XmlPullParser.START_TAG) {
                if (!"property".equals(parser.getName())) {
                    throw new IllegalStateException("unexpected element <" + parser.getName() + "> in bean: " + definition);
                }
                definition.properties.add(parseProperty(parser));
            }
        }
        return definition;
    }

    private PropertyDefinition parseProperty(XmlResourceParser parser) throws Exception {
        PropertyDefinition property = new PropertyDefinition();
        property.name = parser.getAttributeValue(null, "name");
        if (property.name == null || property.name.isEmpty()) {
            throw new IllegalStateException("property without name");
        }
        String ref = parser.getAttributeValue(null, "ref");
        if (ref != null) {
            property.value = new Reference(ref);
        } else if (parser.getAttributeValue(null, "value") != null) {
            property.value = parseLiteral(parser);
        }

        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
            if (event == XmlPullParser.START_TAG) {
                if (property.value != null) {
                    throw new IllegalStateException("property with more than one value: " + property.name);
                }
                property.value = parseValue(parser);
            }
        }
        if (property.value == null) {
            throw new IllegalStateException("property without value: " + property.name);
        }
        return property;
    }

    /**
     * Reads a value element (value, ref, bean or list); the parser ends on its end tag.
     */
    private ValueDefinition parseValue(XmlResourceParser parser) throws Exception {
        switch (parser.getName()) {
            case "bean":
                return parseBean(parser);
            case "list": {
                ListDefinition list = new ListDefinition();
                int depth = parser.getDepth();
                int event;
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                        break;
                    }
                    if (event == XmlPullParser.START_TAG) {
                        list.items.add(parseValue(parser));
                    }
                }
                return list;
            }
            case "ref": {
                String bean = parser.getAttributeValue(null, "bean");
                if (bean == null) {
                    throw new IllegalStateException("<ref> without bean attribute");
                }
                skip(parser);
                return new Reference(bean);
            }
            case "value": {
                Literal literal = parseLiteral(parser);
                if (literal.type == null) {
                    literal.type = "string";
                }
                skip(parser);
                return literal;
            }
            default:
                throw new IllegalStateException("unexpected element <" + parser.getName() + ">");
        }
    }

    /**
     * Reads the value and type attributes of the current element. A resource reference is resolved
     * to its id here.
     */
    private Literal parseLiteral(XmlResourceParser parser) {
        Literal literal = new Literal();
        literal.type = parser.getAttributeValue(null, "type");
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("value".equals(parser.getAttributeName(i)) && (parser.getAttributeNamespace(i) == null || parser.getAttributeNamespace(i).isEmpty())) {
                literal.text = parser.getAttributeValue(i);
                literal.resId = parser.getAttributeResourceValue(i, 0);
            }
        }
        if (literal.text == null) {
            literal.text = "";
        }
        if (literal.resId == 0 && literal.text.startsWith("@") && literal.text.length() > 1) {
            String reference = literal.text.substring(1);
            if (reference.matches("\\d+")) {
                literal.resId = Integer.parseInt(reference);
            } else if (reference.contains("/")) {
                literal.resId = applicationContext.getResources().getIdentifier(reference, null, applicationContext.getPackageName());
                if (literal.resId == 0) {
                    throw new IllegalStateException("resource not found: " + literal.text);
                }
            }
        }
        return literal;
    }

    private static void skip(XmlResourceParser parser) throws Exception {
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return;
            }
        }
    }

    /* declarations */

    private interface ValueDefinition {
    }

    private static class Definition implements ValueDefinition {
        String name;
        String className;
        String factory;
        boolean singleton = true;
        boolean lazy;
        String context;
        final List<PropertyDefinition> properties = new ArrayList<>();

        @Override
        public String toString() {
            return (name != null ? name : "(inner bean)") + (className != null ? " [" + className + "]" : "") + (factory != null ? " by factory " + factory : "");
        }
    }

    private static class PropertyDefinition {
        String name;
        ValueDefinition value;
    }

    private static class Literal implements ValueDefinition {
        String text;
        String type;
        int resId;
    }

    private static class Reference implements ValueDefinition {
        final String bean;

        Reference(String bean) {
            this.bean = bean;
        }
    }

    private static class ListDefinition implements ValueDefinition {
        final List<ValueDefinition> items = new ArrayList<>();
    }
}
