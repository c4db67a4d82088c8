/*
 * Starts a task from a definition within a caller-supplied context object.
 */
package com.esri.insights.tasks.runner;

public interface TaskRunner<C> {

  <A, R> Task<A, R> start(C context, TaskDefinition<A, R> def);
}
