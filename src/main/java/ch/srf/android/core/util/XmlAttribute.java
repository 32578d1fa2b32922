/*
 * Describes one XML attribute (its name, value type, namespace, and the generated resource classes
 * that hold its attr id) and reads its typed value for a view being inflated. Callers chain
 * in(Context) and from(AttributeSet) on an instance, then call get(). get() first parses the raw
 * value from the attribute set. If that yields nothing and the tag carries a style, it falls back
 * to resolving the same attribute through that style with fetch(). fetch() needs the attr id,
 * which getAttributeRef() finds by reflection over the configured resource classes and caches in a
 * shared static map of ResourceField entries. The builder methods mutate and return the same
 * instance, so on the shared constants each from or in call replaces the state an earlier caller
 * set.
 */
package ch.srf.android.core.util;

import android.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.ResourceHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class XmlAttribute<T> {


    /**
     * Framework attributes are queried in the Android namespace, and their attr id is searched
     * first in the platform attr class, then in the library's own.
     */
    public static final XmlAttribute<String> ANDROID_NAME = new XmlAttribute<String>("name", "string")
            .in("http://schemas.android.com/apk/res/android")
            .with(R.attr.class, ch.srf.android.R.attr.class);
    public static final XmlAttribute<String> ANDROID_FONT_FAMILY = new XmlAttribute<String>("fontFamily", "string")
            .in("http://schemas.android.com/apk/res/android")
            .with(R.attr.class, ch.srf.android.R.attr.class);
    public static final XmlAttribute<Integer> ANDROID_TEXT_COLOR = new XmlAttribute<Integer>("textColor", "color")
            .in("http://schemas.android.com/apk/res/android")
            .with(R.attr.class, ch.srf.android.R.attr.class);
    public static final XmlAttribute<Integer> ANDROID_TEXT_COLOR_HIGHLIGHT = new XmlAttribute<Integer>("textColorHighlight", "color")
            .in("http://schemas.android.com/apk/res/android")
            .with(R.attr.class, ch.srf.android.R.attr.class);
    /**
     * A tag's style attribute has no namespace prefix, hence the null namespace; get() also uses
     * this constant to read a tag's style reference during the style fallback.
     */
    public static final XmlAttribute<Integer> STYLE = new XmlAttribute<Integer>("style", "resource")
            .in((String)null)
            .with(R.attr.class, ch.srf.android.R.attr.class);

    /**
     * The attributes below keep the default app namespace and resolve their attr id only from the
     * library's attr class.
     */
    public static final XmlAttribute<String> EXPOSE_ATTRS = new XmlAttribute<String>("exposeAttributes", "string")
            .with(ch.srf.android.R.attr.class);
    public static final XmlAttribute<Integer> PRESSED_ELEVATION_Z = new XmlAttribute<Integer>("pressedElevationZ", "dimension")
            .with(ch.srf.android.R.attr.class);
    public static final XmlAttribute<Integer> PRESSED_ELEVATION_ZY = new XmlAttribute<Integer>("pressedElevationZY", "dimension")
            .with(ch.srf.android.R.attr.class);
    public static final XmlAttribute<String> ACCESSIBILITY_CONTEXT = new XmlAttribute<String>("accessibilityContext", "string")
            .with(ch.srf.android.R.attr.class);
    public static final XmlAttribute<String> ACCESSIBILITY_NAME = new XmlAttribute<String>("accessibilityName", "string")
            .with(ch.srf.android.R.attr.class);
    public static final XmlAttribute<String> ACCESSIBILITY_ROLE = new XmlAttribute<String>("accessibilityRole", "string")
            .with(ch.srf.android.R.attr.class);
    public static final XmlAttribute<Float> ASPECT_RATIO_WIDTH = new XmlAttribute<Float>("aspectRatioWidth", "float")
            .with(ch.srf.android.R.attr.class);
    public static final XmlAttribute<Float> ASPECT_RATIO_HEIGHT = new XmlAttribute<Float>("aspectRatioHeight", "float")
            .with(ch.srf.android.R.attr.class);
    public static final XmlAttribute<Integer> MIN_HEIGHT = new XmlAttribute<Integer>("minHeight", "dimension")
            .with(ch.srf.android.R.attr.class);
    public static final XmlAttribute<Integer> OVERLAY_COLOR = new XmlAttribute<Integer>("overlayColor", "color")
            .with(ch.srf.android.R.attr.class);
    public static final XmlAttribute<Float> PERCENTAGE_WIDTH = new XmlAttribute<Float>("percentageWidth", "float")
            .with(ch.srf.android.R.attr.class);
    public static final XmlAttribute<Drawable> SRC_REF = new XmlAttribute<Drawable>("srcRef", "drawable")
            .with(ch.srf.android.R.attr.class);

    /**
     * Cache of reflected attr ids keyed by "name/fully qualified class name" and shared by all
     * instances; entries that failed to resolve stay cached as invalid, so a missing field is
     * reflected on only once.
     */
    private static final Map<String, ResourceField> RESOURCE_FIELDS = new HashMap<>();

    /**
     * Matches theme references of the form "?attr/…"; getAttributeRef() takes the part after the
     * last slash as the attribute name.
     */
    private static Pattern ATTR_PATTERN = Pattern.compile("\\?attr\\/.*");

    /**
     * Default namespace for app-defined attributes; in(String) overrides it, and null selects
     * unprefixed attributes.
     */
    private String namespace = "http://schemas.android.com/apk/res-auto";
    private String name;
    private String type;

    /**
     * Searched in array order, and the first class declaring a matching field supplies the attr
     * id.
     */
    private Class<?>[] resourceClasses = new Class[0];

    private AttributeSet attrs;
    /**
     * Held weakly, so this instance does not keep the context from being collected; get() and
     * fetch() check it with ContextUtil.isObsolete before use.
     */
    private WeakReference<Context> context;

    public XmlAttribute(final String name, final String type) {

        this.name = name;
        this.type = type;
    }

    public XmlAttribute<T> with(final Class<?> resourceClass) {
        // Replaces any previously configured classes rather than adding to them.
        this.resourceClasses = new Class[] { resourceClass };
        return this;
    }

    public XmlAttribute<T> with(final Class<?>... resourceClasses) {
        this.resourceClasses = resourceClasses;
        return this;
    }

    public XmlAttribute<T> from(final AttributeSet attrs) {
        this.attrs = attrs;
        return this;
    }

    public XmlAttribute<T> in(final String namespace) {
        this.namespace = namespace;
        return this;
    }

    public XmlAttribute<T> in(final Context context) {
        this.context = new WeakReference<Context>(context);
        return this;
    }

    /**
     * True only when a raw value is present on the tag itself; values supplied only through a
     * style are not seen here.
     */
    public boolean exists() {
        return this.attrs != null && this.attrs.getAttributeValue(this.namespace, this.name) != null;
    }

    @Nullable
    public T get() {

        // Without an attribute set there is nothing to read; the context check guards the resource
        // helper and the style lookups below.
        if (this.attrs == null || ContextUtil.isObsolete(this.context.get())) {
            return null;
        }

        ResourceHelper resourceHelper = ContextUtil.getResourceHelper(this.context.get());

        // Marks the lookup of the style attribute itself, which must not start the inherited-style
        // fallback, or get() on STYLE would call itself again.
        final boolean isStyle = this.STYLE.name.equals(this.name);

        return Functions.checkedException(() -> {

                T attribute = null;

                switch (XmlAttribute.this.type) {
                    case "resource":
                        // -1 is the "not a resource reference" default, so a plain literal leaves
                        // the result null.
                        int resId = XmlAttribute.this.attrs.getAttributeResourceValue(XmlAttribute.this.namespace, XmlAttribute.this.name, -1);
                        if (resId != -1) {
                            attribute = (T) ((Integer)resId);
                        }
                        break;
                    case "color":
                        String colorString = XmlAttribute.this.attrs.getAttributeValue(XmlAttribute.this.namespace, XmlAttribute.this.name);
                        if (colorString != null) {
                            // A resource reference arrives as "@" followed by the decimal resource
                            // id, which is parsed and resolved to a color; a "?" theme reference
                            // is skipped and left null so the style fallback may supply it.
                            if (colorString.startsWith("@")) {
                                attribute = (T) ((Integer)resourceHelper.getColor(Integer.parseInt(colorString.substring(1))));
                            }
                            else if (!colorString.startsWith("?")) {
                                // Any other literal is read as an int color, with 0 as the
                                // default.
                                attribute = (T) ((Integer)XmlAttribute.this.attrs.getAttributeIntValue(XmlAttribute.this.namespace, XmlAttribute.this.name, 0));
                            }
                        }
                        break;
                    case "boolean":
                        // Booleans are never null: an absent attribute yields false, so the style
                        // fallback below never runs for this type.
                        if (XmlAttribute.this.attrs.getAttributeBooleanValue(XmlAttribute.this.namespace, XmlAttribute.this.name, false)) {
                            attribute = (T) ((Boolean)true);
                        }
                        else {
                            attribute = (T) ((Boolean)false);
                        }
                        break;
                    case "colorStateList":
                        int colorStateListRes = XmlAttribute.this.attrs.getAttributeResourceValue(XmlAttribute.this.namespace, XmlAttribute.this.name, -1);
                        if (colorStateListRes != -1) {
                            attribute = (T)resourceHelper.getColorStateList(colorStateListRes);
                        }
                        break;
                    case "float":
                        // -1f doubles as the "absent" marker, so an attribute whose value really
                        // is -1 is treated as missing.
                        float attributeFloat = XmlAttribute.this.attrs.getAttributeFloatValue(XmlAttribute.this.namespace, XmlAttribute.this.name, -1f);
                        if (attributeFloat != -1f) {
                            attribute = (T) ((Float)attributeFloat);
                        }
                        break;
                    case "drawable":
                        int drawbaleRes = XmlAttribute.this.attrs.getAttributeResourceValue(XmlAttribute.this.namespace, XmlAttribute.this.name, -1);
                        if (drawbaleRes != -1) {
                            attribute = (T)resourceHelper.getDrawable(drawbaleRes);
                        }
                        break;
                    case "dimension":
                        String dimensionString = XmlAttribute.this.attrs.getAttributeValue(XmlAttribute.this.namespace, XmlAttribute.this.name);
                        if (dimensionString != null) {
                            // The raw text is run through the resource helper's dimension
                            // converter, and the result is truncated to an int.
                            attribute = (T) ((Integer)(int)resourceHelper.getDimensionConverter().from(dimensionString).to(0).get());
                        }
                        break;
                    default:
                        // Any other type, including "string", returns the raw attribute text.
                        attribute = (T) XmlAttribute.this.attrs.getAttributeValue(XmlAttribute.this.namespace, XmlAttribute.this.name);
                        break;
                }

                // Check if we have a style attribute
                if (XmlAttribute.this.attrs.getStyleAttribute() != 0) {
                    // If we don't have yet a value, maybe it is defined in style.
                    if (attribute == null) {
                        // getStyleAttribute() is the resource id given by the tag's style
                        // attribute; this attribute is then looked up inside that style.
                        attribute = fetch(XmlAttribute.this.attrs.getStyleAttribute());
                    }
                    // If we still don't have a value, maybe it is defined in inherited style
                    if (attribute == null && !isStyle) {
                        // Reads the tag's style attribute through the shared STYLE constant,
                        // rebinding its context and attribute set, and looks this attribute up in
                        // that style resource; a null result makes fetch() return null.
                        Integer styleResource = XmlAttribute.this.STYLE.in(XmlAttribute.this.context.get()).from(XmlAttribute.this.attrs).get();
                        attribute = fetch(styleResource);
                    }
                }

                return attribute;
        }, StringUtils.format("try to access attribute - name: {0}, type: {1}, namespace: {2}", this.name, this.type, this.namespace));
    }

    /**
     * Returns the attr id used to query a style for this attribute, or -1 when no configured
     * resource class declares a field of that name.
     */
    private int getAttributeRef() {

        String attributeName = XmlAttribute.this.name;

        // If we got a "?attr" reference (e.g. ?attr/ros_backgroundColor), we take the name of it..
        String attributeValue = attrs.getAttributeValue(this.namespace, this.name);
        if (attributeValue != null && ATTR_PATTERN.matcher(attributeValue).matches()) {
            // Example: "?attr/ros_backgroundColor" yields "ros_backgroundColor", so the referenced
            // attribute is looked up instead of this one.
            attributeName = attributeValue.substring(attributeValue.lastIndexOf("/")+1);
        }

        Integer attr = null;

        for (Class<?> resourceClass : resourceClasses) {

            ResourceField attrField = new ResourceField(attributeName, resourceClass);

            // Put-if-absent and then re-read, so the cached instance, already reflected once, is
            // used and the fresh one is dropped.
            if (RESOURCE_FIELDS.get(attrField.getKey()) == null) {
                RESOURCE_FIELDS.put(attrField.getKey(), attrField);
            }

            attrField = RESOURCE_FIELDS.get(attrField.getKey());

            // A class without the field leaves its entry invalid, and the loop moves on to the
            // next class.
            if (attrField != null && attrField.isValid()) {
                attr = attrField.getResId();
                break;
            }
        }

        if (attr != null) {
            return attr;
        }

        return -1;
    }

    /**
     * Reads this attribute's value from the given style resource through a one-element TypedArray,
     * so every read uses index 0; the defaults mirror get() so that absence yields null.
     */
    private T fetch(@Nullable final Integer styleResource) {

        if (styleResource == null || ContextUtil.isObsolete(this.context.get())) {
            return null;
        }

        Integer attr = getAttributeRef();

        // obtainStyledAttributes resolves the attr within the style resource; the array must be
        // recycled after reading.
        TypedArray styleArra = XmlAttribute.this.context.get().obtainStyledAttributes(styleResource, new int[] { attr });

        T attribute = null;


        switch (XmlAttribute.this.type) {
            case "resource":
                int resId = styleArra.getResourceId(0, -1);
                if (resId != -1) {
                    attribute = (T) ((Integer)resId);
                }
                break;
            case "color":
                int color = styleArra.getColor(
                        0, 0);
                // 0 counts as absent, so a fully transparent black defined in the style is
                // reported as null.
                if (color != 0) {
                    attribute = (T) ((Integer)color);
                }
                break;
            case "boolean":
                // Always non-null; a missing entry reads as false.
                attribute = (T) ((Boolean)styleArra.getBoolean(0, false));
                break;
            case "colorStateList":
                attribute = (T)styleArra.getColorStateList(0);
                break;
            case "float":
                float attributeFloat = styleArra.getFloat(0, -1f);
                if (attributeFloat != -1f) {
                    attribute = (T) ((Float)attributeFloat);
                }
                break;
            case "drawable":
                attribute = (T)styleArra.getDrawable(0);
                break;
            case "dimension":
                // getDimensionPixelSize converts the value to whole pixels; -1 marks a missing
                // value.
                int attributeDimension = styleArra.getDimensionPixelSize(0, -1);
                if (attributeDimension != -1) {
                    attribute = (T) ((Integer)attributeDimension);
                }
                break;
            default:
                attribute = (T) styleArra.getString(0);
                break;
        }

        // Returns the array to the framework pool after all reads; it must not be used afterwards.
        styleArra.recycle();

        return attribute;
    }

    /**
     * Lazily resolves one static int field, such as an attr id, on a generated resource class by
     * reflection and remembers the outcome.
     */
    static class ResourceField {
        String name;
        Class<?> resourceClass;
        Integer resId;
        boolean isInitialized;
        boolean isValid;

        ResourceField(final String name, final Class<?> resourceClass) {
            this.name = name;
            this.resourceClass = resourceClass;
            this.isValid = false;
        }

        private void init() {
            try {
                // The field is static, so the object passed to get() is ignored; a missing field
                // or a non-Integer value throws, and the exception is logged.
                this.resId = (Integer)this.resourceClass.getField(this.name).get(resourceClass);
                this.isValid = true;
            }
            catch (Exception ex) {
                LogHelper.log(this, LogHelper.INFO, ex.getMessage());
            }
            finally {
                // Set in finally so that a failed lookup is not retried; the entry simply stays
                // invalid.
                isInitialized = true;
            }
        }

        public boolean isValid () {
            if (!this.isInitialized) {
                init();
            }
            return this.isValid;
        }

        public int getResId() {
            if (!this.isInitialized) {
                init();
            }
            // -1 when the field could not be read.
            return this.resId != null ? this.resId : -1;
        }

        /**
         * Cache key; for example, name "foo" in class a.b.R$attr gives "foo/a.b.R$attr".
         */
        public String getKey() {
            return name + "/" + resourceClass.getName();
        }


        @Override
        @NonNull
        public String toString() {
            return getKey();
        }
    }


}
