/*
 * Runs a dedicated thread that hands queued tasks to a wrapped runner while capping how many run
 * at once. enqueue wraps each request in a QueuedTask whose result is chained onto an incomplete
 * future. The thread loop takes a permit from the runners semaphore, takes the oldest waiting
 * task, marks it active and completes that future with the wrapped runner, which starts the real
 * task. When a task closes, its registered cleanup returns the permit and drops it from the active
 * set. shutdown stops the loop, closes active tasks, then fails and closes whatever is still
 * waiting.
 */
package com.esri.insights.tasks.runner.queue;

import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.resources.Resource;
import com.esri.insights.tasks.runner.Task;
import com.esri.insights.tasks.runner.TaskDefinition;
import com.esri.insights.tasks.runner.TaskInstantiationException;
import com.esri.insights.tasks.runner.TaskRunner;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnull;

/**
 * A central controller for an in-memory queue. It fully manages the task queue and is responsible
 * for enqueueing, starting, canceling and cleaning up tasks.
 *
 * @param <C> The type of task context that will be accepted by this orchestrator.
 */
class TaskOrchestrator<C> extends Thread {
  private static final Logger LOG = LoggerFactory.getLogger(TaskOrchestrator.class);

  /**
   * Stands in for a requested task until a permit is free; result is wired at construction so
   * callers can await it at once. The instance monitor guards closed, managedTask and toCleanup
   * between the orchestrator thread and closing callers.
   */
  class QueuedTask<A, R> implements Task<A, R> {
    private final C context;
    private final TaskDefinition<A, R> definition;
    /**
     * Completed by the orchestrator thread with the wrapped runner once a permit is held, or
     * failed when the task is removed from the queue or the queue shuts down.
     */
    private final CompletableFuture<TaskRunner<C>> acquireRunner;
    private final CompletableFuture<R> result;
    private boolean closed;
    private Task<A, R> managedTask;
    private final Queue<AutoCloseable> toCleanup = new LinkedList<>();

    protected final Stopwatch waitDuration = Stopwatch.createUnstarted();

    QueuedTask(
        C context,
        TaskDefinition<A, R> definition,
        CompletableFuture<TaskRunner<C>> acquireRunner) {
      this.context = context;
      this.definition = definition;
      this.acquireRunner = acquireRunner;
      this.closed = false;
      this.managedTask = null;

      // The real task starts only inside thenCompose; checking closed under the same lock that
      // close holds means a task closed while queued is never started afterwards.
      result =
          this.acquireRunner
              .thenCompose(
                  runner -> {
                    synchronized (this) {
                      if (!closed) {
                        managedTask = runner.start(context, definition);
                        return managedTask.result();
                      }
                      return CompletableFuture.failedStage(
                          new TaskInstantiationException("Task closed while in queue."));
                    }
                  })
              .whenComplete(
                  (success, error) -> {
                    // Either way the wrapper closes once the result settles, which runs the
                    // registered cleanup and so frees the runner permit; a failure is handed to
                    // exceptionallyCleanup along with the error.
                    if (error == null) {
                      // Clean up the wrapper
                      Resource.closeUnchecked(this);
                    } else {
                      Resource.exceptionallyCleanup(this, error);
                    }
                  });
    }

    public C getContext() {
      return context;
    }

    /**
     * A resource registered after close is closed at once instead of queued, so a late
     * registration still releases what it holds.
     */
    protected synchronized void registerCleanup(AutoCloseable resource) {
      if (closed) {
        Resource.closeUnchecked(resource);
      } else if (!toCleanup.offer(resource)) {
        throw new IllegalStateException("Cleanup queue full.");
      }
    }

    @Override
    public TaskDefinition<A, R> getDefinition() {
      return definition;
    }

    @Override
    public synchronized String getNameForLogging() {
      // Before a runner is assigned there is no managed task to describe, so the default name from
      // Task is used.
      return managedTask != null
          ? String.format("QueuedTask[managedTask=%s]", managedTask.getNameForLogging())
          : Task.super.getNameForLogging();
    }

    @Nonnull
    @Override
    public CompletableFuture<R> result() {
      return result;
    }

    @Override
    public synchronized void close() throws Exception {
      try {
        // If the task was still waiting, removing it and failing acquireRunner makes the
        // thenCompose step fail result with this exception instead of starting the task.
        if (waiting.remove(this)) {
          acquireRunner.completeExceptionally(
              new TaskInstantiationException("Task removed from queue before running."));
        }
        // Nested finally blocks make sure the cleanup queue still runs and is emptied even when
        // closing the managed task throws.
        try {
          if (managedTask != null) {
            managedTask.close();
          }
        } finally {
          try {
            Resource.closeAll(toCleanup);
          } finally {
            toCleanup.clear();
          }
        }
      } finally {
        // Set even if an earlier step threw, so later registerCleanup calls close their resource
        // immediately and a late runner never starts the task.
        closed = true;
      }
    }
  }

  private final TaskRunner<C> managedRunner;
  private final int maxConcurrentRunners;
  /**
   * Volatile because shutdown writes it from another thread while the loop reads it on each pass.
   */
  private volatile boolean running;
  /**
   * Released once when run exits; shutdown acquires it to wait for the loop to finish.
   */
  private final Semaphore done = new Semaphore(0);
  private final BlockingQueue<QueuedTask<?, ?>> waiting;
  private final Set<Task<?, ?>> active;
  /**
   * One permit per free runner, taken before a task is dequeued and returned by the task's
   * cleanup. With a limit of 2 and two active tasks, the loop blocks here until one closes.
   */
  private final Semaphore runners;
  /**
   * Serializes shutdown calls so only one of them interrupts the thread and waits on done.
   */
  private final Object shutdownLock = new Object();

  TaskOrchestrator(TaskRunner<C> managedRunner, int maxConcurrentRunners) {
    if (maxConcurrentRunners < 1) {
      throw new IllegalArgumentException("maxConcurrentRunners must be at least 1.");
    }

    this.managedRunner = managedRunner;
    this.maxConcurrentRunners = maxConcurrentRunners;
    this.running = false;
    this.waiting = new LinkedBlockingQueue<>();
    this.active = new HashSet<>(maxConcurrentRunners);
    this.runners = new Semaphore(maxConcurrentRunners);
  }

  @Override
  public synchronized void start() {
    // Set before the thread starts so the loop's first check sees true.
    running = true;
    super.start();
  }

  protected void takeAndStartSingleTask() throws InterruptedException {
    // Taking the permit before dequeuing means a task leaves the queue only when a runner is free,
    // so countPending counts tasks truly waiting.
    runners.acquire();
    QueuedTask<?, ?> next;
    try {
      next = waiting.take();
      next.waitDuration.stop();
    } catch (InterruptedException e) {
      // The permit is handed back when interrupted while waiting for a task, keeping the permit
      // count equal to free runners.
      runners.release();
      throw e;
    }

    int numRemainingPendingTasks;
    synchronized (this) {
      active.add(next);
      numRemainingPendingTasks = countPending();
    }
    // Runs when the task closes, releasing the permit acquired above and removing the task from
    // the active set.
    next.registerCleanup(
        () -> {
          synchronized (this) {
            runners.release();
            active.remove(next);
          }
        });
    logStartTask(next, next.waitDuration, numRemainingPendingTasks);
    // Dependent stages run on the completing thread here, so the wrapped runner's start is called
    // from the orchestrator thread.
    next.acquireRunner.complete(managedRunner);
  }

  @Override
  public void run() {
    try {
      // shutdown clears running and interrupts; either ends the loop.
      while (running) {
        try {
          takeAndStartSingleTask();
        } catch (InterruptedException e) {
          // Restore interrupted state...
          Thread.currentThread().interrupt();
          break;
        }
      }
    } finally {
      // Released in finally so shutdown's wait returns however the loop exits.
      done.release();
    }
  }

  public void shutdown() throws InterruptedException {
    synchronized (shutdownLock) {
      boolean wasRunning;
      synchronized (this) {
        wasRunning = running;
        running = false;
      }
      // Only a running loop is interrupted and awaited; a repeated shutdown, or one before start,
      // goes straight to cleanup.
      if (wasRunning) {
        interrupt();
        done.acquire();
      }
      // Closing a task removes it from the active set, so iterate over a copy
      List<Task<?, ?>> activeCopy;
      synchronized (this) {
        activeCopy = new ArrayList<>(active);
      }
      // Closing each active task fires its cleanup, which removes it from active and releases its
      // permit.
      activeCopy.forEach(Resource::closeUnchecked);
      synchronized (this) {
        List<QueuedTask<?, ?>> canceled = new ArrayList<>();
        // Drains waiting in queue order; each drained task gets its future failed before being
        // closed, and its close finds it no longer in the queue.
        int amt = waiting.drainTo(canceled);
        for (var i = 0; i < amt; i++) {
          QueuedTask<?, ?> task = canceled.get(i);
          task.acquireRunner.completeExceptionally(
              new TaskInstantiationException("Queue shutdown."));
          Resource.closeUnchecked(task);
        }
      }
    }
  }

  public synchronized <A, R> QueuedTask<A, R> enqueue(C context, TaskDefinition<A, R> definition) {
    // Refuses new work once this thread has been interrupted by shutdown.
    if (isInterrupted()) {
      throw new IllegalStateException(
          "Orchestrator is interrupted. No more tasks can be enqueued.");
    }
    final QueuedTask<A, R> task = new QueuedTask<>(context, definition, new CompletableFuture<>());
    // Counts are read before the offer, so the new task is not counted among those ahead of it.
    // With 3 pending and 2 of 4 runners busy, the log reads behind 3 and 2 runner(s) idle.
    final int numTasksAlreadyPending = countPending(), numBusyRunners = countActive();
    // Started here and stopped when the loop dequeues the task, so the logged wait covers all time
    // spent in the queue.
    task.waitDuration.start();
    if (!waiting.offer(task)) {
      throw new IllegalStateException("Orchestrator queue full.");
    }
    final int freeRunners = maxConcurrentRunners - numBusyRunners;
    logEnqueueTask(task, numTasksAlreadyPending, freeRunners);
    return task;
  }

  protected void logEnqueueTask(
      QueuedTask<?, ?> task, int numTasksAlreadyPending, int freeRunners) {
    LOG.info(
        "Adding {} to the queue behind {} task(s). {}",
        task.getNameForLogging(),
        numTasksAlreadyPending,
        freeRunners == 0
            ? "All runners are busy."
            : freeRunners + " runner(s) currently idle and waiting for incoming tasks.");
  }

  protected void logStartTask(
      QueuedTask<?, ?> task, Stopwatch waitDuration, int numRemainingPendingTasks) {
    LOG.info(
        "Running {} after waiting {} for an available runner. {} task(s) remain in the queue",
        task.getNameForLogging(),
        waitDuration,
        numRemainingPendingTasks);
  }

  public synchronized int countPending() {
    return waiting.size();
  }

  public synchronized int countActive() {
    return active.size();
  }
}
