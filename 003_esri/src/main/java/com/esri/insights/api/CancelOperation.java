package com.esri.insights.api;

/**
 * Canceler for some operation.
 */
@FunctionalInterface
public interface CancelOperation {
  /**
   * May throw any exception, so callers of cancel must handle it.
   */
  void cancel() throws Exception;
}
