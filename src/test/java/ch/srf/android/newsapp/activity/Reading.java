package ch.srf.android.newsapp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.web.javascript.SrfAndroid;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.R;

/**
 * Host actions for the reading jobs' tests that {@link Host} doesn't have: a page's link and its
 * script bridge, a toolbar or bottom-navigation tap, and a look into the app's databases.
 */
final class Reading {

    private Reading() {
    }

    /** The web view a user sees in the activity (the first shown one). */
    static WebView webView(Activity activity) {
        WebView webView = find(activity.getWindow().getDecorView());
        if (webView == null) {
            throw new AssertionError("no web view shown in " + activity);
        }
        return webView;
    }

    /** The shown web view that was asked to load this URL (one page of several). */
    static WebView webView(Activity activity, String url) {
        WebView webView = find(activity.getWindow().getDecorView(), url);
        if (webView == null) {
            throw new AssertionError("no web view shown for " + url + " in " + activity);
        }
        return webView;
    }

    private static WebView find(View view) {
        return find(view, null);
    }

    private static WebView find(View view, String url) {
        if (view instanceof WebView && view.isShown() && (url == null || url.equals(((WebView) view).getUrl()))) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i), url);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The user taps a link in the page: the web view asks its client whether the app takes the URL;
     * if not, the web view loads it itself. Returns whether the app took it.
     */
    static boolean tapLink(WebView webView, String url) throws InterruptedException {
        boolean taken = Device.tapLink(webView, url);
        if (!taken) {
            webView.loadUrl(url);
        }
        Host.idle();
        return taken;
    }

    /** The page has finished loading (what the web view reports once a page is there). */
    static void pageLoaded(WebView webView) throws InterruptedException {
        String url = webView.getUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        Host.idle();
    }

    /** The page reports its page view through the script bridge, as its tracking script does. */
    static void pageView(WebView webView, String title, String webUrl) throws InterruptedException {
        ch.srf.android.component.web.javascript.NativeBridge bridge =
                (ch.srf.android.component.web.javascript.NativeBridge) shadowOf(webView).getJavascriptInterface("nativebridge");
        bridge.trackPageView("{\"title\":\"" + title + "\",\"weburl\":\"" + webUrl + "\"}");
        Host.idle();
    }

    /**
     * The page (its script) reports its properties (URL, scrolled to the top) through the script
     * bridge, with the id the web view fragment gave it.
     */
    static void pageProperties(Activity activity, String url) throws Exception {
        WebView webView = webView(activity);
        WebViewFragment fragment = fragmentOf((FragmentActivity) activity, webView);
        Field uuid = WebViewFragment.class.getDeclaredField("javascriptCallUuid");
        uuid.setAccessible(true);
        SrfAndroid bridge = (SrfAndroid) shadowOf(webView).getJavascriptInterface("srfandroid");
        bridge.onPagePropertiesUpdate("{\"uuid\":\"" + uuid.get(fragment) + "\",\"url\":\"" + url
                + "\",\"windowScrollX\":0,\"windowScrollY\":0}");
        Host.idle();
    }

    private static WebViewFragment fragmentOf(FragmentActivity activity, WebView webView) {
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof WebViewFragment && fragment.getView() != null
                    && ((WebViewFragment) fragment).getWebViewFacade() != null
                    && ((WebViewFragment) fragment).getWebViewFacade().getWebView() == webView) {
                return (WebViewFragment) fragment;
            }
            if (fragment.isAdded()) {
                fragments.addAll(fragment.getChildFragmentManager().getFragments());
            }
        }
        throw new AssertionError("no web view fragment holds " + webView);
    }

    /** Taps the toolbar action with this id. */
    static void tapAction(Activity activity, int id) throws InterruptedException {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (!toolbar.getMenu().performIdentifierAction(id, 0)) {
            throw new AssertionError("toolbar action not taken: " + activity.getResources().getResourceEntryName(id));
        }
        Host.idle();
    }

    static android.view.MenuItem action(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    /** Taps the bottom navigation's tab with this title and returns the screen it leads to. */
    static Activity tapTab(Activity activity, String title) throws Exception {
        TabLayout navigation = activity.findViewById(R.id.navigation);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < navigation.getTabCount(); i++) {
            TabLayout.Tab tab = navigation.getTabAt(i);
            titles.add(String.valueOf(tab.getContentDescription()));
            if (title.contentEquals(tab.getContentDescription())) {
                tab.view.performClick();
                Host.idle();
                return Host.follow(activity);
            }
        }
        throw new AssertionError("no tab " + title + " in " + titles);
    }

    /**
     * The system sends a pending broadcast with extras filled in (a mutable one takes them): to the
     * receiver the manifest declares for it.
     */
    static void send(PendingIntent pendingIntent, Intent fillIn) throws Exception {
        Intent intent = new Intent(shadowOf(pendingIntent).getSavedIntent());
        if ((shadowOf(pendingIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) == 0) {
            intent.fillIn(fillIn, 0);
        }
        Host.deliver(intent);
        Host.idle();
    }

    /** The user swipes the list's row at this position to the left, across most of its width. */
    static void swipeLeft(RecyclerView list, int position) throws InterruptedException {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = (row.getTop() + row.getBottom()) / 2f;
        float x = row.getRight() - 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x - step * row.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y, 0));
        Host.idle();
    }

    /** The user pulls the page down from its top and lets go (pull to refresh). */
    static void pullDown(androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull) throws Exception {
        float x = pull.getWidth() / 2f;
        float y = 20;
        float distance = pull.getResources().getDisplayMetrics().density * 300;
        long down = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x, y + step * distance / 10, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y + distance, 0));
        // the layout now shows its spinner; its animation (which Robolectric doesn't run) ends by
        // telling the listener
        if (pull.isRefreshing()) {
            Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        }
        Host.idle();
    }

    /** The user drags the seek bar's thumb to this fraction of its track (0 left end, 1 right end). */
    static void drag(SeekBar bar, float fraction) throws InterruptedException {
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + track * bar.getProgress() / bar.getMax();
        float to = bar.getPaddingLeft() + track * fraction;
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, to, y, 0));
        Host.idle();
    }

    /** The screen goes out of sight (the user went back or on): the host pauses and stops it. */
    static void leave(Activity activity) throws InterruptedException {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(activity);
        Host.idle();
    }

    /** The number of rows of the app's database table that match (column = value). */
    static long count(String database, String table, String column, String value) {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath(database);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = column == null
                     ? db.rawQuery("SELECT COUNT(*) FROM " + table, null)
                     : db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", new String[]{value})) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }
}
