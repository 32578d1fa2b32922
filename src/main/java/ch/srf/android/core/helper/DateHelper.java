/*
 * Turns a date into a relative, resource-based label. Under an hour back it shows minutes, under a
 * day back it shows hours, a date on the previous calendar day shows "yesterday" with its time,
 * and anything else shows a plain date. The date and time patterns are read from string resources
 * once, in the constructor. now() supplies the reference time for format(Date) and can be
 * overridden. Two static helpers test a Calendar against today and yesterday in the default time
 * zone.
 */
package ch.srf.android.core.helper;

import android.content.Context;

import ch.srf.android.R;
import ch.srf.android.core.util.ContextUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class DateHelper extends AbstractHelper {

    private ResourceHelper resourceHelper;
    private DateFormat timeFormat;
    private DateFormat dateFormat;
    private DateFormat dateTimeFormat;
    private DateFormat weekDayFormat;

    public DateHelper(Context context) {
        this(ContextUtil.getResourceHelper(context));
    }

    public DateHelper(ResourceHelper resourceHelper) {
        this.resourceHelper = resourceHelper;
        // Each pattern is read once here, so a later change to the resources does not affect an
        // existing instance. The SimpleDateFormat objects use the default locale.
        timeFormat = new SimpleDateFormat(this.resourceHelper.getString(R.string.date_helper_time_format));
        dateFormat = new SimpleDateFormat(this.resourceHelper.getString(R.string.date_helper_date_format));
        dateTimeFormat = new SimpleDateFormat(this.resourceHelper.getString(R.string.date_helper_datetime_format));
        // "E" is the abbreviated day-of-week pattern of SimpleDateFormat.
        weekDayFormat = new SimpleDateFormat("E");
        setContext(resourceHelper.getContext());
    }

    public static boolean isDateFromToday(final Calendar date) {
        final Calendar today = Calendar.getInstance();
        // A match needs both the year and the day-of-year to agree. Comparing only the day-of-year
        // would also match the same day in other years.
        return date.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isDateFromYesterday(final Calendar date) {
        final Calendar yesterday = Calendar.getInstance();
        // Calendar.add carries across the year boundary. For example, on January 1 yesterday
        // becomes December 31 of the previous year, and the year comparison still holds.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return date.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                date.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public DateFormat getTimeFormat() {
        return timeFormat;
    }

    public String format(Date date) {
        return format(date, now());
    }

    protected Date now() {
        return new Date();
    }

    /**
     * Tests whether date1 falls on the same calendar day as date2 moved by add days. With add = -1
     * it is true when date1 lies on the day before date2.
     */
    protected boolean isEqual(Date date1, Date date2, int add) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        cal2.add(Calendar.DAY_OF_MONTH, add);
        return Objects.equals(cal1.get(Calendar.DAY_OF_MONTH), cal2.get(Calendar.DAY_OF_MONTH))
                && Objects.equals(cal1.get(Calendar.MONTH), cal2.get(Calendar.MONTH))
                && Objects.equals(cal1.get(Calendar.YEAR), cal2.get(Calendar.YEAR));
    }

    protected String getFormatted(int resId, Object... params) {
        return resourceHelper.getString(resId, params);
    }

    protected String format(Date date, Date now) {
        // Both instants are turned into fractional minutes since the epoch, so differences keep
        // their seconds until rounding.
        double currentDateInMinutes = now.getTime() / 1000.0 / 60.0;
        double dateInMinutes = date.getTime() / 1000.0 / 60.0;
        // A date in the future skips both relative branches and goes straight to the yesterday
        // check or the plain date.
        if (currentDateInMinutes >= dateInMinutes) {
            // The difference is rounded to whole minutes. For example, 29 seconds gives 0 and
            // shows "now", 90 seconds gives 2 and uses the plural, and 59.6 minutes gives 60 and
            // moves on to hours.
            double diffInMinutes = Math.round(currentDateInMinutes - dateInMinutes);
            if (diffInMinutes < 60.0) {
                if (diffInMinutes < 1.0) {
                    return getFormatted(R.string.date_helper_now, diffInMinutes);
                }
                if (diffInMinutes < 2.0) {
                    return getFormatted(R.string.date_helper_minute, diffInMinutes);
                }
                return getFormatted(R.string.date_helper_minutes, diffInMinutes);
            }
            // Hours are rounded on their own. For example, 60 minutes gives 1 and the singular
            // form, 90 minutes gives 2 and the plural form, and 23.6 hours gives 24, which drops
            // through to the day checks.
            double diffInHours = Math.round(currentDateInMinutes / 60.0 - dateInMinutes / 60.0);
            if (diffInHours < 24.0) {
                if (diffInHours <= 1.0) {
                    return getFormatted(R.string.date_helper_hour, diffInHours);
                }
                return getFormatted(R.string.date_helper_hours, diffInHours);
            }
        }
        // This is reached only for future dates or differences of about 23.5 hours or more. So
        // 23:00 on the previous day, seen at 08:00, still shows "9 hours".
        if (isEqual(date, now, -1))
            return getFormatted(R.string.date_helper_yesterday, timeFormat.format(date));
        return getDateFormat().format(date);
    }

}
