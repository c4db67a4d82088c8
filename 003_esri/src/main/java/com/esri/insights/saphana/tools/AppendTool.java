/*
 * Appends incoming rows to an SAP HANA table, then describes that table as a dataset. append notes
 * which column positions hold geometry and date values, builds one parameterized INSERT with
 * getBatchStatement, converts each row by column position and sends every row in a single batch
 * through the shared HanaSQLRunner. createFinalDataset rebuilds the field metadata, computes each
 * geometry field's extent by querying the table, and wraps a select-all query in a static dataset.
 * The spatial reference service supplies the SRID for both the INSERT placeholders and the extent
 * calculation.
 */
package com.esri.insights.saphana.tools;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AppendParameters;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaFieldType;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.tools.AppendToolBase;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AppendTool extends AppendToolBase {

    private final HanaSQLRunner sqlRunner;
    private final HanaSpatialReferenceService spatialReferenceService;

    public AppendTool(HanaSQLRunner sqlRunner, AppendParameters appendParameters,
                      String tableId, CreateTableResult tableResult,
                      HanaSpatialReferenceService spatialReferenceService) {
        super(appendParameters, tableId, tableResult);
        this.sqlRunner = sqlRunner;
        this.spatialReferenceService = spatialReferenceService;
    }

    /**
     * The rows come from toolParams, not from any argument, and are matched to fields by position:
     * column i of every row is converted by the type of fields.get(i), so row order must follow
     * the field list order.
     */
    public void append(List<BaseField> fields, String table) {
        // Positions needing conversion are collected once up front, so the per-row loop only does
        // set lookups.
        Set<Integer> geoIndexSet = new HashSet<>();
        Set<Integer> dateIndexSet = new HashSet<>();

        for (int i = 0; i < fields.size(); i++) {

            BaseField field = fields.get(i);

            if (field.getType() == FieldType.GEOMETRY) {
                geoIndexSet.add(i);
            }

            if (field.getType() == FieldType.DATE) {
                dateIndexSet.add(i);
            }
        }

        String statement = getBatchStatement(table, fields);

        Iterator<List<?>> iterator = toolParams.getParams().getDataValues().iterator();
        List<List<Object>> batch = new ArrayList<>();

        while (iterator.hasNext()) {

            List<?> row = iterator.next();
            List<Object> values = new ArrayList<>();

            for (int i = 0; i < row.size(); i++) {
                // A null is passed through before any conversion, so geometry parsing and date
                // conversion never see null.
                if (row.get(i) == null) {
                    values.add(null);
                } else if (geoIndexSet.contains(i)) {
                    // Geometry values arrive as JSON strings and are parsed into Geometry objects
                    // for the placeholder that getBatchStatement wraps in ST_GeomFromWKB; a
                    // non-String value here throws ClassCastException.
                    Geometry geo = GeometryEngine.jsonToGeometry(((String)row.get(i))).getGeometry();
                    values.add(geo);
                } else if (dateIndexSet.contains(i)) {
                    values.add(convertTimeValue(row.get(i)));
                } else {
                    values.add(row.get(i));
                }
            }

            batch.add(values);
        }

        // Every converted row is held in memory and sent in one executeBatch call; empty data
        // values give an empty batch.
        sqlRunner.executeBatch(statement, batch);
    }

    /**
     * Non-geometry fields copy their metadata. Geometry fields are rebuilt as ST_GEOMETRY with an
     * extent read from the table's current contents, so this must run after the rows have been
     * written.
     */
    protected Dataset createFinalDataset(List<String> keyFieldNames,
                                         List<BaseField> flds,
                                         String table, ResultReceiver receiver) {
        List<HanaField> fieldsToLoad = new ArrayList<>();

        for (Iterator<BaseField> fields = flds.iterator(); fields.hasNext();) {

            BaseField f = fields.next();

            if (!f.getType().equals(FieldType.GEOMETRY)) {

                HanaField field = new HanaField.HanaFieldBuilder(f.getName(), f.getType())
                        .withInternalName(f.getInternalName())
                        .withAlias(f.getAlias())
                        .withRole(f.getRole())
                        .withFormat(f.getFormat())
                        .withChildFields(f.getChildFields())
                        .build();
                fieldsToLoad.add(field);

            } else {
                // A geometry field must carry an extent with a spatial reference; it sets the SRID
                // used for the extent.
                HanaSpatialReference outSR = spatialReferenceService.from(f.getExtent().getSpatialReference());

                HanaField field = new HanaField.HanaFieldBuilder(f.getName(), FieldType.GEOMETRY)
                        .withInternalName(f.getInternalName())
                        .withGeometryType(f.getGeometryType())
                        .withHanaFieldType(HanaFieldType.ST_GEOMETRY)
                        .withExtent(getGeometryExtentHana(table, f.getInternalName(), outSR))
                        .withDisplayField(f.getDisplayField() != null ? f.getDisplayField() : getDisplayFieldName(flds))
                        .withDrawingInfo(f.getDrawingInfo())
                        .build();

                fieldsToLoad.add(field);
            }
        }

        String sqlQuery = "select * from " + HanaUtils.escapeIdentifier(table);

        // Key fields are the ones named in keyFieldNames plus any OID field, so an OID field
        // counts as a key even when it is not listed.
        List<HanaField> keyFields = fieldsToLoad.stream()
                .filter(f -> keyFieldNames.contains(f.getName()) || f.getType().equals(FieldType.OID)).collect(Collectors.toList());

        List<HanaField> datasetFields = Lists.newArrayList(fieldsToLoad);

        EntityType<HanaField> entityType = new EntityType<>(keyFields.stream().map(Field::getName).collect(Collectors.toList()), datasetFields);

        return new HanaDataset.Builder()
                .withName("Layer")
                .withConnectorId(tableResult.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withQuery(HanaQuery.newInstance(sqlQuery))
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .build();
    }

    /**
     * For fields NAME (string) and SHAPE (geometry in SRID s) on table T this gives INSERT INTO T
     * (NAME,SHAPE) VALUES (?,ST_GeomFromWKB(?, s)), with every identifier escaped. The placeholder
     * order matches the field order that append uses for the values.
     */
    protected String getBatchStatement(String table, List<BaseField> fields) {
        final String vals = fields.stream().map(f -> {
            if (f.getType() == FieldType.GEOMETRY) {
                HanaSpatialReference outSR = spatialReferenceService.from(f.getExtent().getSpatialReference());
                return String.format("ST_GeomFromWKB(?, %d)", outSR.getSrid());
            }
            return "?";
        }).collect(Collectors.joining(","));

        final String flds =  fields.stream()
                .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()))
                .collect(Collectors.joining(","));

        return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
                .put("name", HanaUtils.escapeIdentifier(table))
                .put("fields", flds)
                .put("values", vals)
                .build();
    }

    /**
     * Selects the single geometry column over the whole table and lets HanaExtentService compute
     * the extent in the given spatial reference.
     */
    private HanaExtent getGeometryExtentHana(String targetTable, String geomFieldInteralName,
                                            HanaSpatialReference sr) {
        final String query = new StringTemplate("SELECT ${col} FROM ${table}")
                .put("col", HanaUtils.escapeIdentifier(geomFieldInteralName))
                .put("table", HanaUtils.escapeIdentifier(targetTable))
                .build();

        HanaExtentService extentService =new HanaExtentService(sqlRunner);
        return extentService.calculateExtent(query, geomFieldInteralName, sr);
    }
}
