/*
 * Hidden, non-page-view event that records a changed user setting. Its Dto holds the setting name
 * plus the old and new values, and the event value label combines the name with the new value
 * only.
 */
package ch.srf.android.newsapp.analytics;

import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.core.util.StringUtils;

public class SettingValueChanged extends AnalyticsEvent<SettingValueChanged.Dto> {
    private static final String VALUE_PATTERN = "{0}({1})";

    public SettingValueChanged(Dto dto) {
        super("Einstellungen", dto);
        setIsHidden(true);
        setIsPageView(false);
        setMaxLevel(0);
    }

    @Override
    protected void onPrepare(ch.srf.android.analytics.AnalyticsContext analyticsContext) {
        setLabel("eventGroup", "user_setting_changed");
        Dto dto = getModel();
        String name = "Einstellungen";
        setLabel("eventName", name);
        // The pattern puts the new value in parentheses after the name, so name "x" with value
        // true gives "x(true)". String.valueOf on a null Object value yields the text "null".
        setLabel("eventValue", StringUtils.format(VALUE_PATTERN, dto.name, String.valueOf(dto.val)));
    }

    public static class Dto {

        String name;
        Object old;
        Object val;

        public Dto(String name, Object old, Object val) {
            this.name = name;
            this.old = old;
            this.val = val;
        }

    }
}
