/*
 * Looks up a data item by path; the enterprise factory passes a datasource name.
 */
package com.esri.insights.connectors.enterprise.portal;

public interface DataItemProvider
{
    DataItem getDataItem(String path);
}
