/*
 * Resolves Android resources for one context: it looks up drawable and string ids by field name
 * through reflection on a configurable R class, and it caches colors, dimensions, booleans and
 * strings in a static map that every instance shares. Each cached value carries the orientation it
 * was read in, and it is read again once the current orientation differs. String resources
 * containing %s are turned into MessageFormat patterns and cached apart from plain text. The
 * nested DimensionConverter parses dimension strings or resource ids and converts them to pixels
 * through a chained from, to, get sequence.
 */
package ch.srf.android.core.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.BoolRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import ch.srf.android.R;
import ch.srf.android.Srf;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.Compat;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.ReflectionClass;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceHelper extends AbstractHelper {

  /**
   * Maps "<R class name>/<part>" to the nested class found for it; it is static, so a class found
   * by findClass stays available to every instance.
   */
  private static Map<String, Class> resourceClasses = new HashMap<String, Class>();

  static {
    // Pre-seeds the map for the compiled R class, so findClass skips the getDeclaredClasses scan
    // for it.
    resourceClasses.put(R.class.getName() + "/drawable", R.drawable.class);
    resourceClasses.put(R.class.getName() + "/string", R.string.class);
  }

  /**
   * Reflective views of the nested drawable and string classes of the current R; withR rebuilds
   * both.
   */
  @SuppressWarnings("rawtypes")
  private ReflectionClass drawable;
  @SuppressWarnings("rawtypes")
  private ReflectionClass string;
  /**
   * The field initializer runs before the constructor body, so withR(R) below receives this value.
   */
  private Class R = Srf.R_2;

  private DateHelper dateHelper;
  private DimensionConverter dimensionConverter;

  public ResourceHelper(Context context) {
    super();

    setContext(context);

    withR(R);

  }

  /**
   * If findClass finds no matching nested class, the ReflectionClass is built with null.
   */
  public void withR(Class R) {
    this.R = R;
    drawable = new ReflectionClass(findClass(this.R, "drawable"));
    string = new ReflectionClass(findClass(this.R, "string"));
  }

  public ColorStateList getColorStateList(@ColorRes int id) {
    return Compat.getColorStateList(id, getContext());
  }

  /**
   * Returns the color cached for the current orientation; otherwise it reads the color through
   * Compat and stores it under "color/<id>". Returns 0 when nothing is cached and the context has
   * no Resources.
   */
  public @ColorInt int getColor(@ColorRes int id) {
    ResourceEntry<Integer> entry = getFromCache("color", id);

    if (entry == null && getContext().getResources() != null) {
      entry = putToCache("color", id, new ResourceEntry<Integer>(id, Compat.getColor(id, getContext()), AppUtil.getOrientation(getContext())));
    }

    return entry != null ? entry.value : 0;
  }

  /**
   * Reads the int field with this name from the nested drawable class of the current R; returns 0
   * when the lookup yields null.
   */
  public int getDrawableRes(String name) {
    Integer resource = (Integer) drawable.getFieldValue(name);
    return resource != null ? resource.intValue() : 0;
  }

  public Drawable getDrawable(String name) {
    int res = getDrawableRes(name);
    return getDrawable(res);
  }

  public Drawable getDrawable(@DrawableRes int id) {
    return Compat.getDrawable(id, getContext());
  }

  /**
   * Resources.getDimension already returns pixels; the value is cached under "float/<id>".
   */
  public float getDimen(int id) {
    ResourceEntry<Float> entry = getFromCache("float", id);

    if (entry == null && getContext().getResources() != null) {
      entry = putToCache("float", id, new ResourceEntry<Float>(id, getContext().getResources().getDimension(id), AppUtil.getOrientation(getContext())));
    }

    return entry != null ? entry.value : 0;
  }

  /**
   * Created once per helper and then reused. The from and to calls overwrite its fields, so each
   * from-to-get chain replaces the previous result.
   */
  public DimensionConverter getDimensionConverter() {
    if (dimensionConverter == null) {
      dimensionConverter = new DimensionConverter().in(getContext()).withR(R);
    }
    return dimensionConverter;
  }

  /**
   * from(int) sets the source unit to px, so converting to px returns the pixel value unchanged.
   */
  public float getDimenAsPx(@DimenRes int id) {
    return getDimensionConverter().from(id).to(TypedValue.COMPLEX_UNIT_PX).get();
  }

  /**
   * Uses the same cache scheme as getColor under "bool/<id>", and returns false when the value is
   * unavailable.
   */
  public boolean getBoolean(@BoolRes int id) {
    ResourceEntry<Boolean> entry = getFromCache("bool", id);
    
    if (entry == null && getContext().getResources() != null) {
      entry = putToCache("bool", id, new ResourceEntry<Boolean>(id, getContext().getResources().getBoolean(id), AppUtil.getOrientation(getContext())));
    }

    return entry != null ? entry.value : false;
  }

  /**
   * Caches the plain text under "string/<id>"; returns an empty string rather than null when the
   * context has no Resources.
   */
  public @NonNull String getString(@StringRes int id) {
    ResourceEntry<String> entry = getFromCache("string", id);

    if (entry == null && getContext().getResources() != null) {
      entry = putToCache("string", id, new ResourceEntry<String>(id, Compat.getString(id, getContext()), AppUtil.getOrientation(getContext())));
    }

    return entry != null ? entry.value : "";
  }

  public @NonNull String getString(@StringRes int id, Object... args) {

    // Uses its own "pattern/<id>" cache entry, apart from the plain text cached by getString(int).
    ResourceEntry<String> entry = getFromCache("pattern", id);

    if (entry == null && getContext().getResources() != null) {
      entry = new ResourceEntry<String>(id, Compat.getString(id, getContext()), AppUtil.getOrientation(getContext()));

      // replace each %s by {0}, {1}, ... for MessageFormat
      int c = 0;
      // Example: "%s of %s" becomes "{0} of {1}" after two passes; each replaceFirst swaps only
      // the leftmost %s, so the counter numbers the placeholders from left to right.
      while (entry.value.contains("%s")) {
        entry.value = entry.value.replaceFirst("%s", "{" + (c++) + "}");
      }

      // Only the rewritten pattern is cached, so the loop runs once per id and orientation.
      entry = putToCache("pattern", id, entry);
    }

    String formattedEntry = entry != null ? entry.value : "";

    // Without args the pattern comes back unformatted, so "{0}" placeholders remain. With args,
    // apostrophes are doubled so that MessageFormat keeps them as literal text.
    if (args != null && args.length != 0) {
      formattedEntry = MessageFormat.format(formattedEntry.replace("'", "''"), args);
    }

    return formattedEntry;
  }

  /**
   * Returns null, not an empty string, when no string field has this name.
   */
  public @Nullable String getString(String name, Object... args) {
    int res = getStringResource(name);
    return res != 0 ? getString(res, args) : null;
  }

  /**
   * The DateHelper is built on first use with this helper and kept for later calls.
   */
  public String getFormattedDate(Date date) {
    if (dateHelper == null) {
      dateHelper = new DateHelper(this);
    }
    return dateHelper.format(date);
  }

  /**
   * Same field lookup as getDrawableRes, done on the nested string class.
   */
  public int getStringResource(String name) {
    Integer resource = (Integer) string.getFieldValue(name);
    return resource != null ? resource.intValue() : 0;
  }

  /**
   * Returns the first class declared in parent whose name contains partName, e.g. "drawable"
   * matches "...R$drawable". A hit is stored in resourceClasses; a miss returns null and is
   * searched again on the next call.
   */
  @SuppressWarnings("rawtypes")
  private Class findClass(Class parent, String partName) {
    String key = parent.getName() + "/" + partName;

    Class entry = resourceClasses.get(key);
    if (entry != null) {
      return entry;
    }
    for (Class child : parent.getDeclaredClasses()) {
      if (child.getName().lastIndexOf(partName) != -1) {
        resourceClasses.put(key, child);
        return child;
      }
    }
    return null;
  }

  /**
   * Static cache keyed "<kind>/<id>", e.g. "bool/42", shared by all ResourceHelper instances;
   * putToCache only overwrites entries and never removes them.
   */
  private static Map<String, ResourceEntry> cachedResources = new HashMap<String, ResourceEntry>();

  @SuppressWarnings("unchecked")
  private <T> ResourceEntry<T> putToCache(String cacheId, int id, ResourceEntry entry) {
    cachedResources.put(cacheId + "/" + id, entry);
    return entry;
  }

  @SuppressWarnings("unchecked")
  private <T> ResourceEntry<T> getFromCache(String cacheId, int id) {
    ResourceEntry entry = cachedResources.get(cacheId + "/" + id);
    // An entry read in another orientation counts as a miss, so the caller reloads the value and
    // putToCache replaces the entry.
    if (entry != null && entry.orientation != AppUtil.getOrientation(getContext())) {
      entry = null;
    }
    return entry;
  }

  /**
   * The value field is mutable so that getString can rewrite a pattern in place before caching it.
   */
  static class ResourceEntry<T> {
    int resId;
    T value;
    int orientation;

    ResourceEntry(int resId, T value, int orientation) {
      this.resId = resId;
      this.value = value;
      this.orientation = orientation;
    }
  }

  public static class DimensionConverter {

    /**
     * Maps lower-case unit suffixes to TypedValue constants; "dip" and "dp" map to the same unit.
     */
    public static final Map<String, Integer> dimensionConstantLookup = initDimensionConstantLookup();

    private static Map<String, Integer> initDimensionConstantLookup() {
      Map<String, Integer> dimensionConstantLookup = new HashMap<>();
      dimensionConstantLookup.put("px", TypedValue.COMPLEX_UNIT_PX);
      dimensionConstantLookup.put("dip", TypedValue.COMPLEX_UNIT_DIP);
      dimensionConstantLookup.put("dp", TypedValue.COMPLEX_UNIT_DIP);
      dimensionConstantLookup.put("sp", TypedValue.COMPLEX_UNIT_SP);
      dimensionConstantLookup.put("pt", TypedValue.COMPLEX_UNIT_PT);
      dimensionConstantLookup.put("in", TypedValue.COMPLEX_UNIT_IN);
      dimensionConstantLookup.put("mm", TypedValue.COMPLEX_UNIT_MM);
      return Collections.unmodifiableMap(dimensionConstantLookup);
    }

    private Class R;
    private Context context;
    private float value;
    private Integer unit;
    private float result;
    /**
     * Matches an unsigned number, optional spaces and then letters: " 12.5 dp " gives group 1
     * "12.5" and group 3 "dp". Negative numbers do not match.
     */
    private static final Pattern DIMENSION_PATTERN = Pattern.compile("^\\s*(\\d+(\\.\\d+)*)\\s*([a-zA-Z]+)\\s*$");

    DimensionConverter() {
    }

    public DimensionConverter in(Context context) {
      this.context = context;
      return this;
    }

    public DimensionConverter withR(Class R) {
      this.R = R;
      return this;
    }

    public DimensionConverter from(@DimenRes int res) {
      // getDimen already yields pixels, so the source unit is px.
      value = ContextUtil.getResourceHelper(context).getDimen(res);
      unit = TypedValue.COMPLEX_UNIT_PX;
      return this;
    }

    public DimensionConverter from(String value) {
      Matcher m = DIMENSION_PATTERN.matcher(value);
      if (m.matches()) {
        this.value = Float.valueOf(m.group(1));
        // Lower-cased with Locale.ROOT, so "DP" and "Dp" also find their entry whatever the device
        // locale is.
        String unitString = m.group(3).toLowerCase(Locale.ROOT);
        unit = dimensionConstantLookup.get(unitString);
        if (unit == null) {
          throw new NumberFormatException(); // unknown unit (or type of dimension)
        }
      } else if (value.startsWith("@")) {
        this.value = ContextUtil.getResourceHelper(context).getDimen(Integer.parseInt(value.substring(1)));
        unit = TypedValue.COMPLEX_UNIT_PX;
      } else {
        throw new NumberFormatException(); // not a valid dimension
      }
      return this;
    }

    public DimensionConverter to(int unit) {
      if (unit == TypedValue.COMPLEX_UNIT_PX) {
        // Uses the system display metrics, not those of the stored context; for example, 10 dp at
        // density 2.0 gives 20.0 px.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        result = TypedValue.applyDimension(this.unit, value, metrics);
      } else {
        // Any target unit other than px throws, so this converter only produces pixel values.
        throw new UnsupportedOperationException("Unit not supported yet: " + unit);
      }

      return this;
    }

    /**
     * Returns 0 until to has run at least once on this converter.
     */
    public float get() {
      return result;
    }
  }
}
