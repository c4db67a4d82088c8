package com.esri.insights.tasks.runner;

/**
 * A task that started but reported an error while running.
 */
public class TaskExecutionException extends Exception {

  public TaskExecutionException(String message) {
    super(message);
  }
}
