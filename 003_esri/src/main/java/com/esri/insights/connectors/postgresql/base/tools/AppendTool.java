/*
 * Inserts incoming rows into a PostgreSQL table and then describes that table as a dataset. append
 * turns each row of the tool parameters' data values into a parameter list and sends all rows in
 * one batch through the INSERT built by getBatchStatement. Geometry JSON is parsed into geometries
 * on the way, and dates pass through convertTimeValue. createFinalDataset then rebuilds the field
 * list, querying the stored geometries for a bounding box, and returns a static dataset over the
 * whole table. Both steps share the SQL runner, spatial type and spatial reference service.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AppendParameters;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;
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

/**
 * PostgreSQL append tool
 *
 */
public class AppendTool extends AppendToolBase {

    /**
     * Runs both the batch insert and the extent query; each extent lookup wraps this same runner
     * in a new ExtentService.
     */
    private final SQLRunner sqlRunner;
    private final SpatialType spatialType;
    private final SpatialReferenceService srs;

    public AppendTool(SQLRunner sqlRunner,
            SpatialType spatialType,
            AppendParameters appendParameters,
            String tableId,
            CreateTableResult tableResult,
            SpatialReferenceService spatialReferenceService) {
        // The base class keeps the parameters and the table result; toolParams and tableResult
        // used below come from there.
        super(appendParameters, tableId, tableResult);
        this.sqlRunner = sqlRunner;
        this.spatialType = spatialType;
        this.srs = spatialReferenceService;
    }

    protected void append(List<BaseField> fields, String table) {
        // Positions, not names, link values to fields: value i of every row is read as belonging
        // to fields.get(i), so rows must list values in the same order as fields.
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

        final String statement = getBatchStatement(table, fields);
        // Every row is converted and held in memory in batch before anything is sent to the
        // database.
        final Iterator<List<Object>> iterator = this.toolParams.getParams().getDataValues().iterator();
        List<List<Object>> batch = new ArrayList<>();
        while (iterator.hasNext()) {
            List<?> row = iterator.next();
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < row.size(); i++) {
                // Nulls are passed on for every type, so a null geometry or date skips parsing and
                // conversion.
                if (row.get(i) == null) {
                    values.add(null);
                } else if (geoIndexSet.contains(i)) {
                    // TODO: verify what happen when invalid geometry is added
                    final Geometry geo = GeometryEngine.jsonToGeometry((String) row.get(i)).getGeometry();
                    // The parsed Geometry object is added as is; its column in the INSERT uses the
                    // expression from getBatchStatement rather than a plain placeholder.
                    values.add(geo);
                } else if (dateIndexSet.contains(i)) {
                    values.add(convertTimeValue(row.get(i)));
                } else {
                    values.add(row.get(i));
                }
            }
            batch.add(values);
        }

        // A no-op cancellation service is passed, so this batch cannot be cancelled once it
        // starts.
        sqlRunner.executeBatch(statement, batch.iterator(), CancellationService.noop());
    }

    @Override
    protected PostgresDataset createFinalDataset(List<String> keyFieldNames, List<BaseField> flds, String table, ResultReceiver receiver) {
        List<PostgresField> fieldsToLoad = new ArrayList<>();

        for (Iterator<BaseField> iterator = flds.iterator(); iterator.hasNext(); ) {
            final BaseField f = iterator.next();
            if (!f.getType().equals(FieldType.GEOMETRY)) {
                final PostgresField pgField = new PostgresField.Builder(f.getName(), f.getType())
                        .withInternalName(f.getInternalName())
                        .withTable(table)
                        .withAlias(f.getAlias())
                        .withRole(f.getRole())
                        .withFormat(f.getFormat())
                        .withChildFields(f.getChildFields())
                        .build();
                fieldsToLoad.add(pgField);
            } else {
                // Resolves the field's spatial reference to its SDE form so the extent below can
                // carry it.
                final SpatialReferenceSde spatialReferenceSde = srs.ensureSpatialReference(f.getExtent().getSpatialReference());
                // The extent is computed from the rows now in the table, not taken from the
                // field's stored extent, so it covers the appended data.
                final Envelope bbox = getGeometryEnvelope(table, f.getInternalName());
                // The display field falls back to getDisplayFieldName(flds) only when the field
                // has none, and the alias is always Location whatever the incoming alias.
                final PostgresField pgField = new PostgresField.Builder(f.getName(), FieldType.GEOMETRY)
                        .withInternalName(f.getInternalName())
                        .withGeometryType(f.getGeometryType())
                        .withExtent(new ExtentSde(bbox.getXMin(), bbox.getYMin(), bbox.getXMax(), bbox.getYMax(), spatialReferenceSde))
                        .withDisplayField(f.getDisplayField() != null ? f.getDisplayField() : getDisplayFieldName(flds))
                        .withDrawingInfo(f.getDrawingInfo())
                        .withSpatialType(spatialType)
                        .withAlias("Location")
                        .build();
                fieldsToLoad.add(pgField);
            }
        }

        String sqlQuery = "select * from " + PGUtils.escapeIdentifier(table);

        // Keys are the fields named in keyFieldNames plus every OID-typed field; e.g.
        // keyFieldNames [id] with an OID column objectid gives keys id and objectid.
        final List<PostgresField> keyFields = fieldsToLoad.stream()
                .filter(f -> keyFieldNames.contains(f.getName()) || f.getType().equals(FieldType.OID))
                .collect(Collectors.toList());
        List<PostgresField> datasetFields = Lists.newArrayList(fieldsToLoad);
        EntityType<PostgresField> entityType = new EntityType<>(keyFields.stream().map(Field::getName).collect(Collectors.toList()), datasetFields);

        // The dataset reads the whole table with no filter, is marked STATIC and is stamped with
        // the current time in epoch milliseconds.
        return new PostgresDataset.Builder()
                .withName("Layer")
                .withConnectorId(this.tableResult.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withQuery(sqlQuery)
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .build();
    }

    /**
     * Emits one value per field in field order; e.g. fields name (string) and shape (geometry)
     * give INSERT INTO t (name,shape) VALUES (?,X), where X is the WKB conversion for shape's SDE
     * srid.
     */
    protected String getBatchStatement(String table, List<BaseField> fields) {
        final String vals = fields.stream().map(f -> {
            if (f.getType() == FieldType.GEOMETRY) {
                // The srid is written into the SQL text, so every row's geometry in this column is
                // converted into the same reference.
                final SpatialReferenceSde outSR = srs.ensureSpatialReference(f.getExtent().getSpatialReference());
                final OGCFunctions ogcFunctions = PGUtils.getOgcFunctionsStrict(spatialType);
                return ogcFunctions.ST_GeometryFromWKB(outSR.getSdesrid());
            } else {
                return "?";
            }
        }).collect(Collectors.joining(","));
        // Escaped internal names are the column names; display names never reach the SQL.
        final String flds = fields.stream().map(f -> PGUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(","));

        return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
                .put("name", PGUtils.escapeIdentifier(table))
                .put("fields", flds)
                .put("values", vals)
                .build();
    }

    /**
     * Runs the extent query over every value of the geometry column and copies the box into an
     * Envelope as xmin, ymin, xmax, ymax.
     */
    private Envelope getGeometryEnvelope(String targetTable, String geomField) {
        final String query = new StringTemplate("SELECT ${col} FROM ${table}")
                .put("col", PGUtils.escapeIdentifier(geomField))
                .put("table", PGUtils.escapeIdentifier(targetTable))
                .build();
        ExtentService extentService = new ExtentService(sqlRunner);
        final ExtentService.BBox box = extentService.queryBBox(query, geomField, spatialType);
        return new Envelope(box.getXmin(), box.getYmin(), box.getXmax(), box.getYmax());
    }

}
