/*
 * Represents a task that failed before it could run: its result future is completed exceptionally
 * with the given cause at construction, so callers see the failure through result() like any other
 * task.
 */
package com.esri.insights.tasks.runner;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public class FailedTask<A, R> implements Task<A, R> {

  private final TaskDefinition<A, R> def;

  private final CompletableFuture<R> result;

  public FailedTask(TaskDefinition<A, R> def, Throwable cause) {
    this.def = def;
    result = CompletableFuture.failedFuture(cause);
  }

  @Override
  public TaskDefinition<A, R> getDefinition() {
    return def;
  }

  @Nonnull
  @Override
  public CompletableFuture<R> result() {
    return result;
  }

  @Override
  public void close() throws Exception {
  }

}
