/*
 * Immutable value holding a data item's path, type, provider and a nested managed flag;
 * HostedDatasetFactoryEnterprise reads the type, provider and flag to decide whether a layer is
 * hosted.
 */
package com.esri.insights.connectors.enterprise.portal;

public class DataItem
{
    private final String path;
    private final String type;
    private final String provider;
    private final Info info;

    public DataItem(String path, String type, String provider, Info info)
    {
        this.path = path;
        this.type = type;
        this.provider = provider;
        this.info = info;
    }

    public String getType()
    {
        return type;
    }

    public String getProvider()
    {
        return provider;
    }

    public Info getInfo()
    {
        return info;
    }

    public String getPath()
    {
        return path;
    }

    public static class Info
    {
        /**
         * Checked last in the hosted test, where false rules out hosting.
         */
        private final boolean isManaged;

        public Info(boolean isManaged)
        {
            this.isManaged = isManaged;
        }

        public boolean isManaged()
        {
            return isManaged;
        }
    }
}
