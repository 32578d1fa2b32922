/*
 * Schema for sport special event links, adding no properties to Sport.
 */
package ch.srf.android.deeplink.schema;

public interface SportSpecialEvent extends Sport {
    String HOST = "sportspecialevent";
}
