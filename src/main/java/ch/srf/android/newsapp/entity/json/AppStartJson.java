/*
 * Holds the app-start counters and rating choices that decide when an app-rating card appears,
 * with each field mapped to a JSON key through Gson. The object is stored as a system Setting
 * named appStartSetting: valuesOf reads it back from a Setting's JSON, and toSetting writes the
 * object's string form as the value. isRatingCardShown compares the starts counted since the last
 * "later" choice with a threshold that depends on how often "later" was pressed.
 */
package ch.srf.android.newsapp.entity.json;

import ch.srf.android.newsapp.entity.Setting;

import com.google.gson.annotations.SerializedName;

public class AppStartJson extends AbstractJson {
    /**
     * Starts needed since the last "later" choice before the card shows again: 10 with no press,
     * 10 after one press, 20 after two presses.
     */
    private static final int APP_STARTS_FIRST_TIME_RATING_CARD_SHOWN = 10;
    private static final int APP_STARTS_SECOND_TIME_RATING_CARD_SHOWN = 10;
    private static final int APP_STARTS_THIRD_TIME_RATING_CARD_SHOWN = 20;

    @SerializedName("appStartCountLastTimeLaterSelected")
    private long appStartCountLastTimeLaterSelected;

    @SerializedName("laterPressedCount")
    private int laterPressedCount;

    @SerializedName("currentAppStartCount")
    private long currentAppStartCount;

    @SerializedName("isAppRated")
    private boolean isAppRated;

    @SerializedName("isRateAppNeverSelected")
    private boolean isRateAppNeverSelected;

    public static AppStartJson valuesOf(Setting setting) {
        return valuesOf(setting.getJson(), AppStartJson.class);
    }

    @Override
    public Setting toSetting() {
        Setting setting = new Setting();
        setting.setName("appStartSetting");
        setting.setDatatype("json");
        setting.setRole("system");
        setting.setValue(toString());
        return setting;
    }

    public long getCurrentAppStartCount() {
        return currentAppStartCount;
    }

    public void setCurrentAppStartCount(long currentAppStartCount) {
        this.currentAppStartCount = currentAppStartCount;
    }

    public boolean isAppRated() {
        return isAppRated;
    }

    public void setAppRated(boolean appRated) {
        isAppRated = appRated;
    }

    public boolean isRateAppNeverSelected() {
        return isRateAppNeverSelected;
    }

    public void setRateAppNeverSelected(boolean rateAppNeverSelected) {
        isRateAppNeverSelected = rateAppNeverSelected;
    }

    public long getAppStartCountLastTimeLaterSelected() {
        return appStartCountLastTimeLaterSelected;
    }

    public void setAppStartCountLastTimeLaterSelected(long appStartCountLastTimeLaterSelected) {
        this.appStartCountLastTimeLaterSelected = appStartCountLastTimeLaterSelected;
    }

    public int getLaterPressedCount() {
        return laterPressedCount;
    }

    public void setLaterPressedCount(int laterPressedCount) {
        this.laterPressedCount = laterPressedCount;
    }

    /**
     * The never option is offered from the second "later" press on, which matches the third and
     * last threshold in isRatingCardShown.
     */
    public boolean isNeverButtonShown() {
        return laterPressedCount >= 2;
    }


    /**
     * Returns false once the app is rated or "never" is chosen, and also when laterPressedCount is
     * 3 or more, because no branch matches. Example: one press recorded at start 14 and a current
     * start of 25 give a difference of 11, which is at least 10, so the result is true. With two
     * presses the difference must reach 20, so the card shows from start 34.
     */
    public boolean isRatingCardShown() {
        if (isAppRated ||
                isRateAppNeverSelected)
            return false;

        long appStartCountDifference = currentAppStartCount - appStartCountLastTimeLaterSelected;


        if ((laterPressedCount == 0 && appStartCountDifference >= APP_STARTS_FIRST_TIME_RATING_CARD_SHOWN) ||
                (laterPressedCount == 1 && appStartCountDifference >= APP_STARTS_SECOND_TIME_RATING_CARD_SHOWN) ||
                (laterPressedCount == 2 && appStartCountDifference >= APP_STARTS_THIRD_TIME_RATING_CARD_SHOWN))
            return true;

        return false;
    }
}
