package com.esri.insights.portal;

import javax.annotation.Nullable;

/**
 * Factory for creating LayerQueryService
 */
@FunctionalInterface
public interface LayerQueryServiceProvider {

    /**
     * @param mapServerUrl ArcGIS Service URL
     * @param token        security token, may be null
     * @return the LayerQueryService
     */
    LayerQueryService getQueryService(String mapServerUrl, @Nullable String token);

}
