/*
 * Checked exception wrapping failures while preparing a task, such as creating its working
 * directory or configuring its arguments.
 */
package com.esri.insights.tasks.runner;

public class TaskInstantiationException extends Exception {

  public TaskInstantiationException() {
  }

  public TaskInstantiationException(String message) {
    super(message);
  }

  public TaskInstantiationException(String message, Throwable cause) {
    super(message, cause);
  }

  public TaskInstantiationException(Throwable cause) {
    super(cause);
  }

}
