/*
 * Provides a singleton that creates connection monitors, which check once a second, on a shared
 * scheduled pool, whether a client stream or a stored result can still be reached. Each monitor
 * schedules itself in its constructor. When a ping fails, the monitor is marked canceled and
 * stopped, every subscribed CancelOperation is invoked under the monitor's lock, and the periodic
 * task is unscheduled. There are two ping strategies: write fixed bytes to an output stream and
 * flush it, or look up a result id in a workspace. Callers close a monitor when their work ends so
 * polling stops without cancelling anything.
 */
package com.esri.insights;

import com.esri.insights.api.CancelOperation;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Result;

import java.io.Closeable;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public enum CancellationServiceManager {

  INSTANCE;
  public static final int SCHEDULER_THREAD_KEEP_ALIVE_SECONDS = 10;
  public static final int SCHEDULER_CORE_POOL_SIZE = 128;
  /**
   * The core size caps concurrent pings across all monitors at 128; because core threads may time
   * out after the 10-second keep-alive, idle threads are released rather than held.
   */
  private final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(SCHEDULER_CORE_POOL_SIZE);
  private final Logger logger;

  CancellationServiceManager() {
    this.scheduledExecutor.setKeepAliveTime(SCHEDULER_THREAD_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
    this.scheduledExecutor.allowCoreThreadTimeOut(true);
    logger = LoggerFactory.getLogger(CancellationServiceManager.class);
  }

  public ConnectionMonitor monitorToPollOutputStream(OutputStream outputStream, byte[] pingContent) {
    return new OutputStreamPollingCancellationService(outputStream, pingContent);
  }

  public ConnectionMonitor monitorToPollResult(String resultId, WorkspaceService workspace) {
    return new ResultPollingCancellationService(resultId, workspace);
  }

  /**
   * Narrows Closeable.close so it throws no checked exception, and try-with-resources needs no
   * IOException handling.
   */
  public static interface ConnectionMonitor extends CancellationService, Closeable {
    @Override
    void close();
  }

  /**
   * Non-static, so each monitor uses the enclosing singleton's scheduler and logger.
   */
  private abstract class PollingCancellationService implements ConnectionMonitor, Runnable {
    private static final int INTERVAL_MS = 1000;
    private final ScheduledFuture<?> scheduledFuture;
    private final Object lock = new Object();
    private volatile boolean canceled;
    private volatile boolean stopped;
    /**
     * Guarded by lock and only added to while not canceled, so each operation is either stored for
     * a later cancel or cancelled at once in subscribe.
     */
    private List<CancelOperation> cancelOperations = new ArrayList<>();

    PollingCancellationService() {
      this.stopped = false;
      this.canceled = false;
      // The first ping runs one interval after construction; fixed delay means a slow ping pushes
      // the next one back, so runs of one monitor never overlap.
      this.scheduledFuture = CancellationServiceManager.this.scheduledExecutor.scheduleWithFixedDelay(this, INTERVAL_MS, INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Body of the periodic task: a failed ping escalates to cancelTask, which cancels subscribers
     * and unschedules this monitor.
     */
    public void run() {
      if (!ping()) {
        cancelTask();
      }

    }

    /**
     * Subscribing after cancellation cancels the new operation immediately, logging and ignoring
     * any failure, and then throws, so the caller cannot go on with abandoned work.
     */
    public void subscribe(CancelOperation cancelOperation) {
      synchronized (lock) {
        if (canceled) {
          try {
            cancelOperation.cancel();
          } catch (Exception e) {
            logger.trace(e.getMessage(), e);
          }
          throw new OperationCancelledException();
        } else {
          this.cancelOperations.add(cancelOperation);
        }
      }

    }

    public void throwIfCancelled() {
      synchronized (lock) {
        if (canceled){
          throw new OperationCancelledException();
        }
      }
    }

    public void close() {
      stopCancellationService();
    }

    /**
     * Flags are set and subscribers cancelled while holding lock, so a concurrent subscribe cannot
     * add an operation that this loop would miss; the finally block unschedules the task however
     * the loop ends.
     */
    public void cancelTask() {
      try {
        synchronized (lock) {
          canceled = true;
          stopped = true;
          for (CancelOperation cancelOperation : cancelOperations) {
            cancelOperation(cancelOperation);
          }
        }
      } finally {
        stopCancellationService();
      }
    }

    /**
     * Each failure is logged and swallowed, so one failing operation does not stop the remaining
     * ones from being cancelled.
     */
    private void cancelOperation(CancelOperation cancelOperation) {
      try {
        logger.trace("Cancelling operation");
        cancelOperation.cancel();
      } catch (Exception ex) {
        logger.trace("Cancelling operation caused exception: " + ex.getMessage());
      }
    }

    /**
     * Marks the monitor stopped and cancels its periodic future; subscribed operations are not
     * cancelled, which is why close ends monitoring without triggering cancellation.
     */
    public void stopCancellationService() {
      synchronized (lock) {
        try {
          stopped = true;
          scheduledFuture.cancel(true);
        } finally {
          scheduledExecutor.remove(this);
        }
      }
    }

    /**
     * Returns false only when a live ping fails, and sets both flags before cancelTask runs; once
     * stopped it returns true, so a late scheduled run never cancels again.
     */
    private boolean ping() {
      synchronized (lock) {
        if (!stopped) {
          if (!runPing()) {
            canceled = true;
            stopped = true;
            return false;
          } else {
            return true;
          }
        } else {
          logger.warn("Cancellation monitor still running");
          return true;
        }
      }
    }

    abstract boolean runPing();
  }

  private final class OutputStreamPollingCancellationService extends PollingCancellationService {
    private final OutputStream outputStream;
    private final byte[] pingContent;

    private OutputStreamPollingCancellationService(OutputStream outputStream, byte[] pingContent) {
      super();
      this.outputStream = outputStream;
      // The bytes are cloned, so later changes to the caller's array do not change what is
      // written.
      this.pingContent = pingContent.clone();
    }

    boolean runPing() {
      try {
        // Any exception from write or flush counts as a failed ping and leads to cancellation of
        // the subscribers.
        this.outputStream.write(this.pingContent);
        this.outputStream.flush();
        return true;
      } catch (Exception ex) {
        logger.trace("ping on output stream failed ", ex);
        return false;
      }
    }
  }

  final class ResultPollingCancellationService extends PollingCancellationService {
    private final String resultId;
    private final WorkspaceService workspace;

    private ResultPollingCancellationService(String resultId, WorkspaceService workspace) {
      super();
      this.resultId = resultId;
      this.workspace = workspace;
    }

    boolean runPing() {
      try {
        // A null lookup result or any exception counts as a failed ping.
        Result result = this.workspace.get(resultId);
        return result != null;
      } catch (Exception ex) {
        logger.trace("ping on datasetId failed ", ex);
        return false;
      }
    }
  }
}
