package com.esri.insights.portal;

import com.esri.insights.api.analysis.Field;

import java.util.List;
import java.util.function.Consumer;

/**
 * The abstraction that supports query operations on ArcGIS services
 */
public interface LayerQueryService {

    /**
     * query the data of a layer
     *
     * @param fields   - fields to query
     * @param consumer - the consumer on each row
     */
    void query(List<? extends Field> fields, Consumer<Object[]> consumer);

    /**
     * @return the number of records
     */
    long getNumberOfRecords();

    /**
     * @return layer information
     */
    Layer getLayerInfo();

    /**
     * @return fields in this layer
     */
    List<? extends Field> getFields();

    /**
     * @return true if the layer is from a hosted service.
     */
    boolean isHosted();
}
