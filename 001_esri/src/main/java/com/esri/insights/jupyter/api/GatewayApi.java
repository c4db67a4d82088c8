/*
 * Works against a kernel gateway's REST API for one kernel that has already been started: GET
 * reads its status, DELETE removes it, and an hourly check deletes it once no connections remain.
 * Both requests build the URL as the gateway base URL plus "/api/kernels/" plus the kernel id.
 * Each opens a fresh client from GatewayHttp and closes the response and the client in finally.
 * The scheduler is static, so all instances share it.
 */
package com.esri.insights.jupyter.api;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.jupyter.pojos.Kernel;
import com.esri.insights.jupyter.pojos.KernelStatus;
import com.google.common.base.Throwables;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;

public class GatewayApi extends GatewayHttp {

    /**
     * Has a single thread, so checks for many kernels run one at a time on it.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final GatewayConnection gatewayConnection;
    private final Kernel kernel;
    public GatewayApi(GatewayConnection gatewayConnection, Kernel kernel){
        this.gatewayConnection = gatewayConnection;
        this.kernel = kernel;
    }

    public KernelStatus getKernelStatus(){
        try{
            String endpoint = gatewayConnection.getGateway().getBaseUrl() + "/api/kernels" + "/" + kernel.getKernelId();
            HttpClient client = getGatewayHttpClient();
            HttpGet request = new HttpGet(endpoint);
            HttpResponse response = null;
            try {
                response = client.execute(request);
                // The body is read as text before the finally closes the response, and is then
                // mapped onto KernelStatus, whose connections value drives heartbeat.
                String result = stringifyResponse(response);
                return JsonUtils.fromJson(result, KernelStatus.class);
            } finally {
                HttpClientUtils.closeQuietly(response);
                HttpClientUtils.closeQuietly(client);
            }
        } catch(Exception e){
            // Checked exceptions are wrapped in a RuntimeException; unchecked ones are rethrown as
            // they are.
            throw Throwables.propagate(e);
        }
    }

    public void stopKernel(){
        try{
            String endpoint = gatewayConnection.getGateway().getBaseUrl() + "/api/kernels" + "/" + kernel.getKernelId();
            HttpClient client = getGatewayHttpClient();
            HttpDelete request = new HttpDelete(endpoint);
            HttpResponse response = null;
            try {
                // Status code and body are ignored; only a thrown exception signals failure.
                response = client.execute(request);
            } finally {
                HttpClientUtils.closeQuietly(response);
                HttpClientUtils.closeQuietly(client);
            }
        } catch(Exception e){
            throw Throwables.propagate(e);
        }
    }

    // Hourly check: a kernel with no connections left is stopped
    public void heartbeat(){
        // A periodic task stops for good once a run throws. The InsightsException after stopKernel
        // therefore ends the checks, and so would an exception from getKernelStatus.
        Runnable checkKernelStatus = () -> {
            int connectionCount = getKernelStatus().getConnections();
            if(connectionCount <= 0){
                stopKernel();
                throw InsightsException.unknown("Scheduled kernel cleanup occurred.");
            }
        };

        // The first run comes one hour after this call. Each later run comes one hour after the
        // previous run finishes.
        scheduler.scheduleWithFixedDelay(checkKernelStatus, 1L, 1L, TimeUnit.HOURS);
    }



}
