/*
 * A singleton that notices a closed HTTP client by writing a ping byte to the response stream
 * every 250 ms on one shared scheduler pool. If a write or flush fails, the monitor is marked
 * canceled and each subscribed CancelOperation is called. Callers get a ConnectionMonitor from
 * monitor(), subscribe operations, poll throwIfCancelled, and call stop or close when the work
 * ends normally, which stops pinging without canceling anything. Each task has its own lock that
 * serialises pings with stop and subscribe, so no ping write begins after stop has returned.
 */
package com.esri.insights;

import com.esri.insights.api.CancelOperation;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;

import java.io.Closeable;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public enum HttpConnectionClosedMonitorService {
    INSTANCE;

    public static final int SCHEDULER_THREAD_KEEP_ALIVE_SECONDS = 10;
    public static final int SCHEDULER_CORE_POOL_SIZE = 128;
    /**
     * One pool of 128 core threads serves every monitor; allowing core threads to time out lets
     * idle threads end after 10 seconds.
     */
    private final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(SCHEDULER_CORE_POOL_SIZE);
    private final Logger logger;

    HttpConnectionClosedMonitorService() {
        // Reclaim idle scheduler threads.
        scheduledExecutor.setKeepAliveTime(SCHEDULER_THREAD_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
        scheduledExecutor.allowCoreThreadTimeOut(true);
        logger = LoggerFactory.getLogger(HttpConnectionClosedMonitorService.class);
    }

    /**
     * Pinging starts at once, with the first byte after 250 ms, and goes on until stop, close or a
     * failed write.
     */
    public ConnectionMonitor monitor(OutputStream outputStream, int pingCharacter) {
        return new Task(outputStream, pingCharacter);
    }

    public interface ConnectionMonitor extends CancellationService, Closeable {
        @Override
        void close();

        void stop();
    }

    private final class Task implements Runnable, ConnectionMonitor {
        private static final int INTERVAL_MS = 250;
        private final Object lock = new Object();

        private final OutputStream outputStream;
        private final ScheduledFuture<?> scheduledFuture;
        private volatile boolean canceled;
        private volatile boolean stopped;
        private List<CancelOperation> cancelOperations = new ArrayList<>();
        private int pingCharacter;

        private Task(OutputStream outputStream, int pingCharacter) {
            this.outputStream = outputStream;
            this.pingCharacter = pingCharacter;
            // Fixed delay counts from the end of the previous ping, so a slow flush never causes
            // pings to stack up.
            scheduledFuture = scheduledExecutor.scheduleWithFixedDelay(this, INTERVAL_MS, INTERVAL_MS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void stop() {
            synchronized (lock) {
                // We stopped due to the task normal completion. Dont cancel other operations.
                stopped = true;
                removeTask();
            }
        }

        @Override
        public void close() {
            stop();
        }

        @Override
        public void subscribe(CancelOperation cancelOperation) {
            synchronized (lock) {
                // Subscribing after cancellation throws instead of registering an operation that
                // would never be called.
                throwIfCancelled();
                cancelOperations.add(cancelOperation);
            }
        }

        @Override
        public void throwIfCancelled() {
            // The field is volatile, so this unlocked check sees a cancellation set by the
            // scheduler thread.
            if (canceled) {
                throw new CancellationService.OperationCancelledException();
            }
        }

        @Override
        public void run() {
            // Only a failed ping triggers cancellation; after stop, ping returns true, so normal
            // completion cancels nothing.
            if (!ping()) {
                // Failed to write to the response. The client connection has been closed or IO exception.
                try {
                    logger.trace("HTTP connection closed");
                    for (CancelOperation cancelOperation : cancelOperations) {
                        cancelOperation(cancelOperation);
                    }
                } finally {
                    removeTask();
                }
            }
        }

        private void removeTask() {
            try {
                // cancel(true) may interrupt a ping in progress, and remove drops the task from
                // the executor queue.
                scheduledFuture.cancel(true);
            } finally {
                scheduledExecutor.remove(this);
            }
        }

        private void cancelOperation(CancelOperation cancelOperation) {
            try {
                logger.trace("Cancelling operation");
                // An exception from one operation is logged and swallowed, so the remaining
                // operations are still canceled.
                cancelOperation.cancel();
            } catch (Exception ex) {
                logger.trace("Cancelling operation caused exception: " + ex.getMessage());
            }
        }

        private boolean ping() {
            synchronized (lock) {
                try {
                    if (!stopped) {
                        outputStream.write(pingCharacter);
                        outputStream.flush();
                    } else {
                        // Reached when a scheduled run was already pending as stop took effect.
                        logger.warn("Cancellation monitor still running");
                        return true;
                    }
                } catch (Exception ex) {
                    // Setting both flags stops further writes and makes throwIfCancelled and
                    // subscribe throw from then on.
                    stopped = true;
                    canceled = true;
                    return false;
                }
            }
            return true;
        }
    }
}
