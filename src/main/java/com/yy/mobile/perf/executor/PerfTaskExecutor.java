/*
 * A process-wide singleton around one single-thread scheduled executor. Every task given to
 * execute runs on the same worker, one at a time, in order of due time.
 */
package com.yy.mobile.perf.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off the caller's thread, on one scheduled worker thread.
 */
public class PerfTaskExecutor {
    private static final PerfTaskExecutor sInstance = new PerfTaskExecutor();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private PerfTaskExecutor() {
    }

    public static PerfTaskExecutor instance() {
        return sInstance;
    }

    /**
     * A delay of 0 runs the task as soon as the worker is free; tasks due at the same time run in
     * submission order, which the tests rely on to know that earlier work has finished.
     */
    public void execute(Runnable runnable, long delayMillis) {
        executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
