/*
 * Declares the one operation that runs a tool, given receiver, services and cancellation.
 */
package com.esri.insights.api;

public interface Tool {
    void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService);
}
