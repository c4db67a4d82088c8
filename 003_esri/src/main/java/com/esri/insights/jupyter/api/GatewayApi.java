/*
 * Manages one kernel through the gateway's REST kernel endpoint: GET reads its status, DELETE
 * stops it, and heartbeat schedules an hourly check that stops the kernel once it has no
 * connections. Each request builds a new HTTP client from GatewayHttp and closes both the response
 * and the client in a finally block. The endpoint comes from the connection's gateway base URL and
 * the kernel's id.
 */
package com.esri.insights.jupyter.api;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.jupyter.pojos.Kernel;
import com.esri.insights.jupyter.pojos.KernelStatus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;

public class GatewayApi extends GatewayHttp
   {
   /**
    * Static, so every instance shares one thread, and the heartbeat checks of all kernels run one
    * after another on it.
    */
   private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
   private final GatewayConnection gatewayConnection;
   private final Kernel kernel;

   public GatewayApi(GatewayConnection gatewayConnection, Kernel kernel)
      {
      this.gatewayConnection = gatewayConnection;
      this.kernel = kernel;
      }

   public KernelStatus getKernelStatus()
      {
      // For example, a base URL B and kernel id K give B/api/kernels/K.
      String endpoint = gatewayConnection.getGateway().getBaseUrl() + "/api/kernels/" + kernel.getKernelId();
      HttpClient client = getGatewayHttpClient();
      HttpGet request = new HttpGet(endpoint);
      HttpResponse response = null;
      try
         {
         response = client.execute(request);
         String result = stringifyResponse(response);
         // Any failure in the request or the JSON parsing is rethrown through
         // InsightsException.propagate.
         return JsonUtils.fromJson(result, KernelStatus.class);
         }
      catch (Exception e)
         {
         throw InsightsException.propagate(e);
         }
      finally
         {
         // Runs on success and on failure alike; the response stays null if execute threw.
         HttpClientUtils.closeQuietly(response);
         HttpClientUtils.closeQuietly(client);
         }
      }

   public void stopKernel()
      {
      String endpoint = gatewayConnection.getGateway().getBaseUrl() + "/api/kernels/" + kernel.getKernelId();
      HttpClient client = getGatewayHttpClient();
      HttpDelete request = new HttpDelete(endpoint);
      HttpResponse response = null;
      try
         {
         // The response is closed in the finally block without being read.
         response = client.execute(request);
         }
      catch (Exception e)
         {
         throw InsightsException.propagate(e);
         }
      finally
         {
         HttpClientUtils.closeQuietly(response);
         HttpClientUtils.closeQuietly(client);
         }
      }

   public void heartbeat()
      {
      // The first check runs one hour after this call, and each later one runs one hour after the
      // previous check finishes. Calling heartbeat more than once schedules more checks for the
      // same kernel.
      scheduler.scheduleWithFixedDelay(() ->
                        {
                        int connectionCount = getKernelStatus().getConnections();
                        // Zero or fewer open connections means nobody is using the kernel.
                        if (connectionCount <= 0)
                           {
                           stopKernel();
                           // A task on a ScheduledExecutorService that throws gets no further
                           // runs, so this ends the heartbeat for this kernel; an exception from
                           // getKernelStatus or stopKernel ends it the same way.
                           throw InsightsException.unknown("Scheduled kernel cleanup occurred.");
                           }
                        },
         1, 1, TimeUnit.HOURS);
      }
   }
