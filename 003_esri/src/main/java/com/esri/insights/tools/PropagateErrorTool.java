/*
 * Implements a tool that reports a fixed error, supplied at construction, as its only result,
 * without using the tool services or the cancellation service.
 */
package com.esri.insights.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;

public class PropagateErrorTool implements Tool {
    private final com.esri.insights.api.Error error;

    public PropagateErrorTool(com.esri.insights.api.Error error) {
        this.error = error;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
                        CancellationService cancellationService)  {
        // Each call sends one ErrorResult, with null as its second argument.
        resultReceiver.update(new ErrorResult(error, null));
    }
}
