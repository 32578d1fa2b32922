/*
 * Checks when and on which thread callbacks run for Defer, DeferComposition and DeferFactory. The
 * first test works on plain Defer objects: callbacks registered before done run in order on the
 * first value, later done calls are ignored, and a callback added after completion runs with the
 * stored value. The other two go through DeferFactory.getInstance(), calling Host.idle() before
 * and after so the task and its posted callbacks have finished before the assertions.
 */
package ch.srf.android.core.defer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import ch.srf.android.Srf;
import ch.srf.android.core.util.ExceptionHandlerImpl;
import ch.srf.android.newsapp.AppStart.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

/**
 * Defer chains and the DeferFactory's tasks: values reach the callbacks in order, once, on the main
 * thread; a failing task goes to the app's exception handler and its Defer stays open.
 */
@RunWith(RobolectricTestRunner.class)
public class DeferTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void chainsCompleteOnceInOrder() throws InterruptedException {
        List<String> calls = new ArrayList<>();
        Defer<String> defer = new Defer<String>()
                .then(v -> calls.add("a:" + v))
                .then(v -> calls.add("b:" + v));
        // There is no value yet, so then only queues the callbacks.
        assertTrue(calls.isEmpty());
        // done returns the Defer, so the calls chain; the second value "y" is dropped, since only
        // x reaches the callbacks.
        defer.done("x").done("y");
        // Registered after completion, this callback runs with x before the next line runs, with
        // no idle needed.
        defer.then(v -> calls.add("late:" + v));
        assertEquals(Arrays.asList("a:x", "b:x", "late:x"), calls);
        // registered from a background thread after completion: it runs where the value arrived
        List<Thread> ranOn = new ArrayList<>();
        // The background thread does not run the callback itself; the callback runs during the
        // main-looper idle, which is why the recorded thread is the main one.
        Thread background = new Thread(() -> defer.then(v -> ranOn.add(Thread.currentThread())));
        background.start();
        background.join();
        // Without this idle, ranOn would still be empty when the assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), ranOn);

        // DeferComposition: each state completes its own Defers, once
        DeferComposition composition = new DeferComposition();
        List<Integer> states = new ArrayList<>();
        // add(state) returns a new Defer for that state: two Defers for state 1 and one for state
        // 2.
        composition.add(1).then(states::add);
        composition.add(2).then(states::add);
        composition.add(1).then(states::add);
        composition.done(1);
        // The second done(1) adds nothing, so states holds two 1s, one from each Defer registered
        // for state 1.
        composition.done(1);
        assertEquals(Arrays.asList(1, 1), states);
        // done(2) completes only the Defer of state 2.
        composition.done(2);
        assertEquals(Arrays.asList(1, 1, 2), states);
    }

    @Test
    public void factoryTasksCompleteOnTheMainThread() throws Exception {
        // Lets pending startup work finish, so only this test's tasks run in the next idle.
        Host.idle();
        List<Object> values = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        Thread[] taskThread = new Thread[1];
        // The supplier runs off the main thread and is recorded in a one-element array, because a
        // lambda can only capture effectively final locals; the value 42 then reaches both
        // callbacks in the order they were registered.
        DeferFactory.getInstance().forAsyncTask(() -> {
            taskThread[0] = Thread.currentThread();
            return 42;
        }).then(v -> {
            values.add(v);
            threads.add(Thread.currentThread());
        }).then(v -> values.add("then " + v));
        // The supplier given to forSyncTask runs on the main thread, as the loop at the end
        // checks.
        DeferFactory.getInstance().forSyncTask(() -> {
            threads.add(Thread.currentThread());
            return "sync";
        }, 300).then(values::add);
        Host.idle();

        // Both async callbacks ran before the sync value was added.
        assertEquals(Arrays.asList(42, "then 42", "sync"), values);
        assertNotSame(Looper.getMainLooper().getThread(), taskThread[0]);
        for (Thread thread : threads) {
            assertSame(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void failingTaskGoesToTheExceptionHandlerAndItsDeferStaysOpen() throws Exception {
        Host.idle();
        // The cast assumes the configured handler is an ExceptionHandlerImpl; the Catchable for
        // this message and exception type is owned by this test, so removeCatchables(this) removes
        // it again.
        ExceptionHandlerImpl handler = (ExceptionHandlerImpl) Srf.Configuration.getExceptionHandler();
        handler.addCatchable(new ExceptionHandlerImpl.Catchable("task failed on purpose", IllegalStateException.class, this));
        // The log is cleared so only entries written during this task are searched.
        ShadowLog.clear();
        boolean[] completed = new boolean[1];
        // The explicit Integer type witness is needed because the lambda only throws and gives the
        // compiler no return type to infer.
        DeferFactory.getInstance().<Integer>forAsyncTask(() -> {
            throw new IllegalStateException("task failed on purpose");
        }).then(v -> completed[0] = true);
        Host.idle();
        handler.removeCatchables(this);

        // The callback never ran: a failed task leaves its Defer without a value.
        assertFalse(completed[0]);
        boolean caught = false;
        // The handler's entry is matched by WARN level, the "caught exception" prefix and the
        // thrown exception's message, so other warnings do not count.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.WARN && item.msg.startsWith("caught exception") && item.throwable != null
                    && "task failed on purpose".equals(item.throwable.getMessage())) {
                caught = true;
            }
        }
        assertTrue("handled by the configured exception handler", caught);
    }
}
