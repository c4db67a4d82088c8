/*
 * Starts kernels on one gateway by posting the kernel name as JSON to the kernels endpoint and
 * parsing the reply into a KernelStatus. The result is a Kernel whose id comes from the reply,
 * whose name and language come from the label, and whose session id comes from GatewayHelper. It
 * also exposes the gateway so GatewayApi can build per-kernel URLs from its base URL.
 */
package com.esri.insights.jupyter.api;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.jupyter.pojos.Gateway;
import com.esri.insights.jupyter.pojos.Kernel;
import com.esri.insights.jupyter.pojos.KernelLabel;
import com.esri.insights.jupyter.pojos.KernelStatus;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class GatewayConnection extends GatewayHttp
   {
   private final Gateway gateway;

   public GatewayConnection(Gateway gateway)
      {
      this.gateway = gateway;
      }

   public Kernel startKernel(KernelLabel label)
      {
      String endpoint = gateway.getBaseUrl() + "/api/kernels";
      Json json = new Json().put("name", label.getName());
      HttpPost request = new HttpPost(endpoint);
      // The outer try-with-resources closes the client, and the inner one closes the response as
      // soon as its body has been read, before parsing.
      try (CloseableHttpClient client = getGatewayHttpClient())
         {
         request.setEntity(new StringEntity(json.toString()));
         String result;
         try (CloseableHttpResponse response = client.execute(request))
            {
            result = stringifyResponse(response);
            }
         KernelStatus kernelStatus = JsonUtils.fromJson(result, KernelStatus.class);
         GatewayHelper gh = new GatewayHelper();
         // The session id comes from GatewayHelper, not from the gateway's reply.
         String sessionId = gh.getId();
         return new Kernel(sessionId, kernelStatus.getId(), label.getName(), label.getLanguage());
         }
      catch (Exception e)
         {
         // Failures in encoding the body, sending the request or parsing the reply are all
         // rethrown through InsightsException.propagate.
         throw InsightsException.propagate(e);
         }
      }

   public Gateway getGateway()
      {
      return gateway;
      }
   }
