/*
 * Reads a service's description with a GET on the endpoint itself, using an empty path, and copies
 * the six response fields into a new BDSService.
 */
package com.esri.insights.client;

import com.esri.insights.BDSService;
import com.esri.insights.FeatureClass;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.utils.Request;

import java.util.List;

/**
 * Client reading the info of a BDS service.
 */
public class BDSServiceClient extends Client {

    public BDSServiceClient(ServiceEndPoint url) {
        super(url);
    }

    public BDSService getInfo() {
        final InfoResponse infoResponse = get("", null, InfoResponse.class);
        final BDSService info = new BDSService();
        info.currentVersion = infoResponse.currentVersion;
        info.name = infoResponse.name;
        info.fields = infoResponse.fields;
        info.geometryType = infoResponse.geometryType;
        info.spatialReference = infoResponse.spatialReference;
        info.time = infoResponse.time;
        return info;
    }

    /**
     * Deserialization shape for that response; its public field names are the response keys, and
     * it inherits its error reporting from Request.BaseResponse.
     */
    static class InfoResponse extends Request.BaseResponse {
        public double currentVersion;
        public String name;
        public List<FeatureClass.Field> fields;
        public esriGeometryType geometryType;
        public FeatureClass.SpatialReference spatialReference;
        public BDSService.Time time;
    }
}
