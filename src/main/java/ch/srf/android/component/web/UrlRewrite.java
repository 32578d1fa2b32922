/*
 * Holds a pattern and url pair exposed through two getters.
 */
package ch.srf.android.component.web;

public class UrlRewrite {
    private String pattern;
    private String url;

    public String getPattern() {
        return pattern;
    }

    public String getUrl() {
        return url;
    }
}
