/*
 * Holds the service URL that AddBDFS resolves and queries for service info.
 */
package com.esri.insights.tools.adddata;

public class BDFSSource extends AddDataSource {
    public String url;
}
