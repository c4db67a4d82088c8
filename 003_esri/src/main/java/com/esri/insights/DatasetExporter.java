/*
 * Exports a dataset to an output stream as CSV, shapefile or GeoJSON. It opens a connector for the
 * dataset and builds one export item per entity type, each with a distinct name derived from the
 * item name and the fields to write. All items, with the field overrides and the connector's query
 * service, go to the writer chosen by the export format, which also receives the cancellation
 * service. Child part fields of date fields are left out of each item.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.export.ExportItem;
import com.esri.insights.export.ExportWriter;
import com.esri.insights.export.WriteToCSV;
import com.esri.insights.export.WriteToGeoJson;
import com.esri.insights.export.WriteToShapeFile;
import com.google.common.collect.Sets;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DatasetExporter extends DataExporter {

    private final String itemName;
    private final Dataset dataset;
    private final Collection<FeatureServicePublisher.FieldOverride> fieldOverrides;
    private final ConnectorStore connectorStore;


    public DatasetExporter(String itemName, Dataset dataset,
                           Collection<FeatureServicePublisher.FieldOverride> fieldOverrides,
                           ExportFormat exportFormat,
                           String errorMessage,
                           ConnectorStore connectorStore) {
        super(exportFormat, errorMessage);
        this.itemName = itemName;
        this.dataset = dataset;
        this.fieldOverrides = ListUtils.newList(fieldOverrides);
        this.connectorStore = connectorStore;
    }

    @Override
    public void writeDataToStream(OutputStream outputStream, CancellationService cancellationService) {

        // A new connector is created on each call, and its single query service is shared by all
        // export items.
        Connector connector = connectorStore.create(dataset.getConnectorId());

        QueryService queryService = connector.getQueryService();
        List<ExportItem> exportItems = new ArrayList<>();

        Set<String> usedItemNames = Sets.newHashSet();
        // Entity types are read as raw objects and entries that are not EntityType are skipped; a
        // dataset with none gives the writer an empty item list.
        for(Object entity : dataset.getEntityTypes()) {

            if(entity instanceof EntityType) {
                List<? extends Field> entityFields = ((EntityType) entity).getFields();
                List<String> datePartsFields = new ArrayList<>();
                // Collects the child field names of date fields so they can be excluded; for
                // example, fields [date, date_year] where date lists date_year as a child leave
                // only date.
                entityFields.forEach(f -> {
                    if (f.getType().isDateType() && f.getChildFields() != null) {
                        datePartsFields.addAll(f.getChildFields());
                    }
                });
                List<? extends Field> nonDatePartFields = entityFields.stream().filter(f -> !datePartsFields.contains(f.getName())).collect(Collectors.toList());
                // If removing the date parts leaves no fields, the item falls back to the
                // dataset-level fields whose names are among the entity's key field names.
                if (nonDatePartFields.isEmpty()) {
                    HashSet<String> keyFieldNames = new HashSet<>(((EntityType) entity).getKeyFieldNames());
                    nonDatePartFields = (List) dataset.getFields().stream().filter(f -> keyFieldNames.contains(((Field) f).getName())).collect(Collectors.toList());
                }

                // Each item gets a name that is not yet in usedItemNames, derived from itemName by
                // Utils.getUniqueNameFor with the underscore suffixer.
                exportItems.add(new ExportItem(getUniqueItemName(itemName, usedItemNames), dataset, nonDatePartFields, fieldOverrides, queryService));
            }
        }
        ExportWriter writer;
        // Any format other than these three throws UnsupportedOperationException before anything
        // is written to the stream.
        if (exportFormat == ExportFormat.CSV) {
            writer = new WriteToCSV(exportItems, errorMessage);
        } else if (exportFormat.equals(ExportFormat.SHAPEFILE)) {
            writer = new WriteToShapeFile(exportItems, errorMessage);
        } else if (exportFormat.equals(ExportFormat.GEOJSON)) {
            writer = new WriteToGeoJson(exportItems, errorMessage);
        } else {
            throw new UnsupportedOperationException("Unsupported export format: " + exportFormat);
        }
        writer.writeItemsToStream(outputStream, cancellationService);
    }

    /**
     * Records each returned name so the next call on the same set yields a different one; the set
     * lives only for one writeDataToStream call.
     */
    private String getUniqueItemName(String itemName, Set<String> usedItemNames) {
        String name = com.esri.insights.Utils.getUniqueNameFor(itemName, usedItemNames, com.esri.insights.Utils.Suffixer.UNDERSCORE);
        usedItemNames.add(name);
        return name;
    }
}
