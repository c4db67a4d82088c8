// Stand-in for the application-server host's DataItemType, written for this project: the kinds of
// registered data item, each stored under its name.
package com.esri.arcgis.discovery.admin.dataspace;

public enum DataItemType {
    EGDB("egdb"),
    FOLDER("folder");

    private final String name;

    DataItemType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    static DataItemType fromName(String name) {
        for (DataItemType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown data item type: " + name);
    }
}
