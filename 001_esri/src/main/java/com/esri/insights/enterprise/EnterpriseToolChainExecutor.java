/*
 * Runs tool chains asynchronously by submitting each synchronous run to one cached thread pool
 * shared by every executor instance.
 */
package com.esri.insights.enterprise;

import com.esri.insights.ConnectorStore;
import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.ToolChainExecutor;
import com.esri.insights.tools.ToolChain;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EnterpriseToolChainExecutor extends ToolChainExecutor {
    /**
     * The pool is static, so all instances share it. A cached pool creates threads on demand with
     * no upper bound and names them insights-default-pool-0, -1 and so on.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool(createThreadFactory("default"));

    public EnterpriseToolChainExecutor(ConnectorStore connectorStore, FeatureServicePublisher featureServicePublisher) {
        super(connectorStore, featureServicePublisher);
    }

    private static ThreadFactory createThreadFactory(String name) {
        return new ThreadFactoryBuilder().setNameFormat("insights-" + name + "-pool-%d").build();
    }

    @Override
    protected void executeAsync(ToolChain toolChain) {
        executorService.submit(() -> executeSync(toolChain));
    }
}
