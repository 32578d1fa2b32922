package ch.srf.android.eco.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.srf.android.eco.entity.ExternalApp;
import ch.srf.android.eco.persistence.OrmDatabase;
import ch.srf.android.newsapp.AppStart.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.junit.Before;
import standin.server.StandInServer;

/**
 * J8's data part: the external apps list is fetched from the server, cached in its database and
 * handed to the observers; offline the cached list is handed on.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalAppsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class, so every test shares the same server and its log of received
        // requests.
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void appsAreFetchedCachedAndHandedToObservers() throws Exception {
        Host.launch(null);
        ExternalAppsObservable observable = new ExternalAppsObservable();
        Recorder observer = new Recorder();
        observable.addObserver(observer);

        observable.fetchApps();
        // await fails unless exactly two lists have arrived, so an extra delivery fails here too.
        observer.await(2);
        // first the cache, then the list from the server, which the cache now holds
        List<ExternalApp> fetched = observer.lists.get(1);
        List<String> names = new ArrayList<>();
        for (ExternalApp app : fetched) {
            // Joining name and package id lets one string comparison check the order of the list
            // and both fields.
            names.add(app.getName() + "/" + app.getPackageId());
        }
        assertEquals("[News/ch.srf.mobile, Wetter/ch.srf.meteo, Sport/ch.srf.sport]", names.toString());
        // Equality with the database contents shows that the list handed on is the one now cached.
        assertEquals(fetched, OrmDatabase.getInstance().getExternalApps());
        boolean asked = false;
        for (StandInServer.Request request : StandInServer.get().received()) {
            // The flags are ORed over every received request, so any one request to this path is
            // enough.
            asked |= request.path.equals("/static/mobile/newsappconf/meteo/apps.json");
        }
        assertTrue(asked);

        // offline: both passes hand on the cached list
        StandInServer.get().goOffline();
        try {
            observable.fetchApps();
            observer.await(4);
        } finally {
            // The server stays up for the whole class, so it goes back online even when the await
            // fails.
            StandInServer.get().install();
        }
        // Indices 2 and 3 are the two deliveries of the offline fetch, since the first fetch
        // filled 0 and 1.
        assertEquals(fetched, observer.lists.get(2));
        assertEquals(fetched, observer.lists.get(3));

        // a listed app installed: the cached list again; another app: nothing
        observable.registerReceiver(RuntimeEnvironment.getApplication());
        // ch.srf.meteo is in the cached list, so this broadcast counts as the fifth delivery.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:ch.srf.meteo")));
        observer.await(5);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.other")));
        // A plain idle replaces await because no delivery is expected; the size staying at 5 shows
        // the unlisted package was ignored.
        Host.idle();
        assertEquals(5, observer.lists.size());
        observable.unregisterReceiver(RuntimeEnvironment.getApplication());
    }

    private static class Recorder extends AbstractExternalAppsObserver {
        final List<List<ExternalApp>> lists = new ArrayList<>();

        @Override
        protected void updateExternalAppItems(Observable observable, List<ExternalApp> externalApps) {
            // Lists are kept in the order they arrive, so index n is delivery n.
            lists.add(externalApps);
        }

        void await(int count) throws InterruptedException {
            // Stops after 20 idle passes or once enough lists have arrived; the assert then
            // catches both too few and too many.
            for (int i = 0; i < 20 && lists.size() < count; i++) {
                Host.idle();
            }
            assertEquals(count, lists.size());
        }
    }
}
