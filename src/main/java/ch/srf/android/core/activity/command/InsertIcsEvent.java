/*
 * Downloads an iCalendar file from a URL in the background, parses its first event, and opens the
 * calendar insert screen filled with that event's start, end and title, marked as free time.
 * launch only schedules the work and always returns true at once. The reader hands the whole text
 * to onProcessAfter, which stores either the parsed event or the error. The follow-up step then
 * shows an error toast or runs the base launch, which succeeds only once event is set, because
 * canLaunch requires it.
 */
package ch.srf.android.core.activity.command;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import androidx.annotation.NonNull;

import ch.srf.android.R;
import ch.srf.android.core.defer.DeferFactory;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.Toaster;
import ch.srf.android.core.util.reader.AbstractProcessableReader;
import ch.srf.android.core.util.reader.UrlReader;
import ch.srf.android.thirdparty.ICalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class InsertIcsEvent extends ActivityCommand implements AbstractProcessableReader.Processor {
  private final String url;
  /**
   * event and error are written by onProcessAfter during the background read, and the follow-up
   * step reads them.
   */
  private VEvent event;
  private Exception error;

  public InsertIcsEvent(String url) {
    this.url = url;
  }

  @Override
  protected Intent buildIntent(Context context) {
    // Begin and end are passed as epoch milliseconds via Date.getTime; event must be non-null
    // here, which canLaunch guarantees before buildIntent runs.
    return new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.start.getTime())
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.end.getTime()).putExtra(CalendarContract.Events.TITLE, event.summary)
        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
  }

  @Override
  protected boolean canLaunch(Context context) {
    return event != null && super.canLaunch(context);
  }

  @Override
  public boolean launch(final Context context) {
    DeferFactory.getInstance().forAsyncTask(() -> {
      Functions.uncheckedException(() -> {
        UrlReader reader = new UrlReader(url);
        reader.setPreserveLineBreaks(true);
        reader.read(InsertIcsEvent.this);
      });
      // The follow-up step reads the error and event fields rather than relying only on this
      // returned value.
      return event;
    }).then(event1 -> {
      // An error toast is shown only for a parse failure recorded by onProcessAfter.
      if (error != null) {
        new Toaster(context).show(R.string.error_inserticsevent);
      } else {
        InsertIcsEvent.super.launch(context);
      }
    });

    return true;
  }

  @Override
  public boolean onProcessBefore() {
    return true;
  }

  @Override
  public void onProcessLine(String line) {
  }

  @Override
  public void onProcessAfter(String content) {
    // Any failure, including the IllegalArgumentException from firstOf, is logged and kept in
    // error, and event stays null.
    try {
      event = VEvent.firstOf(content);
    } catch (Exception e) {
      LogHelper.log(this, LogHelper.ERROR, "parse content", e);
      error = e;
    }
  }

  static class VEvent {
    /**
     * Accepts only UTC timestamps with a literal T and a trailing Z; a date-only value or a local
     * time without Z fails with ParseException.
     */
    private static final SimpleDateFormat DATE_PARSER = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);

    static {
      // The GMT calendar makes the parsed digits count as UTC, whatever the device's time zone.
      DATE_PARSER.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
    }

    @NonNull
    final Date start, end;
    final String summary;

    public static VEvent firstOf(String content) throws ICalendar.FormatException, ParseException {
      return firstOf(ICalendar.parseCalendar(content));
    }

    public static VEvent firstOf(ICalendar.Component component) throws ParseException {
      // Only the first subcomponent of a calendar is inspected, so if it is not a VEVENT, the
      // recursion ends in the IllegalArgumentException below.
      if ("VCALENDAR".equals(component.getName())) {
        List<ICalendar.Component> subcomponents = component.getComponents();
        if (subcomponents.size() > 0) {
          return firstOf(subcomponents.get(0));
        }
      } else if ("VEVENT".equals(component.getName())) {
        return new VEvent(component);
      }
      throw new IllegalArgumentException("component is expected to be a VCALENDAR or VEVENT");
    }

    VEvent(ICalendar.Component vEvent) throws ParseException {
      start = parseDateValue(vEvent.getFirstProperty("DTSTART"));
      end = parseDateValue(vEvent.getFirstProperty("DTEND"));
      summary = vEvent.getFirstProperty("SUMMARY").getValue();
    }

    private Date parseDateValue(ICalendar.Property dateProperty) throws ParseException {
      return DATE_PARSER.parse(dateProperty.getValue());
    }
  }
}
