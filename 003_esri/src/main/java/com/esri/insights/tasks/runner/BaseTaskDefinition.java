/*
 * Holds the script URL, task and run ids and arguments of a task definition in final fields and
 * returns them, leaving getResultType to subclasses.
 */
package com.esri.insights.tasks.runner;

import java.net.URL;

public abstract class BaseTaskDefinition<A, R> implements TaskDefinition<A, R> {

  private final URL taskScriptUrl;

  private final String taskId;

  private final String runId;

  private final A args;

  /**
   * Stores each value as given, with no null checks.
   */
  public BaseTaskDefinition(URL taskScriptUrl, String taskId, String runId, A args) {
    this.taskScriptUrl = taskScriptUrl;
    this.taskId = taskId;
    this.runId = runId;
    this.args = args;
  }

  @Override
  public URL getTaskScriptUrl() {
    return taskScriptUrl;
  }

  @Override
  public String getTaskId() {
    return taskId;
  }

  @Override
  public String getRunId() {
    return runId;
  }

  @Override
  public A getArgs() {
    return args;
  }

}
