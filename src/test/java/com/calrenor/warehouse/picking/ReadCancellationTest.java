/*
 * Tests of ReadCancellation. A connection attached to it is disconnected when it is cancelled, and
 * after that both check and attach throw IOException. enter and leave make a cancellation current
 * on the calling thread only. A connection that was detached is not disconnected. The disconnect
 * runs on the single-thread executor passed to cancel, which the After method shuts down.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

public class ReadCancellationTest {
    /**
     * Passed to cancel, which runs the disconnect on it; the tests wait on the connection's latch
     * rather than on cancel returning.
     */
    private final ExecutorService disconnects = Executors.newSingleThreadExecutor();

    /** Counts disconnects instead of touching a network. */
    private static final class Connection extends HttpURLConnection {
        /**
         * Counted down by disconnect, so a test can wait for the disconnect that runs on the
         * executor thread.
         */
        final CountDownLatch disconnected = new CountDownLatch(1);
        /**
         * The URL only satisfies the superclass constructor; because connect does nothing, no
         * socket is opened.
         */
        Connection() throws IOException { super(new URL("http://127.0.0.1/")); }
        @Override public void disconnect() { disconnected.countDown(); }
        @Override public boolean usingProxy() { return false; }
        @Override public void connect() { }
    }

    /**
     * shutdownNow stops the executor even if a test left a task queued.
     */
    @After public void stop() { disconnects.shutdownNow(); }

    @Test public void cancelDisconnectsTheAttachedConnectionAndCheckThrows() throws Exception {
        ReadCancellation cancellation = new ReadCancellation();
        Connection connection = new Connection();
        cancellation.attach(connection);
        cancellation.check();
        cancellation.cancel(disconnects);
        // The disconnect happens on the executor, so the test waits up to five seconds for the
        // latch instead of asserting at once.
        assertTrue(connection.disconnected.await(5, TimeUnit.SECONDS));
        assertTrue(cancellation.isCancelled());
        try {
            cancellation.check();
            fail("check passed after cancel");
        } catch (IOException expected) {
        }
        try {
            cancellation.attach(new Connection());
            fail("attached after cancel");
        } catch (IOException expected) {
        }
    }

    @Test public void enterMakesItCurrentOnThisThreadUntilLeave() throws Exception {
        ReadCancellation cancellation = new ReadCancellation();
        ReadCancellation.enter(cancellation);
        try {
            assertSame(cancellation, ReadCancellation.current());
            AtomicReference<ReadCancellation> seen = new AtomicReference<>(cancellation);
            // A new thread reads current() and stores what it sees, replacing the cancellation
            // placed there first; null shows that enter affects only its own thread.
            Thread other = new Thread(() -> seen.set(ReadCancellation.current()));
            other.start();
            other.join();
            assertNull("another thread sees none", seen.get());
        } finally {
            // Calling leave in finally clears the current cancellation even when an assertion
            // fails, so it does not stay on this test thread.
            ReadCancellation.leave();
        }
        assertNull(ReadCancellation.current());
    }

    @Test public void aDetachedConnectionIsLeftAlone() throws Exception {
        ReadCancellation cancellation = new ReadCancellation();
        Connection connection = new Connection();
        cancellation.attach(connection);
        cancellation.detach(connection);
        cancellation.cancel(disconnects);
        // Shutting down and awaiting termination lets any disconnect queued by cancel finish, so
        // the latch can then be checked with no wait.
        disconnects.shutdown();
        assertTrue(disconnects.awaitTermination(5, TimeUnit.SECONDS));
        assertFalse(connection.disconnected.await(0, TimeUnit.SECONDS));
    }
}
