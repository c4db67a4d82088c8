// Stand-in for the application-server host's SystemProperties, written for this project: the
// site's system properties (proxy settings and the like) as JSON.
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class SystemProperties extends JSONObject {

    public SystemProperties(org.json.JSONObject json) {
        super(json);
    }
}
