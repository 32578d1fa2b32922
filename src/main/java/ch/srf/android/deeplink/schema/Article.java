/*
 * Schema for article links, with the id and url inherited from CmsContent.
 */
package ch.srf.android.deeplink.schema;

public interface Article extends CmsContent {
    String HOST = "article";
}
