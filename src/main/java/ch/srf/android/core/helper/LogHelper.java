package ch.srf.android.core.helper;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.webkit.WebViewCompat;

import ch.srf.android.Srf;
import ch.srf.android.analytics.tracker.FirebaseTracker;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.ArrayUtils;
import ch.srf.android.core.util.Functions;
import ch.srf.android.deeplink.model.RouteMatch;
import ch.srf.android.deeplink.util.Routing;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A static logging front end over android.util.Log with optional Crashlytics reporting. Every log
 * overload leads into log(Class, ...). That method filters by the enabled flag and the minimum
 * level, formats with MessageFormat when arguments are given, and writes to Logcat tagged with the
 * class's simple name. For WARN and ERROR it also records an exception when Crashlytics is on.
 * logActivityContext gathers activity and device details and sends them to Logcat and
 * FirebaseTracker. All state is static and shared by the whole process.
 */
public class LogHelper extends AbstractHelper {

    /**
     * Priority constant, same as Log.DEBUG.
     */
    public static int DEBUG = Log.DEBUG;
    /**
     * Priority constant, same as Log.ERROR.
     */
    public static int ERROR = Log.ERROR;
    /**
     * Priority constant, same as Log.INFO.
     */
    public static int INFO = Log.INFO;
    /**
     * Priority constant, same as Log.VERBOSE.
     */
    public static int VERBOSE = Log.VERBOSE;
    /**
     * Priority constant, same as Log.WARN.
     */
    public static int WARN = Log.WARN;
    /**
     * Priority constant, same as Log.ASSERT.
     */
    public static int ASSERT = Log.ASSERT;

    /**
     * Starts as false, so nothing reaches Crashlytics until setCrashlyticsEnabled(true) is called.
     */
    private static boolean crashlyticsEnabled;

    /**
     * VERBOSE is the lowest Log priority, so by default every level passes the filter.
     */
    private static int logLevel = VERBOSE;

    private static boolean enabled = true;

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int logLevel) {
        LogHelper.logLevel = logLevel;
    }

    public static boolean isEnabled(int level) {
        // Levels compare numerically, with Log VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6 and
        // ASSERT 7. For example, after setLogLevel(WARN), DEBUG and INFO calls are dropped.
        return enabled && level >= getLogLevel();
    }

    public static void setCrashlyticsEnabled(boolean crashlyticsEnabled) {
        LogHelper.crashlyticsEnabled = crashlyticsEnabled;
    }

    public static boolean isCrashlyticsEnabled() {
        return LogHelper.crashlyticsEnabled;
    }

    public static void log(Object object, int priority, String text) {
        log(object, priority, text, null, null);
    }

    public static void log(Object object, int priority, String text, Object arguments) {
        // The single argument is wrapped in an array so that it fills the {0} placeholder.
        log(object, priority, text, new Object[] {arguments}, null);
    }

    public static void log(Object object, int priority, String text, Object... arguments) {
        log(object, priority, text, arguments, null);
    }

    public static void log(Object object, int priority, String text, Throwable throwable) {
        log(object, priority, text, null, throwable);
    }

    public static void log(Object object, int priority, String text, Object[] arguments, Throwable throwable) {
        // The tag comes from the runtime class of object, so a subclass logs under its own name. A
        // null object throws here.
        log(object.getClass(), priority, text, arguments, throwable);
    }

    public static void log(Class<?> clazz, int priority, String text) {
        log(clazz, priority, text, null, null);
    }

    public static void log(Class<?> clazz, int priority, String text, Object[] arguments, Throwable throwable) {
        // The filter runs before anything else, so messages that are filtered out are never
        // formatted.
        if(!isEnabled(priority)) {
            return;
        }
        Functions.uncheckedException(() -> {
            // A one-element array lets the lambda replace the text while the variable itself stays
            // effectively final.
            String[] localText = new String[] {text};
            Throwable localThrowable = throwable;
            String tag = clazz.getSimpleName();
            // Text is passed through MessageFormat only when there are arguments. In that case,
            // braces and single quotes in text follow MessageFormat's quoting rules. Without
            // arguments the text is logged as written.
            if (arguments != null && arguments.length > 0) {
                localText[0] = MessageFormat.format(text, arguments);
            }
            // The cases match the numeric priorities 2 to 6. ASSERT or any other value writes
            // nothing to Logcat, but a throwable that was passed in can still reach Crashlytics
            // below.
            switch (priority) {
                case 2:
                    if (localThrowable != null)
                        Log.v(tag, localText[0], localThrowable);
                    else
                        Log.v(tag, localText[0]);
                    // VERBOSE, DEBUG and INFO clear the throwable so that these levels never
                    // report to Crashlytics.
                    localThrowable = null;
                    break;
                case 3:
                    if (localThrowable != null)
                        Log.d(tag, localText[0], localThrowable);
                    else
                        Log.d(tag, localText[0]);
                    localThrowable = null;
                    break;
                case 4:
                    if (localThrowable != null)
                        Log.i(tag, localText[0], localThrowable);
                    else
                        Log.i(tag, localText[0]);
                    localThrowable = null;
                    break;
                case 5:
                    if (localThrowable != null) {
                        Log.w(tag, localText[0], localThrowable);
                    } else {
                        Log.w(tag, localText[0]);
                        // A warning without a throwable gets a NonFatal carrying the message, so
                        // Crashlytics still records it with a stack trace.
                        localThrowable = new NonFatal(localText[0]);
                    }
                    break;
                case 6:
                    if (localThrowable != null) {
                        Log.e(tag, localText[0], localThrowable);
                    } else {
                        Log.e(tag, localText[0]);
                        localThrowable = new NonFatal(localText[0]);
                    }
                    // Errors also add their message to the Crashlytics log, in addition to the
                    // recorded exception.
                    if (isCrashlyticsEnabled())
                        FirebaseCrashlytics.getInstance().log(localText[0]);
                    break;
            }

            // A Crashlytics report needs both the flag and a throwable. Only WARN, ERROR and
            // priorities outside the switch can arrive here with one.
            if (isCrashlyticsEnabled() && localThrowable != null) {
                FirebaseCrashlytics.getInstance().recordException(localThrowable);
            }
        });
    }

    public static void logActivityContext(Activity activity) {
        if (isEnabled(DEBUG)) {
            // The whole map is the single {0} argument, so it is printed through its toString.
            log(activity, DEBUG, "Activity changed: {0}", toActivityContextArgs(activity));
        }
        if (isCrashlyticsEnabled()) {
            // Each key and value pair of the map goes to FirebaseTracker.log. The map is built
            // separately for the debug log and for this step.
            Functions.uncheckedException(() -> Functions.each(
                    toActivityContextArgs(activity),
                    entry -> FirebaseTracker.log(entry.first, entry.second)
            ));
        }
    }

    private static Map<String, Object> toActivityContextArgs(Activity activity) {
        // A null route match is allowed, and Route and Deeplink are then stored as null.
        final RouteMatch routeMatch = Routing.findRouteMatch(activity.getIntent(), false);
        Map<String, Object> args = new HashMap<>();
        args.put("Activity", activity.getClass().getSimpleName());
        args.put("Intent params", activity.getIntent().getExtras());
        args.put("Route", routeMatch != null ? routeMatch.getRoute() : null);
        args.put("Deeplink", routeMatch != null ? routeMatch.getDeeplink() : null);
        args.put("Locale", Locale.getDefault());
        args.put("Android version", Build.VERSION.SDK_INT);
        args.put("Screen resolution", AppUtil.getScreenWidth() + "x" + AppUtil.getScreenHeight());
        args.put("Memory", AppUtil.getDeviceRamKb(activity) + "KB");
        args.put("App version", Srf.Configuration.getVersionName() + " (" + Srf.Configuration.getVersionCode() + ")");
        // WebViewCompat.getCurrentWebViewPackage is only asked on API 26 and higher, and a null
        // package adds no entry.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            PackageInfo info = WebViewCompat.getCurrentWebViewPackage(activity);
            if (info != null) {
                args.put("WebView version: ", info.versionName);
            }
        }
        return args;
    }

    static class NonFatal extends Exception {
        NonFatal(String message) {
            super(message);
        }

        @Override
        public StackTraceElement[] getStackTrace() {
            StackTraceElement[] stackTrace = super.getStackTrace();
            if (stackTrace.length > 0) {
                // Drops leading frames from LogHelper, its nested and lambda classes, and Functions,
                // and stops at the first frame from any other class. This runs again on every
                // getStackTrace call.
                while (stackTrace.length > 0 && (stackTrace[0].getClassName().startsWith(LogHelper.class.getName())
                        || stackTrace[0].getClassName().startsWith(Functions.class.getName()))) {
                    // For example, the frames lambda in LogHelper, Functions, LogHelper.log,
                    // LogHelper.log and then the caller are reduced to a trace that starts at the
                    // caller.
                    stackTrace = ArrayUtils.remove(stackTrace, 0);
                }
            }
            return stackTrace;
        }
    }


}
