/*
 * Shared HTTP helpers for the gateway classes: one builds a client with the default SSL context,
 * another reads a response body into a string, and failures are rethrown through
 * InsightsException.propagate.
 */
package com.esri.insights.jupyter.api;

import com.esri.insights.api.InsightsException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class GatewayHttp
   {
   public SSLContext getGatewaySslPolicy()
      {
      try
         {
         return SSLContexts.createDefault();
         }
      catch (Exception e)
         {
         throw InsightsException.propagate(e);
         }
      }

   public CloseableHttpClient getGatewayHttpClient()
      {
      // Each call builds a new client, which the caller must close.
      return HttpClients.custom().setSSLContext(getGatewaySslPolicy()).build();
      }

   public String stringifyResponse(HttpResponse response)
      {
      try
         {
         // Reads the whole entity stream, so a response body can be turned into a string only
         // once.
         return EntityUtils.toString(response.getEntity());
         }
      catch (Exception e)
         {
         throw InsightsException.propagate(e);
         }
      }
   }
