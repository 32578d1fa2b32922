/*
 * Base machinery for analytics events: each event holds labels in one map keyed by target-specific
 * raw names, and code sets them through logical keys that a static per-target table translates.
 * doPrepare builds an event from an AnalyticsContext in a fixed order: pretty title and levels,
 * then referrer and module labels for page views or labels inherited from the last page view, then
 * attached events, the subclass hook, and finally the registered dynamic labels, which derive
 * further raw labels from those already present. publish posts the event to the main looper, and
 * run pushes it onto the EventBus. EventName turns an event's levels and title into a dotted,
 * lower-case identifier, which is used as the referrer when a page view has no name label.
 */
package ch.srf.android.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ch.srf.android.analytics.tracker.Tracker;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.support.ActivityLifeCycleSupport;
import ch.srf.android.core.util.ArrayUtils;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.JsonAccessor;
import ch.srf.android.eco.SrfApp;
import ch.srf.android.urbanairship.notification.IntentReceiver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Subclasses supply onPrepare, and may override afterPrepare, to fill in labels. Runnable lets the
 * event post itself to a Handler. Equality ignores target, model and the push, hidden and
 * page-view flags.
 */
public abstract class AnalyticsEvent<Model> implements EventBus.Consumer, Cloneable, Runnable {

    public static final String TARGET_COMSCORE = "comscore";
    public static final String TARGET_TAG_COMMANDER = "tagCommander";

    public static final String LABEL_NAME = "name";
    public static final String LABEL_CONTENT_FILTER = "contentFilter";
    public static final String LABEL_CATEGORY = "category";
    public static final String LABEL_CATEGORY_1 = "category1";
    public static final String LABEL_CATEGORY_2 = "category2";
    public static final String LABEL_CATEGORY_3 = "category3";
    public static final String LABEL_CATEGORY_4 = "category4";

    public static final String LABEL_CONTENT_ID = "contentId";
    public static final String LABEL_CONTENT_TYPE = "contentType";

    public static final String LABEL_EVENT_GROUP = "eventGroup";
    public static final String LABEL_EVENT_NAME = "eventName";
    public static final String LABEL_EVENT_VALUE = "eventValue";
    public static final String LABEL_EVENT_TYPE = "eventType";

    public static final String LABEL_LAYOUT = "layout";

    public static final String LABEL_LEVEL_1 = "level1";
    public static final String LABEL_LEVEL_2 = "level2";
    public static final String LABEL_LEVEL_3 = "level3";
    public static final String LABEL_LEVEL_4 = "level4";
    public static final String LABEL_LEVEL_5 = "level5";

    public static final String LABEL_MODULE_1 = "module1";
    public static final String LABEL_MODULE_2 = "module2";
    public static final String LABEL_MODULE_3 = "module3";
    public static final String LABEL_MODULE_4 = "module4";

    public static final String LABEL_PUBLICATION_DATE = "publicationDate";
    public static final String LABEL_PUBLICATION_TIME = "publicationTime";

    public static final String LABEL_USER_SETTINGS = "user_settings";

    public static final String LABEL_REFERRER = "referrer";
    public static final String LABEL_SPECIAL = "special";
    public static final String LABEL_TITLE = "title";
    public static final String LABEL_TITLE_PRETTY = "titlePretty";

    /**
     * Shared by every event: target name, then logical key, then raw label key. It is filled in
     * the static block and by addLabelMapping.
     */
    private static final Map<String, Map<String, String>> LABEL_MAPPING = new HashMap<>();
    /**
     * Generators keyed by the raw label name each one writes, so registering a second generator
     * with the same name replaces the first. This is a HashMap, so doPrepare runs the generators
     * in no defined order, and a generator that reads another generator's output sees it only if
     * it is already present.
     */
    private static final Map<String, DynamicLabel> DYNAMIC_LABELS = new HashMap<>();

    /**
     * Logical keys that are not copied from the last page view onto a non-page-view event, so that
     * event does not take over the page's referrer or module labels.
     */
    private static final List<String> IGNORE_LABEL_KEYS = Arrays.asList(
            LABEL_REFERRER, LABEL_MODULE_1, LABEL_MODULE_2, LABEL_MODULE_3, LABEL_MODULE_4
    );

    static {
        // Mapping for TARGET_COMSCORE. LABEL_TITLE and LABEL_TITLE_PRETTY both map to "srg_title",
        // so setting either one writes the same raw entry.
        addLabelMapping(LABEL_CONTENT_ID, "srg_a_id", TARGET_COMSCORE);
        addLabelMapping(LABEL_CATEGORY, "category", TARGET_COMSCORE);
        addLabelMapping(LABEL_CATEGORY_1, "srg_ccategory1", TARGET_COMSCORE);
        addLabelMapping(LABEL_CATEGORY_2, "srg_ccategory2", TARGET_COMSCORE);
        addLabelMapping(LABEL_CATEGORY_3, "srg_ccategory3", TARGET_COMSCORE);
        addLabelMapping(LABEL_CATEGORY_4, "srg_ccategory4", TARGET_COMSCORE);
        addLabelMapping(LABEL_CONTENT_TYPE, "srg_ctype", TARGET_COMSCORE);
        addLabelMapping(LABEL_EVENT_GROUP, "srg_evgroup", TARGET_COMSCORE);
        addLabelMapping(LABEL_EVENT_NAME, "srg_evname", TARGET_COMSCORE);
        addLabelMapping(LABEL_EVENT_VALUE, "srg_evvalue", TARGET_COMSCORE);
        addLabelMapping(LABEL_LAYOUT, "srg_layout", TARGET_COMSCORE);
        addLabelMapping(LABEL_LEVEL_1, "srg_n1", TARGET_COMSCORE);
        addLabelMapping(LABEL_LEVEL_2, "srg_n2", TARGET_COMSCORE);
        addLabelMapping(LABEL_LEVEL_3, "srg_n3", TARGET_COMSCORE);
        addLabelMapping(LABEL_LEVEL_4, "srg_n4", TARGET_COMSCORE);
        addLabelMapping(LABEL_MODULE_1, "srg_mod1", TARGET_COMSCORE);
        addLabelMapping(LABEL_MODULE_2, "srg_mod2", TARGET_COMSCORE);
        addLabelMapping(LABEL_NAME, "name", TARGET_COMSCORE);
        addLabelMapping(LABEL_PUBLICATION_DATE, "srg_pub_d", TARGET_COMSCORE);
        addLabelMapping(LABEL_PUBLICATION_TIME, "srg_pub_t", TARGET_COMSCORE);
        addLabelMapping(LABEL_REFERRER, "srg_referrer", TARGET_COMSCORE);
        addLabelMapping(LABEL_TITLE, "srg_title", TARGET_COMSCORE);
        addLabelMapping(LABEL_TITLE_PRETTY, "srg_title", TARGET_COMSCORE);
        addLabelMapping(LABEL_CONTENT_FILTER, "srg_contentfilter", TARGET_COMSCORE);

        // Mapping for TARGET_TAG_COMMANDER. It has LABEL_EVENT_TYPE, LABEL_LEVEL_5,
        // LABEL_MODULE_3, LABEL_MODULE_4 and LABEL_USER_SETTINGS, which the other target lacks, so
        // setLabel drops those keys for TARGET_COMSCORE. It has no LABEL_CATEGORY entry.
        addLabelMapping(LABEL_CONTENT_ID, "content_id", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_CATEGORY_1, "content_category_1", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_CATEGORY_2, "content_category_2", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_CATEGORY_3, "content_category_3", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_CATEGORY_4, "content_category_4", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_CONTENT_TYPE, "content_page_type", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_EVENT_GROUP, "event_source", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_EVENT_NAME, "event_name", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_EVENT_VALUE, "event_value", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_EVENT_TYPE, "event_type", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_LAYOUT, "content_layout_name", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_LEVEL_1, "navigation_level_1", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_LEVEL_2, "navigation_level_2", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_LEVEL_3, "navigation_level_3", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_LEVEL_4, "navigation_level_4", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_LEVEL_5, "navigation_level_5", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_MODULE_1, "srg_mod1", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_MODULE_2, "srg_mod2", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_MODULE_3, "srg_mod3", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_MODULE_4, "srg_mod4", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_PUBLICATION_DATE, "content_publication_date", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_PUBLICATION_TIME, "content_publication_time", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_REFERRER, "srg_referrer", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_TITLE, "content_title", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_TITLE_PRETTY, "content_title_pretty", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_USER_SETTINGS, "user_settings", TARGET_TAG_COMMANDER);
        addLabelMapping(LABEL_CONTENT_FILTER, "navigation_content_filter", TARGET_TAG_COMMANDER);

        // Every generator registered here is bound to TARGET_TAG_COMMANDER, so doPrepare applies
        // them only to events with that target.
        addDynamicLabel(new TCContentTitle());
        addDynamicLabel(new TCNavigationPropertyType());
        addDynamicLabel(new TCNavigationEnvironment());
        addDynamicLabel(new TCContentPublicationDateConcatenated());
        addDynamicLabel(new TCContentPublicationTimeConcatenated());
        addDynamicLabel(new TCContentPublicationDateTimeConcatenated());
        // Removing and then adding leaves both content id generators registered when the class
        // loads.
        setAutoGenerateContentId(false);
        setAutoGenerateContentId(true);
    }

    private OnSentListener<Model> onSentListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String target;

    private String title;
    private String type;
    /**
     * -1 keeps all context levels. Any other value is an index into them; see setMaxLevel.
     */
    private int maxLevel = -1;

    /**
     * Keys are raw, target-specific names such as "navigation_level_1", not the LABEL_ constants.
     */
    private Map<String, String> labels = new HashMap<>();

    private Model model;
    private boolean isPageView;
    private boolean isHidden;
    private boolean isPush;
    private String[] levels;

    /**
     * Events merged in through with(). Only their onPrepare runs during doPrepare.
     */
    private List<AnalyticsEvent<?>> others = new ArrayList<>();

    public AnalyticsEvent(String title, Model model) {
        this.model = model;
        setTitle(title);
    }

    /**
     * New generator instances are built on every call only to get their names. Disabling removes
     * those names from the shared registry, so the change affects every event prepared afterwards.
     */
    public static void setAutoGenerateContentId(boolean autoGenerate) {
        DynamicLabel cscontentId = new CSContentId();
        DynamicLabel tccontentId = new TCContentId();
        if (autoGenerate) {
            addDynamicLabel(tccontentId);
            addDynamicLabel(cscontentId);
        } else {
            DYNAMIC_LABELS.remove(tccontentId.name);
            DYNAMIC_LABELS.remove(cscontentId.name);
        }
    }

    /**
     * Returns the shared inner map itself, not a copy, so changes to it change the translation for
     * every event. Returns null for a target that has no mapping.
     */
    public static Map<String, String> getLabelMapping(String target) {
        return LABEL_MAPPING.get(target);
    }

    public static void addDynamicLabel(DynamicLabel dynamicLabel) {
        DYNAMIC_LABELS.put(dynamicLabel.name, dynamicLabel);
    }

    /**
     * Creates the target's inner map on first use. A later call with the same key and target
     * replaces the raw name. requireNonNull cannot fail here because the map was created just
     * above.
     */
    public static void addLabelMapping(String key, String label, String target) {
        if(LABEL_MAPPING.get(target) == null) {
            LABEL_MAPPING.put(target, new HashMap<>());
        }
        Objects.requireNonNull(LABEL_MAPPING.get(target)).put(key, label);
    }

    public void setOnSentListener(OnSentListener<Model> onSentListener) {
        this.onSentListener = onSentListener;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }

    /**
     * The order of steps matters: each later step can overwrite raw labels written by an earlier
     * one, except that dynamic labels built with overwriteExistingLabel false fill only empty
     * slots.
     */
    protected final AnalyticsEvent<Model> doPrepare(AnalyticsContext context) {

        // Defaults the pretty title to the title only when none was set. If target has no mapping,
        // getLabel returns null and setLabel does nothing, so this step has no effect.
        if(getTitle() != null && getLabel(LABEL_TITLE_PRETTY) == null) {
            setLabel(LABEL_TITLE_PRETTY, getTitle());
        }

        // Example: with maxLevel 1 and four context levels, the subarray bounds are 0 and 2. A
        // maxLevel equal to or above the level count, or -1, keeps the whole array.
        String[] levels = context.getLevels();
        if (getMaxLevel() != -1 && getMaxLevel() < levels.length) {
            setLevels(ArrayUtils.subarray(levels, 0, getMaxLevel() + 1));
        } else {
            setLevels(levels);
        }

        // The last page view is looked up per target, so events for the two targets keep separate
        // referrer chains.
        AnalyticsEvent<?> lastPageViewEvent = context.getLastPageViewEvent(getTarget());
        if (isPageView()) {
            referTo(context);
        } else if (lastPageViewEvent != null) {
            // Ignore keys are translated with this event's target, so they match only raw labels
            // written under the same target's names.
            addRawLabels(lastPageViewEvent.getRawLabels(), IGNORE_LABEL_KEYS);
        }

        // Calls onPrepare, not doPrepare, on the attached events, so they get no levels, referrer
        // or dynamic labels of their own. Their raw labels then overwrite any same-named labels
        // already set here.
        for (AnalyticsEvent<?> event : others) {
            event.onPrepare(context);
            addRawLabels(event.getRawLabels());
        }

        // Computed again on every prepare from the Android context, not kept from an earlier run.
        setIsPush(isReferredFromPush(context.getContext()));

        // Runs after the inherited and attached labels so that subclass values win, and before the
        // dynamic labels so that the generators can read what the subclass set.
        onPrepare(context);

        for(String name : DYNAMIC_LABELS.keySet()) {
            DynamicLabel dynamicLabel = DYNAMIC_LABELS.get(name);
            // A generator with a null target applies to all events. For an event whose target is
            // null, only null-target generators run.
            if(dynamicLabel != null && (dynamicLabel.target == null || dynamicLabel.target.equals(getTarget()))) {
                dynamicLabel.append(this);
            }
        }

        // Runs after the dynamic labels, so a hidden event without a title takes its event-name
        // label, looked up through this event's target mapping.
        if (isHidden() && getTitle() == null) setTitle(getLabel(LABEL_EVENT_NAME));

        afterPrepare(context);

        return this;
    }

    /**
     * The referrer is the last page view's name label if it has one. Otherwise it is an EventName
     * built from that event's levels and title.
     */
    AnalyticsEvent<Model> referTo(AnalyticsContext context) {

        AnalyticsEvent<?> lastPageViewEvent = context.getLastPageViewEvent(getTarget());
        if(lastPageViewEvent != null) {
            if (lastPageViewEvent.getLabel(LABEL_NAME) != null) {
                setLabel(LABEL_REFERRER, lastPageViewEvent.getLabel(LABEL_NAME));
            } else {
                setLabel(LABEL_REFERRER, new EventName(lastPageViewEvent).toString());
            }
        }

        // setLabel skips null values, so a module the context does not provide leaves any existing
        // module label as it is.
        setLabel(LABEL_MODULE_1, context.getModule1());
        setLabel(LABEL_MODULE_2, context.getModule2());
        setLabel(LABEL_MODULE_3, context.getModule3());
        setLabel(LABEL_MODULE_4, context.getModule4());

        // Context labels use logical keys. Keys with no mapping for this target are dropped by
        // setLabel.
        Map<String, String> contextLabels = context.getContextLabels();
        for (String key: contextLabels.keySet()){
            setLabel(key, contextLabels.get(key));
        }

        return this;
    }

    protected void afterPrepare(AnalyticsContext context) {
    }

    protected abstract void onPrepare(AnalyticsContext context);

    /**
     * Example: with target TARGET_TAG_COMMANDER, LABEL_LEVEL_1 becomes "navigation_level_1". When
     * target is null or unknown this returns null, and that makes getLabel, setLabel and
     * removeLabel do nothing.
     */
    protected String translateLabelKey(String key) {
        Map<String, String> map = LABEL_MAPPING.get(target);
        return map != null ? map.get(key) : null;
    }

    /**
     * Returns this so that calls can be chained. The attached event's labels are merged only when
     * this event is prepared.
     */
    public AnalyticsEvent<Model> with(AnalyticsEvent<?> event) {
        others.add(event);
        return this;
    }

    public Model getModel() {
        return model;
    }

    public boolean isPageView() {
        return isPageView;
    }

    public void setIsPageView(boolean pageView) {
        this.isPageView = pageView;
    }

    public String getLabel(String key) {
        String labelKey = translateLabelKey(key);
        return labelKey != null ? labels.get(labelKey) : null;
    }

    /**
     * A null value is ignored rather than clearing the label. Use removeLabel to delete one.
     */
    public void setLabel(String key, String labelValue) {
        String labelKey = translateLabelKey(key);
        if (labelKey != null && labelValue != null) {
            labels.put(labelKey, labelValue);
        }
    }

    public void removeLabel(String key) {
        String labelKey = translateLabelKey(key);
        if (labelKey != null) {
            labels.remove(labelKey);
        }
    }

    /**
     * Returns the live map, so callers such as DynamicLabel and addRawLabels read and change this
     * event's labels directly.
     */
    public Map<String, String> getRawLabels() {
        return labels;
    }

    /**
     * The raw key is stored without translation. A null value is ignored, so removeRawLabel is the
     * only way to clear a key.
     */
    public void addRawLabel(String labelKey, String labelValue) {
        if (labelValue != null) {
            labels.put(labelKey, labelValue);
        }
    }

    public void removeRawLabel(String labelKey) {
        labels.remove(labelKey);
    }

    public void addRawLabels(Map<String, String> rawLabels) {
        addRawLabels(rawLabels, null);
    }

    /**
     * Works on a copy so that the caller's map is left unchanged. Example: with ignore list
     * [LABEL_REFERRER] and target TARGET_TAG_COMMANDER, "srg_referrer" is left out, and every
     * other entry overwrites any same-named label.
     */
    public void addRawLabels(Map<String, String> rawLabels, List<String> ignoreKeys) {
        Map<String, String> clonedLabels = new HashMap<>(rawLabels);
        if (ignoreKeys != null) {
            for(String ignoreKey : ignoreKeys) {
                String labelKey = translateLabelKey(ignoreKey);
                if (labelKey != null) clonedLabels.remove(labelKey);
            }
        }
        labels.putAll(clonedLabels);
    }

    protected void setModel(Model model) {
        this.model = model;
    }

    /**
     * Limits length of `levels`.
     * @param maxLevel -1 allows all levels, otherwise index in `levels`.
     */
    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public boolean isPush() {
        return isPush;
    }

    public void setIsPush(boolean isPush) {
        this.isPush = isPush;
    }

    public String[] getLevels() {
        return levels;
    }

    public void setLevels(String... levels) {
        this.levels = levels;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public final void publish(Fragment fragment) {
        publish((Context) fragment.getContext());
    }

    public final void publish(Context context) {
        // Runs this event's run() on the main thread about 500 ms later. Each call schedules one
        // more run.
        handler.postDelayed(this, 500);
    }

    @Override
    public final void run() {
        Functions.uncheckedException(() -> {
            // Pushes the event onto the bus under the name "sendAnalyticsEvent", inside
            // Functions.uncheckedException with a description of the step.
            new EventBus(this).push("sendAnalyticsEvent", this);
        }, "publish analytics event");
    }

    protected void setRawLabelsFromJson(String json) {
        setRawLabelsFromJson(json, null);
    }

    /**
     * Parses the string as a JSON object, then uses the same path and null handling as the
     * JsonObject overload with removal enabled.
     */
    protected void setRawLabelsFromJson(String json, String path) {
        Functions.uncheckedException(() -> {
            setRawLabelsFromJson(toJsonObject(json), path);
        }, "set custom labels from json");
    }

    protected void setRawLabelsFromJson(JsonObject object, String path) {
        setRawLabelsFromJson(object, path, true);
    }

    /**
     * Raw keys are written as they appear in the JSON, with no translation for the target. When a
     * path is given and JsonAccessor finds no object at it, the method logs at debug level and
     * leaves the labels unchanged.
     */
    protected void setRawLabelsFromJson(JsonObject object, String path, boolean removeLabelsWithNullValues) {
        Functions.uncheckedException(() -> {

            JsonObject clonedObject = object;

            if (path != null) {
                clonedObject = new JsonAccessor(clonedObject).getAsObject(path);
                if (clonedObject == null) {
                    if (LogHelper.isEnabled(LogHelper.DEBUG)) {
                        LogHelper.log(this, LogHelper.DEBUG, "path not found in json object: {0}", new Object[]{path});
                    }
                    return;
                }
            }

            for (Map.Entry<String, JsonElement> entry : clonedObject.entrySet()) {
                JsonElement value = entry.getValue();
                // JSON null, and the primitive strings "null" and "undefined", all count as null.
                boolean isNull = value.isJsonNull() || (value.isJsonPrimitive() && "null".equals(value.getAsString()))
                        || (value.isJsonPrimitive() && "undefined".equals(value.getAsString()));
                // Skips objects and arrays always, and skips null-like values when removal is
                // disabled. Example: {"a":"x","b":null,"c":{}} with removal enabled sets a to "x",
                // removes b and ignores c.
                if (!removeLabelsWithNullValues && isNull || !value.isJsonPrimitive() && !value.isJsonNull()) continue;
                if (!isNull) {
                    labels.put(entry.getKey(), value.getAsString());
                } else {
                    labels.remove(entry.getKey());
                }
            }
        }, "set custom labels from json");
    }

    protected JsonObject toJsonObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * By default only page views ask for the module labels to be reset after sending. Subclasses
     * may override this.
     */
    protected boolean shouldResetModulesAfterSent() {
        return isPageView();
    }

    /**
     * Passes this event and the tracker that sent it to the listener, if one is set.
     */
    void onAfterSent(Tracker tracker) {
        if (onSentListener != null) {
            onSentListener.onSent(this, tracker);
        }
    }

    void onBeforeSend(Tracker tracker) {
    }

    /**
     * Final and empty: an event does not react to bus events it receives.
     */
    @Override
    public final void onEventBusEvent(EventBus.Event event) {
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, with the level array hashed by its contents, so
        // that equal events hash alike.
        return Objects.hash(getType(), getRawLabels(), Arrays.hashCode(getLevels()), getTitle());
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        // An exact class match is required, so a subclass instance never equals an instance of its
        // parent class.
        if (other.getClass() != getClass()) return false;
        AnalyticsEvent<?> otherEvent = (AnalyticsEvent<?>)other;
        return Objects.equals(getType(), otherEvent.getType()) &&
                Objects.equals(getRawLabels(), otherEvent.getRawLabels()) &&
                Arrays.equals(getLevels(), otherEvent.getLevels()) &&
                Objects.equals(getTitle(), otherEvent.getTitle());
    }

    @Override
    @NonNull
    public String toString() {
        String targetProp = "target: " + target;
        String titleProp = "title: " + title;
        String isPushProp = "isPush: " + isPush;
        String isHiddenProp = "isHidden: " + isHidden;
        String levelsProp = "levels: " + Arrays.toString(levels);
        // A TreeMap sorts the labels by key, so the same labels always print in the same order.
        String labelsProp = "labels: " + new TreeMap<>(labels);
        return getClass().getSimpleName() +
                "[" + targetProp + ", " + titleProp + ", " + isPushProp + ", " + isHiddenProp + ", " + levelsProp + ", " + labelsProp + "]";
    }

    @Override
    @NonNull
    public Object clone() {
        // Object.clone copies fields shallowly. The label map and the list of attached events are
        // then copied, so changes to them on the clone do not reach this event, while the model,
        // the levels array and the attached events themselves stay shared.
        return Functions.checkedException(() -> {

            //noinspection unchecked
            AnalyticsEvent<Model> event = (AnalyticsEvent<Model>) super.clone();
            event.labels = new HashMap<>(labels);
            event.others = new ArrayList<>(others);
            return event;

        });
    }

    /**
     * Any context that does not implement ActivityLifeCycleSupport, including a plain application
     * context, counts as not coming from a push.
     */
    private boolean isReferredFromPush(@NonNull Context context) {
        if (context instanceof ActivityLifeCycleSupport) {
            return ((ActivityLifeCycleSupport) context).getLifeCycleHelper().isReferrer(IntentReceiver.class);
        }
        return false;
    }

    /**
     * Builds a dotted identifier from an event's levels and title. toString iterates getLevels(),
     * so levels must already be set, as doPrepare does.
     */
    static class EventName {

        private static final Pattern NORMALIZE_DIACRITICS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        private static final Pattern NORMALIZE_AZ_09_DASHSPACE_PATTERN = Pattern.compile("[^a-z0-9 -]");
        private static final Pattern NORMALIZE_AND_PATTERN = Pattern.compile("[&\\+]");
        private static final Pattern NORMALIZE_DASH_PATTERN = Pattern.compile("[=/\\\\<>()]");

        private final AnalyticsEvent<?> event;

        EventName(AnalyticsEvent<?> event) {
            this.event = event;
        }

        @Override
        @NonNull
        public String toString() {

            StringBuilder name = new StringBuilder();
            // Each level is normalized and joined with ".". A null level becomes "-", so positions
            // are kept: levels ["News", null, "Sport"] give "news.-.sport".
            for (String level : event.getLevels()) {
                if (name.length() > 0) name.append(".");
                if (level == null) {
                    name.append("-");
                } else {
                    name.append(normalizeLevel(level));
                }
            }

            String nameString = name.toString();
            String title = normalizeTitle(event.getTitle());
            // The title is appended only if the name does not already end with it. Levels ["News",
            // "Sport"] with title "Zürich & Bern" give "news.sport.zurich-and-bern", and with
            // title "Sport" they give "news.sport".
            if (title != null && !nameString.endsWith(title)) {
                name.append(".").append(title);
            }

            return name.toString();
        }

        /**
         * Example: " Tom & Jerry (Live) " becomes "Tom and Jerry -Live-" after the two
         * replacements and then "tom-and-jerry--live-" after normalizeLevel.
         */
        public static String normalizeTitle(String title) {
            if (title == null) return null;
            title = NORMALIZE_AND_PATTERN.matcher(title.trim()).replaceAll("and");
            title = NORMALIZE_DASH_PATTERN.matcher(title).replaceAll("-");
            return normalizeLevel(title);
        }

        /**
         * Applied step by step: lower case, then accents split off and removed, then every
         * character outside a-z, 0-9, space and dash dropped, then each space turned into a dash.
         * Runs of spaces are not merged, so "a  b" becomes "a--b".
         */
        public static String normalizeLevel(String levelName) {

            if (levelName == null) return null;
            levelName = levelName.toLowerCase(Locale.GERMAN).trim();
            // NFD splits an accented letter into its base letter plus a combining mark, so "ü"
            // becomes "u" followed by a mark that the next pattern removes.
            levelName = Normalizer.normalize(levelName, Normalizer.Form.NFD);
            levelName = NORMALIZE_DIACRITICS_PATTERN.matcher(levelName).replaceAll("");
            levelName = NORMALIZE_AZ_09_DASHSPACE_PATTERN.matcher(levelName).replaceAll("");
            return levelName.replace(" ", "-");
        }

    }

    /**
     * A generator for one raw label. Its name is the raw key it writes, and a null target applies
     * it to events of all targets.
     */
    public static abstract class DynamicLabel {

        private final String name;
        private final String target;
        /**
         * When false, an existing raw label with this name is kept. When true, the generated value
         * replaces it, and a null value removes it.
         */
        private final boolean overwriteExistingLabel;

        public DynamicLabel(String name, String target) {
            this(name, target, false);
        }

        public DynamicLabel(String name, String target, boolean overwriteExistingLabel) {
            this.name = name;
            this.target = target;
            this.overwriteExistingLabel = overwriteExistingLabel;
        }

        /**
         * Example: with overwriteExistingLabel false and the label already set to "x", the event
         * keeps "x". With true and a null result, addRawLabel ignores the null, and the label is
         * then removed.
         */
        public final void append(AnalyticsEvent<?> event) {
            String value = generate(event, name, target);
            if(overwriteExistingLabel || event.getRawLabels().get(name) == null) {
                event.addRawLabel(name, value);
            }
            if(overwriteExistingLabel && value == null) event.removeRawLabel(name);
        }

        /**
         * May return null. In that case append writes nothing, or removes the label when
         * overwriting is enabled.
         */
        protected abstract String generate(AnalyticsEvent<?> event, String name, String target);
    }

    public interface OnSentListener<Model> {
        void onSent(AnalyticsEvent<Model> event, Tracker tracker);
    }

    /**
     * Derives content_title from the normalized content_title_pretty. It leaves alone a
     * content_title that was already set, for example through LABEL_TITLE.
     */
    static class TCContentTitle extends DynamicLabel {

        TCContentTitle() {
            super("content_title", TARGET_TAG_COMMANDER);
        }

        @Override
        protected String generate(AnalyticsEvent<?> event, String name, String target) {
            return EventName.normalizeTitle(event.getRawLabels().get("content_title_pretty"));
        }
    }

    /**
     * Reads the raw key "name", which the TARGET_COMSCORE mapping also uses for LABEL_NAME.
     */
    static class CSContentId extends DynamicLabel {

        CSContentId() {
            super("srg_a_id", TARGET_COMSCORE);
        }

        @Override
        protected String generate(AnalyticsEvent<?> event, String name, String target) {
            return event.getRawLabels().get(LABEL_NAME);
        }
    }

    /**
     * Copies content_title as the id. It sees a title produced by TCContentTitle only if that
     * generator has already run, since the registry has no defined order.
     */
    static class TCContentId extends DynamicLabel {

        TCContentId() {
            super("content_id", TARGET_TAG_COMMANDER);
        }

        @Override
        protected String generate(AnalyticsEvent<?> event, String name, String target) {
            return event.getRawLabels().get("content_title");
        }
    }

    static class TCNavigationPropertyType extends DynamicLabel {

        TCNavigationPropertyType() {
            super("navigation_property_type", TARGET_TAG_COMMANDER);
        }

        @Override
        protected String generate(AnalyticsEvent<?> event, String name, String target) {
            return "app";
        }
    }

    static class TCNavigationEnvironment extends DynamicLabel {

        TCNavigationEnvironment() {
            super("navigation_environment", TARGET_TAG_COMMANDER);
        }

        @Override
        protected String generate(AnalyticsEvent<?> event, String name, String target) {
            // Reports "preprod" both for a non-production app and when no current app is
            // available.
            SrfApp app = SrfApp.getCurrent();
            return app != null && app.isProduction() ? "prod" : "preprod";
        }
    }

    static class TCContentPublicationDateConcatenated extends DynamicLabel {

        TCContentPublicationDateConcatenated() {
            super("content_publication_date_concatenated", TARGET_TAG_COMMANDER);
        }

        @Override
        protected String generate(AnalyticsEvent<?> event, String name, String target) {
            // Removes every dot: "1.2" becomes "12". A missing date gives null, so no label is
            // written.
            String value = event.getRawLabels().get("content_publication_date");
            return value != null ? value.replaceAll("\\.", "") : null;
        }
    }

    static class TCContentPublicationTimeConcatenated extends DynamicLabel {

        TCContentPublicationTimeConcatenated() {
            super("content_publication_time_concatenated", TARGET_TAG_COMMANDER);
        }

        @Override
        protected String generate(AnalyticsEvent<?> event, String name, String target) {
            // Removes every colon: "12:34" becomes "1234".
            String value = event.getRawLabels().get("content_publication_time");
            return value != null ? value.replaceAll(":", "") : null;
        }
    }

    static class TCContentPublicationDateTimeConcatenated extends DynamicLabel {

        TCContentPublicationDateTimeConcatenated() {
            super("content_publication_datetime_concatenated", TARGET_TAG_COMMANDER);
        }

        @Override
        protected String generate(AnalyticsEvent<?> event, String name, String target) {
            // Reuses the two generators on the raw source labels rather than reading their output,
            // so the result does not depend on generator order. It gives null unless both the date
            // and the time are present.
            String date = new TCContentPublicationDateConcatenated().generate(event, name, target);
            String time = new TCContentPublicationTimeConcatenated().generate(event, name, target);
            return date != null && time != null ? (date + time) : null;
        }
    }
}
