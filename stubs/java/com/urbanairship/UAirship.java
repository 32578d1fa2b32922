// Stand-in for the push SDK's entry point (com.urbanairship.UAirship), which no registry serves:
// take-off, the shared instance and its push manager, with the members the app calls.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.urbanairship.push.PushManager;

/**
 * The push SDK. {@link #takeOff} starts it once per application; afterwards {@link #shared()}
 * hands out the running instance.
 */
public final class UAirship {

    /** Called once the SDK is flying, on the thread that took off. */
    public interface OnReadyCallback {
        void onAirshipReady(@NonNull UAirship airship);
    }

    private static UAirship sharedAirship;

    private final Application application;
    private final PushManager pushManager;

    private UAirship(@NonNull Application application) {
        this.application = application;
        this.pushManager = new PushManager(application);
    }

    /**
     * Starts the SDK for the given application and calls the callback when it is ready. A take-off
     * for another application instance replaces the running SDK.
     */
    public static void takeOff(@NonNull Application application, @NonNull OnReadyCallback callback) {
        UAirship airship;
        synchronized (UAirship.class) {
            if (sharedAirship != null && sharedAirship.application == application) {
                return;
            }
            airship = new UAirship(application);
            sharedAirship = airship;
        }
        callback.onAirshipReady(airship);
    }

    public static synchronized boolean isFlying() {
        return sharedAirship != null;
    }

    /**
     * The running SDK.
     *
     * @throws IllegalStateException when the SDK has not taken off
     */
    @NonNull
    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("takeOff must be called before shared()");
        }
        return sharedAirship;
    }

    /** The application that took off (the SDK's context). */
    @NonNull
    public Context getApplicationContext() {
        return application;
    }

    @NonNull
    public PushManager getPushManager() {
        return pushManager;
    }

    static synchronized boolean isFlyingFor(@NonNull Application application) {
        return sharedAirship != null && sharedAirship.application == application;
    }
}
