/*
 * A thread pool that runs the SDK's network work one task at a time, first in first out, on a
 * daemon thread that exists only while work is pending or has recently finished.
 */
package com.dalvomex;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The background executor for REST work: command creators' requests run here through execute,
 * and submit hands back a Future for work that may be cancelled. Commands run synchronously on
 * the pool thread that picks them up.
 * <p>
 * One worker thread runs the work in the order it was given (as 0.9.3's serial executor did): two
 * saves of one new object must not run at once, or both would be sent as creations.
 */
class CloudDataService extends ThreadPoolExecutor {

    /**
     * Core and maximum size are both this value, so the unbounded queue holds every task beyond
     * the running one instead of growing the pool.
     */
    private static final int POOL_SIZE = 1;
    private static final long KEEP_ALIVE_SECONDS = 30;

    CloudDataService() {
        // The queue has no capacity limit, so execute does not reject tasks while the pool is
        // running.
        super(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new WorkerFactory());
        // Idle threads end after the keep-alive time, so an unused SDK holds no threads.
        allowCoreThreadTimeOut(true);
    }

    private static class WorkerFactory implements ThreadFactory {
        /**
         * Starts at 1, so threads are named MLCloudDataService-1, -2 and so on; a worker that
         * replaces a timed-out one takes the next number.
         */
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MLCloudDataService-" + count.getAndIncrement());
            // The SDK's background work must not keep the host process alive.
            thread.setDaemon(true);
            return thread;
        }
    }
}
