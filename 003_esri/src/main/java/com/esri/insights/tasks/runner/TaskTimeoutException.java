/*
 * Timeout exception that records the exceeded limit as a value and a unit, so handlers can report
 * it.
 */
package com.esri.insights.tasks.runner;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TaskTimeoutException extends TimeoutException {

  private final long timeout;

  private final TimeUnit unit;

  /**
   * Leaves the exception message null.
   */
  public TaskTimeoutException(long timeout, TimeUnit unit) {
    this.timeout = timeout;
    this.unit = unit;
  }

  public TaskTimeoutException(String message, long timeout, TimeUnit unit) {
    super(message);
    this.timeout = timeout;
    this.unit = unit;
  }

  public long getTimeout() {
    return timeout;
  }

  public TimeUnit getTimeoutUnit() {
    return unit;
  }

}
