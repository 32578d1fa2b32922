package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonPrimitive;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ch.srf.android.newsapp.AppStart.Host;
import standin.server.StandInServer;

/**
 * The device and host around the app in the tests of these screens, beyond what
 * {@code AppStart.Host} does: back and leaving the app, a location, installed apps and a browser, permission dialogs, web pages loading, failing and their links tapped (pages read
 * from the stand-in server), and what the app started outside itself.
 */
final class Device {

    private Device() {
    }

    /**
     * The user goes back from the activity in front to the one under it, as Android does: the one
     * in front handles back (and finishes), the one under it, which Robolectric left running when
     * the other started, is stopped and comes back (restart, start, resume), and the finished one
     * is stopped and destroyed.
     */
    static Activity back(Activity front, Activity under) throws InterruptedException {
        front.onBackPressed();
        Host.idle();
        ActivityController<?> returning = ReflectionHelpers.getField(shadowOf(under), "controller");
        ActivityController<?> leaving = ReflectionHelpers.getField(shadowOf(front), "controller");
        if (front.isFinishing()) {
            leaving.pause();
        }
        returning.pause().stop().restart().resume();
        if (front.isFinishing()) {
            leaving.stop().destroy();
        }
        Host.idle();
        return under;
    }

    /** The user leaves the app (home button) and comes back to the activity. */
    static void leaveAndReturn(Activity activity) throws InterruptedException {
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.pause().stop();
        Host.idle();
        controller.restart().resume();
        Host.idle();
    }

    /** The device knows its location there, and the app may ask for it. */
    static void at(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locatedAt(lat, lng);
    }

    /**
     * The device gets its location there, by GPS and by network (whether the app may ask for it
     * or not): the last known location, and the update to those who asked for one.
     */
    static void locatedAt(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** An app installed on the device, with its launcher activity. */
    static void installApp(String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** A browser on the device, which views http(s) addresses. */
    static void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.BrowserActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** The next activity the app started (one outside the app: Host.follow launches the app's own). */
    static Intent nextStarted() {
        Intent intent = nextStartedOrNull();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** The next activity the app started, or null when it started none. */
    static Intent nextStartedOrNull() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // the host's permission dialog (see answerPermissions) is no start of the app's
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** The user answers the permission dialog the activity opened last: all granted (or all denied). */
    static void answerPermissions(Activity activity, boolean grant) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked for", request);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Host.idle();
    }

    /** Whether the stand-in server received a request for the path since the count of requests was before. */
    static boolean requestedSince(int before, String path) {
        List<StandInServer.Request> received = StandInServer.get().received();
        for (StandInServer.Request request : received.subList(before, received.size())) {
            if (request.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** The number of requests for the path since the count of requests was before. */
    static int requestsSince(int before, String path) {
        int count = 0;
        List<StandInServer.Request> received = StandInServer.get().received();
        for (StandInServer.Request request : received.subList(before, received.size())) {
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    /** The html of the page at that address, from the stand-in server. */
    static String page(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The web view's page loads as Android reports it: started, finished; a script the app then
     * runs to read the page's html gets it (as the JSON string a page's script result is).
     */
    static void pageLoaded(WebView webView, String html) throws InterruptedException {
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        Host.idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (html != null && script != null && script.contains("document.documentElement.outerHTML")) {
            shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(new JsonPrimitive(html).toString());
            Host.idle();
        }
    }

    /** The web view's page fails as Android reports it with no network: started, the error, finished. */
    static void pageFailed(WebView webView) throws InterruptedException {
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, Host.request(url, true, false), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        client.onPageFinished(webView, url);
        Host.idle();
    }

    /**
     * The link a user taps in a page: {address, text} of the page's first link whose text starts
     * with text (any link for null). Web views load nothing here, so the page is read from the
     * stand-in server.
     */
    static String[] linkIn(String page, String text) throws IOException {
        String html = page(page);
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(html);
        while (link.find()) {
            if (text == null || unescape(link.group(2)).startsWith(text)) {
                return new String[]{unescape(link.group(1)), unescape(link.group(2))};
            }
        }
        throw new AssertionError("no link " + text + " in " + page);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** A tap on a link of the page in the web view: the web view asks its client first, as Android does. */
    static boolean tapLink(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Host.request(url, true, true));
    }

    static int requests() {
        return StandInServer.get().received().size();
    }
}
