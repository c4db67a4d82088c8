/*
 * Adds integer date-component fields for each date field of a hosted dataset and redirects the
 * dataset to a database view that computes them. getExtractions adds one field per entry of
 * DateComponentUtils.parts for each date field and records their names as the parent's child
 * fields. createView then builds the SELECT, records table references for the old and new table
 * names, points the dataset at a newly named view and creates that view.
 */
package com.esri.insights.utils;

import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.fieldRole;
import com.esri.insights.workspace.Workspace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

import org.apache.commons.lang.WordUtils;

public class DateComponentExtractor {
    private final Workspace workspace;
    private final RelationalDataStoreService relationalDataStoreService;

    public DateComponentExtractor(Workspace workspace, RelationalDataStoreService relationalDataStoreService) {
        this.workspace = workspace;
        this.relationalDataStoreService = relationalDataStoreService;
    }

    /**
     * The work runs on the calling thread and the returned future is already complete; a dataset
     * with no date fields is left unchanged.
     */
    public @CheckReturnValue CompletableFuture<Void> extract(HostedDataset.Simple ds) {
        List<Dataset.Field> dateFields = ds.getFields().stream().filter(f -> f.getType() == esriFieldType.esriFieldTypeDate).collect(Collectors.toList());
        if (dateFields.size() > 0) {
            List<DateComponentExtraction> extractions = getExtractions(ds, dateFields);
            createView(ds, extractions);
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Returns true only when a view was created; a source that is an ADSDataset is skipped without
     * touching the dataset.
     */
    public boolean extractOnLocalDataset(HostedDataset.Simple ds, @Nullable Dataset sourceDataset) {
        //ADS don't need these fields
        if (sourceDataset != null && sourceDataset instanceof ADSDataset) {
            return false;
        }

        List<Dataset.Field> dateFields = ds.getFields().stream().filter(f -> {
            if (sourceDataset != null) {
                sourceDataset.getField(f.getName());
            }
            return f.getType() == esriFieldType.esriFieldTypeDate;
        }).collect(Collectors.toList());

        if (dateFields.size() > 0) {
            List<DateComponentExtraction> extractions = getExtractions(ds, dateFields);
            createView(ds, extractions);
            return true;
        }
        return false;
    }

    public void createView(HostedDataset.Simple ds, List<DateComponentExtraction> extractions) {

        // The SQL is built before setTable, so its FROM clause reads the dataset's current table
        // and not the new view.
        String sql = generateViewSql(ds, extractions);

        // The reference for the current table is recorded before the table name is switched to the
        // view name.
        workspace.addTableReference(ds);

        String viewName = relationalDataStoreService.generateSchemaTableName();
        ds.setTable(viewName);

        workspace.addTableReference(ds, viewName);
        relationalDataStoreService.createView(viewName, sql);
    }

    /**
     * Selects the key field, then every non-OID field that is not an extraction field, then each
     * extraction expression aliased to its field's internal name. The extraction fields are
     * already among the dataset fields because getExtractions added them, so they are excluded
     * from the plain column list. For example, key oid, field created and one year extraction give
     * key, created, then EXTRACT(year FROM created) AS the new field's name.
     */
    private String generateViewSql(HostedDataset.Simple dataset, List<DateComponentExtraction> extract) {
        HashSet<Dataset.Field> extractionFields = extract.stream().map(e -> e.extractField).collect(Collectors.toCollection(HashSet::new));;
        return
        "SELECT "
        + String.format("%s", SQLUtils.escapeIdentifier(dataset.getKeyField().getInternalName()))
        + ","
            + dataset.getFields().stream()
                .filter(f -> (f.getType() != esriFieldType.esriFieldTypeOID) && !extractionFields.contains(f))
                .map(Dataset.Field::getInternalName)
                .map(SQLUtils::escapeIdentifier)
                .collect(Collectors.joining(","))
        + ","
            + extract.stream()
                .map(ext -> String.format("%s AS %s", ext.extractField.getExpression(), SQLUtils.escapeIdentifier(ext.extractField.getInternalName())))
                .collect(Collectors.joining(","))
        + " FROM " + SQLUtils.escapeIdentifier(dataset.getTable());
    }

    /**
     * Adding fields to ds is a side effect of building each extraction; the returned list is
     * ordered by date field, then by component.
     */
    public static List<DateComponentExtraction> getExtractions(HostedDataset ds, List<Dataset.Field> dateFields) {
        List<DateComponentExtraction> extractions = new ArrayList<>();
        dateFields.forEach(f -> {

            List<DateComponentExtraction> fieldExtractions = new ArrayList<>();

            for (DateComponentUtils.DateComponentField component: DateComponentUtils.parts) {
//create a calculated field that extracts component from the value in the parentField
                fieldExtractions.add(new DateComponentExtraction(ds, component.component, component.label, component.role, f));
            }

            // The parent's child field list is replaced with the names of the fields just created.
            f.setChildFields(fieldExtractions.stream().map(ext -> ext.extractField.getName()).collect(Collectors.toList()));

            extractions.addAll(fieldExtractions);
        });

        return extractions;
    }

    /**
     * Generate fields of time components in local datasets.
     */
    public static final class DateComponentExtraction {
        public String extractFn;
        public Dataset.Field extractField;
        public Dataset.Field parentField;

        private DateComponentExtraction(HostedDataset ds, String extractFn, String label, fieldRole role, Dataset.Field parentField) {
            // The name is label, underscore and the parent's internal name, sanitized against the
            // dataset's existing fields.
            String extractName = PostgresSanitizer.getSanitizedFieldName(label + "_" + parentField.getInternalName(), ds.getFields());
            String extractExpression = String.format("EXTRACT(%s FROM %s)", extractFn, SQLUtils.escapeIdentifier(parentField.getInternalName()));

            this.extractFn = extractFn;
            this.parentField = parentField;
            this.extractField = extractField(ds, extractName, label, role, extractExpression);
        }

        /**
         * Simple datasets take the field role directly, while multi datasets instead receive the
         * entities whose key field is the parent field; both add an integer field aliased as
         * parent alias, dash, capitalized label.
         */
        private Dataset.Field extractField(HostedDataset ds, String extractName, String label, fieldRole role, String extractExpression) {
            if(ds instanceof HostedDataset.Simple) {
                return ((HostedDataset.Simple)ds).addField(extractName, parentField.getAlias() + " - " + WordUtils.capitalize(label), esriFieldType.esriFieldTypeInteger, role, false, ds.getTable(), extractExpression);
            } else {
                List<String> entitiesWithParentField = ((HostedDataset.Multi)ds).getEntitiesWithKeyField(parentField.getName());
                return ((HostedDataset.Multi)ds).addField(extractName, parentField.getAlias() + " - " + WordUtils.capitalize(label), esriFieldType.esriFieldTypeInteger, entitiesWithParentField, false, ds.getTable(), extractExpression);
            }
        }
    }
}
