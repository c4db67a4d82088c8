/*
 * Exposes a catalog service to its implementers' callers, with @JsonIgnore keeping it out of
 * Jackson output.
 */
package com.esri.insights.api.metadata;

import com.esri.insights.api.catalog.Column;
import com.fasterxml.jackson.annotation.JsonIgnore;

public interface CatalogServiceProvider {

    @JsonIgnore
    CatalogService<? extends Column> getCatalogService();

}
