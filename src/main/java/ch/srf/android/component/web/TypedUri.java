/*
 * Wraps an Android Uri and classifies it. The constructor parses the uri three ways: as a Uri,
 * through a query sanitizer, and as a decoded java.net.URL when that succeeds. It also settles a
 * lowercase protocol, and the is… predicates answer from these forms. Scheme checks read the
 * protocol, and site checks read the host or URL. File-type checks combine the path's extension
 * with regexes registered through setTypePattern. Equality covers the uri, the URL's external form
 * and any string that failed to parse as a URL.
 */
package ch.srf.android.component.web;

import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.util.Pair;

import androidx.annotation.NonNull;

import ch.srf.android.Srf;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.UrlEncodeDecode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypedUri {

    public static final TypedUri BLANK_URI;
    static {
        // Built through the configured factory like newInstance, since equals, and so isBlank,
        // requires the same runtime class.
        BLANK_URI = Srf.Configuration.getWebFactory().createUri(Uri.parse("about:blank"));
    }

    private static final List<String> EXT_IMAGES = new ArrayList<>();
    static {
        EXT_IMAGES.add("png");
        EXT_IMAGES.add("jpg");
        EXT_IMAGES.add("jpeg");
        EXT_IMAGES.add("gif");
        EXT_IMAGES.add("bmp");
        EXT_IMAGES.add("tif");
    }

    final private static List<String> KNOWN_EXTENSIONS = new ArrayList<>();
    static {
        // Static blocks run in textual order, so EXT_IMAGES is already filled here; moving this
        // block above it would copy an empty list.
        KNOWN_EXTENSIONS.addAll(EXT_IMAGES);
        KNOWN_EXTENSIONS.add("css");
        KNOWN_EXTENSIONS.add("js");
        KNOWN_EXTENSIONS.add("pdf");
        KNOWN_EXTENSIONS.add("ics");
    }
    // Is set by ctor, is not null
    private Uri uri;
    // Is set by ctor, is not null
    private UrlQuerySanitizer query;
    // Is set by ctor, can be null
    private URL url;
    private String protocol;
    private String invalidUrl;

    /**
     * Maps a type key such as "pdf" or "ics" to a regex that the whole uri string must match; a
     * second put for the same key replaces the first.
     */
    private Map<String, String> typePattern = new HashMap<>();

    TypedUri(String uri) {
        this(Uri.parse(uri));
    }

    TypedUri(Uri uri) {

        this.uri = uri;
        this.protocol = this.uri.getScheme();
        query = new UrlQuerySanitizer();
        // Without this the sanitizer keeps only parameters registered by name.
        query.setAllowUnregisteredParamaters(true);
        query.parseUrl(this.uri.toString());

        String sUrl = String.valueOf(uri);

        try {
            // The URL is parsed from the decoded string. On failure url stays null, the protocol
            // keeps the Uri scheme, and the decoded string goes to invalidUrl.
            sUrl = UrlEncodeDecode.decode(sUrl);
            this.url = new URL(sUrl);
            this.protocol = this.url.getProtocol();
        } catch (MalformedURLException e) {
            LogHelper.log(this, LogHelper.INFO, "not a valid url - url: {0}", sUrl);
            this.invalidUrl = sUrl;
        }

        // A relative string such as "path/page" has no scheme and fails URL parsing, so it falls
        // back to http and isWww reports true.
        if (this.protocol == null) {
            this.protocol = "http";
        }

        // Secure downcast of protocol for any future comparison.
        this.protocol = this.protocol.toLowerCase(Locale.ROOT);
    }

    public static TypedUri newInstance(String url) {
        return TypedUri.newInstance(Uri.parse(url));
    }

    public static TypedUri newInstance(Uri uri) {
        return Srf.Configuration.getWebFactory().createUri(uri);
    }

    public void setTypePattern(String key, String value) {
        typePattern.put(key, value);
    }

    public String getHost() {
        return uri.getHost();
    }

    public Uri toUri() {
        return this.uri;
    }

    @NonNull
    @Override
    public String toString() {
        return uri.toString();
    }

    public boolean isWww() {
        // Covers both http and https.
        return protocol.startsWith("http");
    }

    public boolean isFile() {
        return protocol.startsWith("file");
    }

    public boolean isSrf() {

        // Matches when either name of the configured deep link scheme pair equals the lowercased
        // protocol.
        Pair<String, String> deeplinkSchema = (Pair<String, String>) Srf.Configuration.getDeepLinkSchema();

        if (deeplinkSchema != null) {
            if (deeplinkSchema.first.equals(protocol) || deeplinkSchema.second.equals(protocol)) {
                return true;
            }
        }

        if (getHost() == null) {
            return false;
        }
        Pattern pattern = Pattern.compile("([-a-z]*\\.)?broadcaster\\.example", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(getHost());
        return matcher.matches();
    }

    public boolean isSocialLogin() {
        Pattern pattern = Pattern.compile("(http|https).*(twitter|facebook)\\.com.*\\/oauth.*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(String.valueOf(url));
        if (matcher.matches()) {
            return true;
        }
        pattern = Pattern.compile("(http|https).*\\.rpxnow\\.com\\/(twitter|facebook|redirect).*", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(String.valueOf(url));
        return matcher.matches();
    }

    public boolean isBlank() {
        return TypedUri.BLANK_URI.equals(this);
    }


    public boolean isLogin() {
        return url != null && ("login.srf.ch".equals(url.getHost().toLowerCase(Locale.ROOT)) || isSocialLogin());
    }

    public boolean isTel() {
        return protocol.equals("tel");
    }

    public boolean isMailTo() {
        return protocol.equals("mailto");
    }

    public boolean isPdf() {
        // For "/docs/report.PDF?x=1" the simple file is "report.PDF", so the extension is "pdf"
        // and this holds even with no pattern registered.
        return getFileExt().equals("pdf") || checkPattern("pdf");
    }

    public boolean isIcs() {
        return getFileExt().equals("ics") || checkPattern("ics");
    }

    protected String getFileExt() {
        String file = getSimpleFile();
        if (file.contains(".")) {
            return file.substring(file.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * Returns the last path segment without query, or "" when url is null. For example,
     * "/a/b/file.js?v=2" becomes "file.js". A path of just "/" splits into an empty array and
     * gives "".
     */
    protected String getSimpleFile() {
        String result = "";
        if (url != null) {
            String file = url.getFile();
            int i = file.indexOf("?");
            if (i != -1) {
                file = file.substring(0, i);
            }
            // Anything from the first '&' is also dropped, even without a '?'.
            i = file.indexOf("&");
            if (i != -1) {
                file = file.substring(0, i);
            }
            i = file.indexOf("/");
            if (i != -1) {
                final String[] split = file.split("/");
                if (split.length > 0) {
                    file = split[split.length - 1];
                }
                else {
                    return result;
                }
            }
            result = file;
        }
        return result;
    }

    private boolean checkPattern(String name) {
        String value = typePattern.get(name);
        if (value != null) {
            // The regex must match the entire uri string, not just a part of it.
            final Matcher matcher = Pattern.compile(value).matcher(this.toString());
            return matcher.matches();
        }
        return false;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        final TypedUri typedUri = (TypedUri) obj;

        // External forms are compared so that URL.equals, which may resolve host names, is never
        // invoked; hashCode uses the same three values.
        return Objects.equals(this.uri, typedUri.uri)
               && Objects.equals(this.url == null ? null : this.url.toExternalForm(),
                                 typedUri.url == null ? null : typedUri.url.toExternalForm())
               && Objects.equals(this.invalidUrl, typedUri.invalidUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.uri, this.url == null ? null : this.url.toExternalForm(), this.invalidUrl);
    }
}
