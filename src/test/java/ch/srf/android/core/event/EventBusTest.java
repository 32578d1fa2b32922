/*
 * Checks the app's EventBus: buses built around a consumer are attached, and events pushed from
 * any bus are posted to every attached consumer, running on the main looper after Host.idle().
 * Consumers only collect names starting with event.test., so events the app sends itself are
 * ignored. The assertions read each event's id, dto and user-action flag, and confirm that detach
 * stops delivery.
 */
package ch.srf.android.core.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import ch.srf.android.newsapp.AppStart.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** Pushed events reach every attached consumer, later, on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void pushedEventsReachAttachedConsumersOnTheMainLooper() throws Exception {
        // Lets pending startup work run before the consumers are attached.
        Host.idle();
        List<EventBus.Event> first = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        EventBus.Consumer firstConsumer = event -> {
            if (event.getName().startsWith("event.test.")) {
                first.add(event);
                threads.add(Thread.currentThread());
            }
        };
        List<EventBus.Event> second = new ArrayList<>();
        EventBus.Consumer secondConsumer = event -> {
            if (event.getName().startsWith("event.test.")) {
                second.add(event);
            }
        };
        List<EventBus.Event> detached = new ArrayList<>();
        EventBus firstBus = new EventBus(firstConsumer).attach();
        EventBus secondBus = new EventBus(secondConsumer).attach();
        // attach() and detach() both return the bus, so this one is attached and detached in a
        // single expression and must receive nothing.
        EventBus detachedBus = new EventBus(detached::add).attach().detach();
        assertTrue(firstBus.isAttached());
        assertFalse(detachedBus.isAttached());

        // any instance pushes to all attached consumers, its own included; delivery is posted
        String dto = "payload";
        // The assertions further down show this push gives an event with id 7, this exact dto, and
        // isUserAction true.
        firstBus.push(7, "event.test.main", dto, 0);
        assertTrue("not delivered inside push", first.isEmpty());

        // pushed off the main thread, delivered on it
        Thread worker = new Thread(() -> new EventBus(event -> { }).push("event.test.worker"));
        worker.start();
        worker.join();
        Host.idle();

        // Each attached consumer has two events: the one from firstBus and the one from the
        // worker.
        assertEquals(2, first.size());
        assertEquals(2, second.size());
        assertTrue(detached.isEmpty());
        for (Thread thread : threads) {
            assertSame(Looper.getMainLooper().getThread(), thread);
        }
        // The delivery order of the two events is not asserted, so each one is picked out by name.
        EventBus.Event main = first.get(0).getName().equals("event.test.main") ? first.get(0) : first.get(1);
        EventBus.Event fromWorker = main == first.get(0) ? first.get(1) : first.get(0);
        assertEquals(7, main.getId());
        assertSame(dto, main.getDto());
        assertTrue(main.isDtoAssignable(CharSequence.class));
        assertTrue(main.isUserAction());
        // A push with only a name gives id -1, a dto that is not even assignable to Object, and no
        // user action.
        assertEquals(-1, fromWorker.getId());
        assertFalse(fromWorker.isDtoAssignable(Object.class));
        assertFalse(fromWorker.isUserAction());

        // detached consumers get nothing more
        secondBus.detach();
        firstBus.push("event.test.again");
        Host.idle();
        // Only firstBus's consumer gets the third event; firstBus is detached at the end so its
        // consumer does not stay attached after the test.
        assertEquals(3, first.size());
        assertEquals(2, second.size());
        firstBus.detach();
    }
}
