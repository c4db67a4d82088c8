/*
 * Runs the startup flow for one request. It reads the gateway and label from the parameters,
 * starts a kernel through a GatewayConnection, schedules the hourly cleanup check, and passes the
 * Kernel to the receiver as a StartupResult. The order matters because the check needs the kernel
 * id that startKernel returns. If startKernel throws, nothing is scheduled and no result is sent.
 */
package com.esri.insights.jupyter.tools;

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

public class StartupTool implements Tool{
    private final StartupParams toolParameters;

    public StartupTool(StartupParams toolParameters){
        this.toolParameters = toolParameters;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices) {
      Gateway gateway = toolParameters.getParams().getGateway();
      KernelLabel label = toolParameters.getParams().getLabel();

      GatewayConnection gatewayConnection = new GatewayConnection(gateway);
      Kernel kernel = gatewayConnection.startKernel(label);

      GatewayApi api = new GatewayApi(gatewayConnection, kernel);
      // Only schedules the check and returns at once, so the check keeps running after execute
      // ends.
      api.heartbeat();

      StartupResult result = new StartupResult(kernel);
      resultReceiver.update(result);
    }
}
