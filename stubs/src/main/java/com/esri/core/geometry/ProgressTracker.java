// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * Lets a caller stop a long operation; the operators here ask it nothing.
 */
public abstract class ProgressTracker {
  public abstract boolean progress(int step, int totalExpectedSteps);
}
