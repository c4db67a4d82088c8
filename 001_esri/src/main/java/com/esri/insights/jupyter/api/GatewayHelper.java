/*
 * Hands out a new random UUID string on each call, which GatewayConnection uses as a session id.
 */
package com.esri.insights.jupyter.api;

import java.util.UUID;

public class GatewayHelper {
    public String getId(){
        return UUID.randomUUID().toString();
    }
}
