/*
 * Handle to a started task, giving its definition, a result future and close; failed() wraps an
 * early failure as a task.
 */
package com.esri.insights.tasks.runner;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public interface Task<A, R> extends AutoCloseable {

  static <A,R> Task<A,R> failed(TaskDefinition<A,R> def, Throwable cause) {
    return new FailedTask<>(def, cause);
  }

  TaskDefinition<A,R> getDefinition();

  /**
   * Uses the runtime class name, e.g. FailedTask[taskId=a,runId=b].
   */
  default String getNameForLogging() {
    return String.format("%s[taskId=%s,runId=%s]", this.getClass().getSimpleName(),
      getDefinition().getTaskId(), getDefinition().getRunId());
  }

  @Nonnull
  CompletableFuture<R> result();

  @Override
  void close() throws Exception;
}
