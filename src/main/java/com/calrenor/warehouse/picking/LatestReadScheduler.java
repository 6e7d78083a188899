/*
 * Runs read tasks on a fixed pool where each channel has at most one pending task and more urgent
 * channels push aside work on less urgent ones. execute cancels what a new task supersedes,
 * registers it in pending and queues it by channel priority, newest first. A cancelled task still
 * queued is removed and its unavailable callback runs at once; one that starts after cancellation
 * runs that callback instead of its action. The scheduler lock guards pending and sequence.
 */
package com.calrenor.warehouse.picking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Priority-aware latest-wins read executor. */
final class LatestReadScheduler {
  private final ThreadPoolExecutor executor;
  private final Map<String, Work> pending = new HashMap<>();
  /**
   * Daemon threads keep this pool from holding the JVM open; it is handed to each cancellation.
   */
  private final ExecutorService disconnects = Executors.newCachedThreadPool(action -> {
    Thread thread = new Thread(action, "picking-read-disconnect");
    thread.setDaemon(true);
    return thread;
  });
  private long sequence;

  LatestReadScheduler(int workers) {
    executor = new ThreadPoolExecutor(workers, workers, 30L, TimeUnit.SECONDS, new PriorityBlockingQueue<>());
  }

  /**
   * Submitting on "detail" cancels pending work on priority 1 and 2 channels, while "orders"
   * cancels only priority 2 work; the earlier task on the same channel is always replaced.
   */
  synchronized void execute(String channel, Runnable action, Runnable unavailable) {
    for (Work work : new ArrayList<>(pending.values())) {
      if (priority(work.channel) > priority(channel)) {
        pending.remove(work.channel);
        cancel(work);
      }
    }
    Work prior = pending.remove(channel);
    if (prior != null) cancel(prior);
    Work work = new Work(channel, ++sequence, action, unavailable);
    pending.put(channel, work);
    executor.execute(work);
  }

  /** Cancels pending work on every channel except the given one. */
  synchronized void cancelPendingExcept(String channel) {
    for (Work work : new ArrayList<>(pending.values())) {
      if (!work.channel.equals(channel)) {
        pending.remove(work.channel);
        cancel(work);
      }
    }
  }

  synchronized void cancelChannel(String channel) {
    Work pendingWork = pending.remove(channel);
    if (pendingWork != null) cancel(pendingWork);
  }

  /**
   * Every queued task is a Work because execute is the only submitter, so each gets its abandoned
   * callback; running tasks only get the cancellation signal.
   */
  synchronized void shutdownNow() {
    for (Work work : pending.values()) work.cancellation.cancel(disconnects);
    for (Runnable queued : executor.shutdownNow()) ((Work) queued).abandoned.run();
    pending.clear();
    disconnects.shutdown();
  }

  /**
   * remove succeeds only while the task is still queued; a task already taken by a worker relies
   * on the cancellation signal instead.
   */
  private void cancel(Work work) {
    work.cancellation.cancel(disconnects);
    if (executor.remove(work)) work.abandoned.run();
  }

  static int priority(String channel) {
    if ("detail".equals(channel) || "batch-preflight".equals(channel)) return 0;
    if ("orders".equals(channel) || "completed".equals(channel)
        || "delivery".equals(channel) || "home".equals(channel) || "daily".equals(channel)) return 1;
    return 2;
  }

  private final class Work implements Runnable, Comparable<Work> {
    final String channel;
    final long sequence;
    final Runnable action;
    final Runnable abandoned;
    final ReadCancellation cancellation = new ReadCancellation();
    Work(String channel, long sequence, Runnable action, Runnable abandoned) {
      this.channel = channel; this.sequence = sequence; this.action = action; this.abandoned = abandoned;
    }
    /**
     * Lower priority numbers run first, and among equal priorities the higher sequence, the newer
     * task, wins.
     */
    @Override public int compareTo(Work other) {
      int result = Integer.compare(priority(channel), priority(other.channel));
      return result != 0 ? result : Long.compare(other.sequence, sequence);
    }
    @Override public void run() {
      ReadCancellation.enter(cancellation);
      try {
        if (cancellation.isCancelled()) abandoned.run();
        else action.run();
      } finally {
        ReadCancellation.leave();
        synchronized (LatestReadScheduler.this) {
          // Removes the entry only if it still points at this task, so a newer submission on the
          // channel stays registered.
          if (pending.get(channel) == this) pending.remove(channel);
        }
      }
    }
  }
}
