// Stand-in for the application-server host's ServiceCfg, written for this project: the name and
// type of a configured service.
package com.esri.arcgis.discovery.admin.services;

public class ServiceCfg {

    private final String name;
    private final String type;

    public ServiceCfg(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
