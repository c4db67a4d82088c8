package com.esri.insights.tasks.runner.queue;

import com.esri.insights.tasks.runner.Task;
import com.esri.insights.tasks.runner.TaskDefinition;
import com.esri.insights.tasks.runner.TaskRunner;

/**
 * A task runner that queues incoming tasks.
 */
public class QueuedRunner<C> implements TaskRunner<C>, AutoCloseable {
  private final TaskOrchestrator<C> orchestrator;

  public QueuedRunner(TaskRunner<C> managedRunner, int maxConcurrentRunners) {
    this(new TaskOrchestrator<>(managedRunner, maxConcurrentRunners));
  }

  /**
   * Starts the orchestrator thread right away. The orchestrator's start() ends in Thread.start(),
   * so passing one that was already started throws IllegalThreadStateException.
   */
  public QueuedRunner(TaskOrchestrator<C> orchestrator) {
    this.orchestrator = orchestrator;
    this.orchestrator.start();
  }

  @Override
  public <A, R> Task<A, R> start(C context, TaskDefinition<A, R> definition) {
    // Returns at once. The task's result completes only after a runner permit frees up and the
    // managed runner has run it.
    return orchestrator.enqueue(context, definition);
  }

  /**
   * It is up to the Implementer to call this method when the runner is no longer needed. Ideally
   * this should be called at the application level so that the orchestrator can run for the
   * lifetime of the application and shutdown when done. It is up to outside parties to close this
   * runner. Calling `shutdown` on a runner becomes dangerous when:
   *    1. The runner was shared between multiple sources. Closing it from one source would
   *        force all other sources to fail.
   *    2. A new Runner is needed eventually and it is too expensive to create each time.
   */
  @Override
  public void close() throws Exception {
    orchestrator.shutdown();
  }
}
