/*
 * Schema for eyewitness links, which carry only the common Deeplink properties.
 */
package ch.srf.android.deeplink.schema;

public interface Eyewitness extends Deeplink {
    String HOST = "eyewitness";
}
