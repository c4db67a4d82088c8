package com.esri.insights.api.metadata;

import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.catalog.Column;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.catalog.TableDetails;

import java.util.Collection;
import java.util.Map;

/**
 * Extra capability for catalogs whose tables have subtypes. Callers must treat both null and ""
 * from getSubtypeField as meaning no subtypes.
 */
public interface WithSubTypes<C extends Column> {

    /**
     * @return name of field if the table has subtypes otherwise null or ""
     */
    String getSubtypeField(Table table, Map<String, String> properties);

    /**
     * @return list of sub types else an empty list
     */
    Collection<SubtypeDataset> getSubtypes(Table table, TableDetails<C> tableDetails, Map<String, String> properties);

}
