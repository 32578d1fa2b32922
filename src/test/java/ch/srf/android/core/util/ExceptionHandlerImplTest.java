package ch.srf.android.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ch.srf.android.Srf;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import standin.server.StandInServer;

/**
 * The exception handler of the build configuration swallows only what a living owner registered:
 * a screen's "Fragment has not been attached yet." while it exists.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerImplTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void matchesRegisteredTypeAndMessageAlongTheCauses() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        Host.idle();
        Activity activity = screen.get();
        ExceptionHandlerImpl handler = (ExceptionHandlerImpl) Srf.Configuration.getExceptionHandler();
        Thread thread = Thread.currentThread();
        IllegalStateException detached = new IllegalStateException("Fragment abc: Fragment has not been attached yet.");

        // registered by the screen: the type (or a subclass) whose message contains the text, itself or as a cause
        assertTrue(handler.onUncaughtException(thread, detached, activity));
        assertTrue(handler.onUncaughtException(thread, new RuntimeException("stop failed", detached), activity));
        assertFalse(handler.onUncaughtException(thread, new IllegalStateException("Fragment not attached to an activity."), activity));
        assertFalse(handler.onUncaughtException(thread, new IllegalArgumentException("Fragment has not been attached yet."), activity));
        assertFalse(handler.onUncaughtException(thread, new IllegalStateException(), activity));

        // a catchable without message takes any of its type; removing goes by owner
        Object owner = new Object();
        handler.addCatchable(new ExceptionHandlerImpl.Catchable(null, IOException.class, owner));
        assertTrue(handler.onUncaughtException(thread, new RuntimeException(new java.net.SocketTimeoutException()), activity));
        handler.removeCatchables(owner);
        assertFalse(handler.onUncaughtException(thread, new RuntimeException(new java.net.SocketTimeoutException()), activity));
        assertTrue(handler.onUncaughtException(thread, detached, activity));

        // gone with the screen that registered it
        screen.pause().stop().destroy();
        assertFalse(handler.onUncaughtException(thread, detached, activity));
    }
}
