/*
 * Starts a kernel on a gateway by POSTing the label's name to the base URL plus "/api/kernels" and
 * reading the JSON reply as a KernelStatus. Only the reply's id is kept. It is combined with a
 * fresh random session id and the label's name and language into a Kernel. Client creation and
 * body reading come from GatewayHttp, and GatewayApi reuses the held Gateway to build per-kernel
 * URLs.
 */
package com.esri.insights.jupyter.api;

import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.jupyter.pojos.Gateway;
import com.esri.insights.jupyter.pojos.Kernel;
import com.esri.insights.jupyter.pojos.KernelLabel;
import com.esri.insights.jupyter.pojos.KernelStatus;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Throwables;

import java.io.Closeable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class GatewayConnection extends GatewayHttp{

    private final Gateway gateway;
    public GatewayConnection(Gateway gateway){
        this.gateway = gateway;
    }

    public Kernel startKernel(KernelLabel label){
        try{
            String endpoint = gateway.getBaseUrl() + "/api/kernels";
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode json = mapper.createObjectNode();
            json.put("name",label.getName());

            HttpClient client = getGatewayHttpClient();
            HttpPost request = new HttpPost(endpoint);
            // The body is the node's JSON text, e.g. {"name":"python3"} for a label named python3.
            request.setEntity(new StringEntity(json.toString()));

            HttpResponse response = null;
            String result = null;

            try {
                response = client.execute(request);
                result = stringifyResponse(response);
            } finally {
                // The nested finally closes the client even if closing the response throws. Either
                // close is skipped when the object isn't Closeable.
                try {
                    if (response instanceof Closeable) {
                        ((Closeable) response).close();
                    }
                } finally {
                    if (client instanceof Closeable) {
                        ((Closeable) client).close();
                    }
                }
            }
            // Parses the string already read, after both have been closed.
            KernelStatus kernelStatus = JsonUtils.fromJson(result, KernelStatus.class);

            GatewayHelper gatewayHelper = new GatewayHelper();
            // The session id is made locally, not returned by the gateway.
            String sessionId = gatewayHelper.getId();
            return new Kernel(sessionId, kernelStatus.getId(), label.getName(), label.getLanguage());

        } catch(Exception e){
            // Checked exceptions become a RuntimeException; unchecked ones pass through.
            throw Throwables.propagate(e);
        }
    }
    public Gateway getGateway(){
        return gateway;
    }


}
