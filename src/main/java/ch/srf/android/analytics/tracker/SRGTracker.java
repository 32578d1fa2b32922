/*
 * Forwards analytics events to two SRGAnalytics instances. Hidden events go to the forward
 * instance as hidden tracking, named by their eventName label with type, value and group labels;
 * page views go to the back instance when ArrayUtils finds "Back-Navigation" among the module1 to
 * module4 labels, otherwise to the forward one. start registers application and player events only
 * with the forward instance.
 */
package ch.srf.android.analytics.tracker;

import android.app.Application;

import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.ArrayUtils;
import ch.srf.android.core.util.Functions;
import ch.srg.analytics.HiddenEventLabels;
import ch.srg.analytics.SRGAnalytics;

public class SRGTracker implements Tracker {

    private final SRGAnalytics forwardDelegate;
    private final SRGAnalytics backDelegate;

    public SRGTracker(SRGAnalytics forwardDelegate, SRGAnalytics backDelegate) {
        this.forwardDelegate = forwardDelegate;
        this.backDelegate = backDelegate;
    }

    @Deprecated
    public String getVisitorId() {
        return forwardDelegate.getTagCommanderUniqueId();
    }

    @Override
    public void sendEvent(AnalyticsEvent<?> event) {
        if (LogHelper.isEnabled(LogHelper.DEBUG)) {
            LogHelper.log(this, LogHelper.DEBUG, "publish analytics event: {0}", event);
        }
        Functions.uncheckedException(() -> {
            // Hidden events never reach trackPageView, so the back-navigation routing applies only
            // to visible events.
            if (event.isHidden()) {
                HiddenEventLabels labels = new HiddenEventLabels(
                        event.getLabel("eventType"),
                        event.getLabel("eventValue"),
                        event.getLabel("eventGroup")
                );
                forwardDelegate.trackHidden(event.getLabel("eventName"), labels);
            } else {
                if (isBackNavigation(event)) {
                    backDelegate.trackPageView(event.getTitle(), event.getRawLabels(), event.getLevels());
                } else {
                    forwardDelegate.trackPageView(event.getTitle(), event.getRawLabels(), event.getLevels());
                }
            }
        });
    }

    /**
     * Registers the application and player events with the forward delegate.
     */
    public SRGTracker start(Application application) {
        Functions.uncheckedException(() -> {
            forwardDelegate.registerApplicationAndPlayerEvents(application);
        }, "connect tracker");
        // Returning this lets construction and start be chained.
        return this;
    }

    private boolean isBackNavigation(AnalyticsEvent<?> event) {
        String module1 = event.getLabel("module1");
        String module2 = event.getLabel("module2");
        String module3 = event.getLabel("module3");
        String module4 = event.getLabel("module4");

        // The four module labels are checked together, so the marker may sit at any level from
        // module1 to module4.
        return ArrayUtils.contains(new String[] {module1, module2, module3, module4}, "Back-Navigation");
    }
}
