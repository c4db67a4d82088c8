/*
 * Appends the rows held in the tool parameters to an existing Oracle table as one JDBC batch
 * insert, then describes that table as a new static dataset. append turns each row's geometry and
 * date values into database types and records the output spatial reference in outSR.
 * createFinalDataset reads outSR, so append must run first. Geometry fields also get an extent
 * computed from the table and a spatial index.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AppendParameters;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.services.OracleExtentService;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.services.OracleSpatialReferenceService;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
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

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKB;

public class AppendTool extends AppendToolBase {

    private final OracleRunner sqlRunner;
    private final OracleSpatialReferenceService spatialReferenceService;
    private final OracleIndexService indexService;
    /**
     * Set by append from the spatial reference of the geometry fields; with several geometry
     * fields the last one wins. Stays null when no geometry field exists, which is harmless
     * because no row value is then converted as geometry.
     */
    private SpatialReferenceSde outSR;

    public AppendTool(OracleRunner sqlRunner, AppendParameters appendParameters, String tableId,
                      CreateTableResult tableResult, OracleSpatialReferenceService spatialReferenceService, OracleIndexService indexService) {
        super(appendParameters, tableId, tableResult);
        this.sqlRunner = sqlRunner;
        this.spatialReferenceService = spatialReferenceService;
        this.indexService = indexService;
    }

    /**
     * Converts a geometry given as JSON text into an Oracle JGeometry by way of WKB bytes,
     * stamping the given SRID on the result.
     */
    private static Object convertGeoValue(String value, int srid){
        Geometry geo = GeometryEngine.jsonToGeometry(value).getGeometry();
        byte[] wkbGeom = GeometryWkbUtils.toWkbGeometry(geo);
        WKB wkb = new WKB();
        JGeometry jgeometry;
        // Any failure while reading the WKB is rethrown as an unchecked IllegalStateException; a
        // failure in the JSON parse above is not wrapped here.
        try {
            jgeometry = wkb.toJGeometry(wkbGeom);
            jgeometry.setSRID(srid);
            return jgeometry;
        }
        catch (Exception e){
            throw new IllegalStateException("corrupted geometry error", e);
        }

    }

    /**
     * Column positions in each data row are taken to match positions in fields, so index i in a
     * row is converted according to the type of fields.get(i).
     */
    public void append(List<BaseField> fields, String table) {
        Set<Integer> geoIndexSet = new HashSet<>();
        Set<Integer> dateIndexSet = new HashSet<>();
        for (int i = 0; i < fields.size() ; i++){
            BaseField field = fields.get(i);
            // Also resolves (or registers) the spatial reference for the field's extent, so
            // geometry values below get its SDE SRID.
            if(field.getType() == FieldType.GEOMETRY) {
                geoIndexSet.add(i);
                outSR = spatialReferenceService.ensureSpatialReference(
                        field.getExtent().getSpatialReference().toCoreSpatialReference());
            }
            if(field.getType() == FieldType.DATE)
                dateIndexSet.add(i);
        }

        // All rows are converted and held in memory before a single batch execution, so memory
        // grows with the number of rows.
        Iterator<List<?>> iterator = toolParams.getParams().getDataValues().iterator();
        List<List<Object>> batch = new ArrayList<>();
        while (iterator.hasNext()){
            List<Object> values;
            List<?> row = iterator.next();
            values = new ArrayList<>();
            // Nulls pass through unconverted in any column; date values go through the inherited
            // convertTimeValue, and other values are bound as they are.
            for (int i = 0; i < row.size(); i++){
                if(row.get(i) == null)
                    values.add(null);
                else if(geoIndexSet.contains(i))
                    values.add(convertGeoValue((String)row.get(i), outSR.getSdesrid()));
                else if(dateIndexSet.contains(i))
                    values.add(convertTimeValue(row.get(i)));
                else values.add(row.get(i));
            }
            batch.add(values);
        }

        // The statement has one placeholder per field, in the same order as the row values built
        // above.
        String statement = getBatchStatement(table, fields);
        sqlRunner.executeBatch(statement, batch);
    }





    /**
     * Builds the dataset metadata over the appended table; it needs outSR from a prior append call
     * for the geometry extent and index.
     */
    @Override
    protected OracleDataset createFinalDataset(List<String> keyFieldNames, List<BaseField> flds, String table,
                                               ResultReceiver receiver) {
        List<OracleField> fieldsToLoad = new ArrayList<>();

        Iterator<BaseField> fields = flds.iterator();
        while (fields.hasNext()) {
            BaseField f = fields.next();
            if (!f.getType().equals(FieldType.GEOMETRY)) {
                OracleField field = new OracleField.Builder(f.getName(), f.getType())
                        .withInternalName(f.getInternalName())
                        .withAlias(f.getAlias())
                        .withRole(f.getRole())
                        .withChildFields(f.getChildFields())
                        .build();
                fieldsToLoad.add(field);
            } else {
                // Geometry fields are described as SDO_GEOMETRY, with an extent measured from the
                // table's current rows. The display field falls back to one chosen from all fields
                // when the field has none.
                OracleField field = new OracleField.Builder(f.getName(), FieldType.GEOMETRY)
                        .withInternalName(f.getInternalName())
                        .withAlias(f.getAlias())
                        .withGeometryType(f.getGeometryType())
                        .withSpatialType(SpatialType.SDO_GEOMETRY)
                        .withExtent(getGeometryExtentSde(table, f.getInternalName(), outSR))
                        .withDisplayField(f.getDisplayField() != null? f.getDisplayField() : getDisplayFieldName(flds))
                        .withDrawingInfo(f.getDrawingInfo())
                        .build();
                fieldsToLoad.add(field);

                // Creates a spatial index on the geometry column; when one is returned it is
                // registered with the receiver as an INDEX reference.
                indexService.newSpatialIndex(f.getInternalName(), table, f.getGeometryType(), outSR,
                        SpatialType.SDO_GEOMETRY).ifPresent(
                                idx -> receiver.addReference(new Reference(Reference.Type.INDEX, idx)));
            }
        }


        // The dataset reads the whole table with no filter.
        String sqlQuery = "select * from " + OracleUtils.escapeIdentifier(table);

        // A field is a key if its name is among keyFieldNames or if it is of type OID, so an OID
        // field is always a key even when not listed.
        List<OracleField> keyFields = fieldsToLoad.stream()
                .filter(f -> keyFieldNames.contains(f.getName()) || f.getType().equals(FieldType.OID))
                .collect(Collectors.toList());

        // Every loaded field, geometry included, belongs to the single entity type.
        List<OracleField> datasetFields = Lists.newArrayList(fieldsToLoad);
        EntityType<OracleField> entityType = new EntityType<>(keyFields
                .stream().map(Field::getName).collect(Collectors.toList()), datasetFields);

        // The result is always named "Layer", is marked STATIC, and is stamped with the current
        // time in epoch milliseconds.
        return new OracleDataset.Builder()
                .withName("Layer")
                .withConnectorId(tableResult.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withQuerySpec(QuerySpecification.newInstance(sqlQuery))
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .build();

    }

    /**
     * For fields with internal names A and B, this yields INSERT INTO <table> (A,B) VALUES (?,?),
     * with the table and column names escaped.
     */
    protected String getBatchStatement(String table, List<BaseField> fields) {
        String vals = fields.stream().map(f -> "?").collect(Collectors.joining(","));
        String flds = fields.stream().map(f -> OracleUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(","));
        return new StringTemplate("INSERT INTO ${name} " +
                "(${fields}) " +
                "VALUES " +
                "(${values})")
                .put("name", OracleUtils.escapeIdentifier(table))
                .put("fields", flds)
                .put("values", vals)
                .build();
    }

    /**
     * Computes the extent of every value in one geometry column by handing a select of just that
     * column to a new extent service.
     */
    private ExtentSde getGeometryExtentSde(String targetTable, String geomFieldInteralName, SpatialReferenceSde spatialReferenceSde) {
        String query = new StringTemplate("SELECT ${col} FROM ${table}")
                .put("col", OracleUtils.escapeIdentifier(geomFieldInteralName))
                .put("table", OracleUtils.escapeIdentifier(targetTable))
                .build();
        OracleExtentService extentService = new OracleExtentService(sqlRunner);
        return extentService.calculateExtent(
                SpatialType.SDO_GEOMETRY,
                geomFieldInteralName,
                QuerySpecification.newInstance(query),
                spatialReferenceSde);
    }




}
