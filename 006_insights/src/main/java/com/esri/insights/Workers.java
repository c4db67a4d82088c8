/*
 * Holds one process-wide cached thread pool named "default", created on first access.
 */
package com.esri.insights;

import com.esri.insights.utils.Utils;

import java.util.concurrent.ExecutorService;

public enum Workers {
    INSTANCE;

  public final ExecutorService defaultExecutor = Utils.newCachedThreadPool("default");
}
