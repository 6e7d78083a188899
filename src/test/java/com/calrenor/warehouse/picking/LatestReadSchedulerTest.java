package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The read rules the order screens rest on: latest wins per channel, urgent reads drop the rest. */
public class LatestReadSchedulerTest {
    @Test public void aNewerReadReplacesTheOlderOneAndADetailReadDropsQueuedListReads() throws Exception {
        LatestReadScheduler reads = new LatestReadScheduler(1);
        List<String> log = new CopyOnWriteArrayList<>();
        CountDownLatch busy = new CountDownLatch(1), started = new CountDownLatch(1), done = new CountDownLatch(1);
        reads.execute("daily", () -> { started.countDown(); await(busy); }, () -> log.add("daily dropped"));
        started.await(5, TimeUnit.SECONDS);
        reads.execute("orders", () -> log.add("orders 1"), () -> log.add("orders 1 dropped"));
        reads.execute("orders", () -> log.add("orders 2"), () -> log.add("orders 2 dropped"));
        reads.execute("completed", () -> log.add("completed"), () -> log.add("completed dropped"));
        reads.execute("detail", () -> { log.add("detail"); done.countDown(); }, () -> log.add("detail dropped"));
        busy.countDown();
        done.await(5, TimeUnit.SECONDS);
        reads.shutdownNow();
        // The newer orders read replaced the older one; the detail read then dropped the queued
        // list reads, while the running read only saw its cancellation.
        assertEquals(Set.of("orders 1 dropped", "orders 2 dropped", "completed dropped", "detail"), new HashSet<>(log));
        assertEquals("orders 1 dropped", log.get(0));
    }

    private static void await(CountDownLatch latch) { try { latch.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
}
