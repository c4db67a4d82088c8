package com.esri.insights.tools;

/**
 * Interface to be used for first-class Tools that want to do some work when tool execution fails.
 */
public interface FailedResultCleaner {

  /**
   * Called when a tool's execution fails.
   */
  void cleanup();

}
