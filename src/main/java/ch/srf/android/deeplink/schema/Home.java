/*
 * Schema for home links, with only the common Deeplink properties.
 */
package ch.srf.android.deeplink.schema;

public interface Home extends Deeplink {
    String HOST = "home";
}
