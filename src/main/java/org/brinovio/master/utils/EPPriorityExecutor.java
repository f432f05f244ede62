/*
 * Runs tasks on up to four daemon threads, taking queued tasks by priority and, within one
 * priority, by submission order or its reverse. execute wraps plain Runnables as NORMAL, so the
 * queue only holds EPPriorityRunnable and the comparator's casts hold.
 */
package org.brinovio.master.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 带优先级的线程池; 同一优先级按提交顺序 (fifo) 或逆序执行
 */
public class EPPriorityExecutor implements Executor {

    private static final int POOL_SIZE = 4;
    private static final AtomicLong SEQ = new AtomicLong();
    private final ThreadPoolExecutor executor;

    public EPPriorityExecutor(final boolean fifo) {
        // Core and maximum size are both four and the queue is unbounded; while fewer than four
        // threads exist, a new task starts a thread at once and never waits in the queue.
        executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(11, (a, b) -> {
                    EPPriorityRunnable l = (EPPriorityRunnable) a, r = (EPPriorityRunnable) b;
                    // Enum order makes HIGH smallest, so it leaves the queue first, then NORMAL,
                    // then LOW.
                    int c = l.priority.compareTo(r.priority);
                    if (c != 0) {
                        return c;
                    }
                    // fifo takes the lowest seq first; otherwise the newest task of that priority
                    // runs first.
                    return fifo ? Long.compare(l.seq, r.seq) : Long.compare(r.seq, l.seq);
                }), r -> {
                    Thread t = new Thread(r, "EPPriorityExecutor");
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable instanceof EPPriorityRunnable ? runnable
                : new EPPriorityRunnable(EPRunnablePriority.NORMAL, runnable));
    }

    public enum EPRunnablePriority {
        HIGH, NORMAL, LOW
    }

    public static class EPPriorityRunnable implements Runnable {
        final EPRunnablePriority priority;
        final long seq = SEQ.getAndIncrement();
        private final Runnable runnable;

        public EPPriorityRunnable(EPRunnablePriority priority, Runnable runnable) {
            this.priority = priority;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runnable.run();
        }
    }
}
