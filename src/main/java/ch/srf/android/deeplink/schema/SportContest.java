/*
 * Schema for sport contest links, adding no properties to Sport.
 */
package ch.srf.android.deeplink.schema;

public interface SportContest extends Sport {
    String HOST = "sportcontest";
}
