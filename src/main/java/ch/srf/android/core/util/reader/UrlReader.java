/*
 * Fetches a URL over HttpURLConnection for the line reader, following 301, 302 and 305 responses
 * itself so that cookies set by one hop are sent to the next. Timeouts and HTTP caching are set
 * per reader, and with caching off a random query parameter makes each request URL unique. Network
 * bandwidth sampling brackets each connection attempt.
 */
package ch.srf.android.core.util.reader;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.NetworkBandwidthSampler;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

public class UrlReader extends AbstractProcessableReader<URL> {

    private int timeout;
    private boolean useCache;
    private String userAgent;
    private CookieManager cookieManager;

    public UrlReader(@NonNull final String url) {
        // Defaults: 5000 ms timeouts and caching on.
        this(url, 5000, true);
    }

    public UrlReader(@NonNull final String url, final int timeout, final boolean useCache) {
        // With caching off, "uuid=<random>" is appended, using "&" if the URL already has a query
        // and "?" otherwise; for example, "/feed?a=1" becomes "/feed?a=1&uuid=…". A malformed URL
        // fails here in the constructor.
        super(Functions.checkedException(() -> useCache  ? new URL(url) : new URL(url + (url.contains("?") ? "&" : "?") + "uuid=" + UUID.randomUUID())));
        this.timeout = timeout;
        this.useCache = useCache;
    }

    @Override
    protected InputStream openInputStream(@NonNull final URL url) throws IOException {

        // One cookie manager per reader, so the cookies of a redirect reach the next hop.
        if (cookieManager == null) {
            cookieManager = new CookieManager();
        }
        // Installs this reader's manager as the process-wide default cookie handler.
        CookieHandler.setDefault(cookieManager);

        LogHelper.log(this, LogHelper.INFO, "> GET: {0}", url);

        NetworkBandwidthSampler.getInstance().startSampling();

        HttpURLConnection httpURLConnection = null;

        try {

            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(this.timeout);
            // The same value, in milliseconds, bounds both connecting and each read.
            httpURLConnection.setReadTimeout(this.timeout);
            // Redirects are handled below instead, so Set-Cookie headers from intermediate
            // responses can be captured.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setUseCaches(this.useCache);
            httpURLConnection.setRequestProperty("User-Agent", this.userAgent);

            // Cookies stored for this scheme and host by earlier hops are sent as one header,
            // joined with ";".
            List<HttpCookie> cookies = cookieManager.getCookieStore().get(toCookieUri(url));
            if (cookies.size() > 0) {
                httpURLConnection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
            }

            int responseCode = httpURLConnection.getResponseCode();
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED ||
                    httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_AUTHORITATIVE) {
                // 200, 201 and 203 count as success; the open connection backs the returned
                // stream.
                return httpURLConnection.getInputStream();
            }

            if (responseCode == HttpURLConnection.HTTP_USE_PROXY ||
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {

                String location = httpURLConnection.getHeaderField("Location");
                if (location != null) {

                    List<String> cookieList = httpURLConnection.getHeaderFields().get("Set-Cookie");

                    if (cookieList != null) {
                        for (String cookieTemp : cookieList) {
                            // Only the first cookie parsed from each header line is stored, keyed
                            // by the current hop's scheme and host.
                            cookieManager.getCookieStore().add(toCookieUri(url), HttpCookie.parse(cookieTemp).get(0));
                        }
                    }

                    // Location may be relative, so it is resolved against the current URL before
                    // recursing; each recursive call starts and stops its own sampling.
                    URL next = new URL(url, location);
                    httpURLConnection.disconnect();
                    return openInputStream(next);
                }

                // Redirect without a location: read the response body as is
                return httpURLConnection.getInputStream();
            }

            httpURLConnection.disconnect();
            // Any other status, including 4xx, 5xx, 303 and 307, ends the read with an IOException
            // naming the status and the URL.
            throw new IOException("Unsupported http status code - " + httpURLConnection.getResponseCode() + " (" + url + ")");
        }
        finally {
            // The connection stays open for the returned stream, which the caller reads and
            // closes.
            NetworkBandwidthSampler.getInstance().stopSampling();
        }
    }

    /**
     * Reduces a URL to its scheme and host, dropping port, path and query, so cookies match per
     * host rather than per path.
     */
    private static URI toCookieUri(@NonNull final URL url) throws IOException {
        try {
            return new URI(url.getProtocol(), url.getHost(), null, null);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
