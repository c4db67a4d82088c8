/*
 * Base class for gateway callers. It builds a new HTTP client using the default SSL context, and
 * reads a response body into a string. Callers open a client for a single request and close it
 * afterwards.
 */
package com.esri.insights.jupyter.api;

import com.google.common.base.Throwables;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class GatewayHttp {
    public SSLContext getGatewaySslPolicy(){
        try {
            return SSLContexts.createDefault();
        } catch (Exception e) {
            // Any failure building the context is rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }

    public CloseableHttpClient getGatewayHttpClient(){
        return HttpClients
                .custom()
                .setSSLContext(getGatewaySslPolicy())
                .build();

    }

    public String stringifyResponse(HttpResponse response){
        try{
            // Reads the whole entity into memory; failures are rethrown unchecked.
            return EntityUtils.toString(response.getEntity());
        } catch(Exception e){
            throw Throwables.propagate(e);
        }
    }
}
