/*
 * App-level analytics context that adds nothing to the library context it extends.
 */
package ch.srf.android.newsapp.analytics;

public class AnalyticsContext extends ch.srf.android.analytics.AnalyticsContext {

}
