// Stand-in for the push SDK's autopilot (com.urbanairship.Autopilot), which no registry serves: the
// application names its autopilot class in the manifest, and automaticTakeOff starts the SDK
// with it.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Base class of an application's autopilot. The manifest names the subclass in the application's
 * meta-data {@value #AUTOPILOT_MANIFEST_KEY}; the subclass needs a public no-argument constructor.
 */
public class Autopilot implements UAirship.OnReadyCallback {

    public static final String AUTOPILOT_MANIFEST_KEY = "com.urbanairship.autopilot";

    private static final String TAG = "Autopilot";

    /**
     * Takes off with the autopilot that the manifest names, once per application. Does nothing
     * when the manifest names none or the class can't be created.
     */
    public static void automaticTakeOff(@NonNull Context context) {
        Application application = (Application) context.getApplicationContext();
        if (UAirship.isFlyingFor(application)) {
            return;
        }
        String className = null;
        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            className = metaData != null ? metaData.getString(AUTOPILOT_MANIFEST_KEY) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found: " + application.getPackageName(), e);
        }
        if (className == null) {
            Log.e(TAG, "no autopilot in the manifest - add <meta-data android:name=\"" + AUTOPILOT_MANIFEST_KEY + "\" android:value=\"<class>\"/>");
            return;
        }
        Autopilot autopilot;
        try {
            autopilot = (Autopilot) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "cannot create autopilot: " + className, e);
            return;
        }
        UAirship.takeOff(application, autopilot);
    }

    /** Called once the SDK is flying; the place to configure it. */
    @Override
    public void onAirshipReady(@NonNull UAirship airship) {
    }
}
