package com.calrenor.warehouse.picking;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * The cancellation flag of one read task. The task's thread enters it, so ApiClient can attach
 * each GET connection; a cancel from another thread then ends a blocked read early.
 */
final class ReadCancellation {
    private static final ThreadLocal<ReadCancellation> CURRENT = new ThreadLocal<>();

    private volatile boolean cancelled;
    /** The connection in flight, held under this object's lock. */
    private HttpURLConnection connection;

    /** The cancellation the current thread has entered, or null outside a read task. */
    static ReadCancellation current() {
        return CURRENT.get();
    }

    static void enter(ReadCancellation cancellation) {
        CURRENT.set(cancellation);
    }

    static void leave() {
        CURRENT.remove();
    }

    /**
     * Remembers the connection so a cancel can disconnect it. A connection attached after the
     * cancel is refused before it connects.
     */
    synchronized void attach(HttpURLConnection conn) throws InterruptedIOException {
        check();
        connection = conn;
    }

    /** Forgets the connection once its request has ended, so a later cancel leaves it alone. */
    synchronized void detach(HttpURLConnection conn) {
        if (connection == conn) connection = null;
    }

    /** Throws read_cancelled once cancelled; the caller drops whatever it read. */
    void check() throws InterruptedIOException {
        if (cancelled) throw new InterruptedIOException("read_cancelled");
    }

    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Marks the read cancelled and disconnects the attached connection on the given executor,
     * because a disconnect can block. When that executor no longer takes work, only the flag is
     * set and the read ends at its own timeout.
     */
    void cancel(ExecutorService disconnects) {
        HttpURLConnection target;
        synchronized (this) {
            cancelled = true;
            target = connection;
            connection = null;
        }
        if (target == null) return;
        try {
            disconnects.execute(target::disconnect);
        } catch (RejectedExecutionException ignored) {
            // Shut down: the flag still makes check() throw when the read returns.
        }
    }
}
