package com.esri.insights.jupyter.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.jupyter.api.GatewayApi;
import com.esri.insights.jupyter.api.GatewayConnection;
import com.esri.insights.jupyter.pojos.Gateway;
import com.esri.insights.jupyter.pojos.Kernel;
import com.esri.insights.jupyter.pojos.KernelLabel;
import com.esri.insights.jupyter.tools.params.StartupParams;
import com.esri.insights.jupyter.tools.results.StartupResult;

/**
 * The StartupTool class establishes a gateway connection and launches a new
 * kernel.
 */
public class StartupTool implements Tool {

    private final StartupParams toolParameters;

    public StartupTool(StartupParams toolParameters) {
        this.toolParameters = toolParameters;
    }

    /**
     * Starts a kernel, checks it with a heartbeat, then reports it; if any step throws, no result
     * is sent.
     */
    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
            CancellationService cancellationService) {

        // connect to the gateway and start a kernel
        Gateway gateway = toolParameters.getParams().getGateway();
        KernelLabel label = toolParameters.getParams().getLabel();
        GatewayConnection gatewayConnection = new GatewayConnection(gateway);
        Kernel kernel = gatewayConnection.startKernel(label);
        // The API is bound to the kernel just started, so the kernel must exist before it is
        // built.
        GatewayApi api = new GatewayApi(gatewayConnection, kernel);

        // send a heart beat
        api.heartbeat();

        // send kernel details back to client
        StartupResult result = new StartupResult(kernel);
        // Reached only after the heartbeat call returned normally.
        resultReceiver.update(result);

    }
}
