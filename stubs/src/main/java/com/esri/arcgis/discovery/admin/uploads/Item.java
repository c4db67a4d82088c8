// Stand-in for the application-server host's uploaded Item, written for this project.
package com.esri.arcgis.discovery.admin.uploads;

public class Item {

    private String itemName;
    private String description;
    private long date;
    private boolean committed;
    private String pathOnServer;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    boolean isCommitted() {
        return committed;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    /**
     * The folder that holds the item's file.
     */
    public String getPathOnServer() {
        return pathOnServer;
    }

    void setPathOnServer(String pathOnServer) {
        this.pathOnServer = pathOnServer;
    }
}
