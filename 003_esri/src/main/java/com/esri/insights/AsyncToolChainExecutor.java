/*
 * Runs tool chains off the caller's thread by giving each one to a shared cached thread pool,
 * where the inherited synchronous execution does the work.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationServiceFactory;
import com.esri.insights.api.RequestContext;
import com.esri.insights.tools.ToolChain;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsyncToolChainExecutor extends ToolChainExecutor {

  /**
   * Static, so every executor instance shares one pool; threads are created on demand and named
   * insights-default-pool-N.
   */
  protected static final ExecutorService executorService = Executors.newCachedThreadPool(createThreadFactory("default"));

  public AsyncToolChainExecutor(ConnectorStore connectorStore, FeatureServicePublisher featureServicePublisher, RequestContext rc) {
    super(connectorStore, featureServicePublisher, rc);
  }

  @Override
  protected void executeAsync(ToolChain toolChain, CancellationServiceFactory cancellationService, Runnable after) {
    // Returns at once and the Future is not kept; the after callback is handed unchanged to
    // executeSync on the pool thread.
    executorService.submit(() -> executeSync(toolChain, cancellationService, after));
  }

  private static ThreadFactory createThreadFactory(String name) {
    return new ThreadFactoryBuilder().setNameFormat("insights-" + name + "-pool-%d").build();
  }

}
