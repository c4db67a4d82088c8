/*
 * Builds a dissolved geodetic buffer of one PostGIS geometry column as a new database table, then
 * reports a static dataset that reads from that table. execute resolves the geometry field and its
 * source query, and picks a geographic spatial reference for the buffering. It then calls
 * createBufferTable, which registers the new table name with the receiver and runs the SQL that
 * buffers, unions and splits the geometries. Only after that SQL has run does execute compute the
 * table's extent and describe its four columns, which must match the column names the SQL creates.
 */
package com.esri.insights.connectors.postgresql.tools;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Function;

public class BufferDissolveToolPostGIS implements Tool {
    /**
     * Fallback WKID, used when a projected input's geographic coordinate system reports a latest
     * ID of 0.
     */
    private static final int DEFAULT_WKID = 4326;
    private final PostgresDataset dataset;
    private final BufferParameters.Params bufferParameters;
    private final SQLRunner sqlRunner;
    private final ExtentService extentService;
    /**
     * Called with the prefix "buffer_" to produce the name of the table this tool creates.
     */
    private final Function<String, String> uniqueNameGenerator;

    public BufferDissolveToolPostGIS(PostgresDataset inDataset, BufferParameters.Params parameters, SQLRunner sqlRunner, ExtentService extentService, Function<String, String> uniqueNameGenerator) {
        this.dataset = inDataset;
        this.bufferParameters = parameters;
        this.extentService = extentService;
        this.uniqueNameGenerator = uniqueNameGenerator;
        this.sqlRunner = sqlRunner;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices) {
        PostgresField geometryField = (PostgresField) dataset.getField(bufferParameters.getGeometryField());
        EntityType<PostgresField> sourceEntity = dataset.getEntityTypeForFields(Collections.singletonList(geometryField));
        String sourceQuery = dataset.getQuery(sourceEntity, Collections.singletonList(geometryField));
        ExtentSde extentSde = (ExtentSde) geometryField.getExtent();
        SpatialReferenceSde inputSpatialReference = extentSde.getSpatialReference();
        SpatialReference coreSref = inputSpatialReference.toCoreSpatialReference();
        // The geodetic buffer is computed in a geographic reference; projected input uses its underlying GCS
        SpatialReferenceSde targetGeographicSpatialReference;
        // Only projected input is swapped for its GCS; any other coordinate system type is used
        // unchanged, so createBufferTable later skips the first transform for it.
        if (coreSref.getCoordinateSystemType().equals(SpatialReference.Type.Projected)) {
            int latestID = coreSref.getGCS().getLatestID();
            if (latestID == 0) {
                targetGeographicSpatialReference = new SpatialReferenceSde(DEFAULT_WKID, null, null, DEFAULT_WKID);
            } else {
                targetGeographicSpatialReference = new SpatialReferenceSde(latestID, null, null, latestID);
            }
        } else {
            targetGeographicSpatialReference = inputSpatialReference;
        }
        // Must run before the extent is calculated, because the extent query reads the table this
        // call creates.
        String bufferTable = createBufferTable(sourceQuery, geometryField, resultReceiver, targetGeographicSpatialReference);
        String resultQuery = "SELECT * FROM " + PGUtils.escapeIdentifier(bufferTable);
        // The extent is taken in the input reference, because createBufferTable transforms the
        // buffers back to the input SRID before storing them.
        ExtentSde extent = extentService.calculateExtent(resultQuery, "shape", inputSpatialReference,  SpatialType.POSTGIS);
        PostgresField outputBufferField = new PostgresField.Builder(bufferParameters.getOutField(), FieldType.GEOMETRY)
                .withInternalName("shape")
                .withExtent(extent)
                .withAlias("Location")
                .withGeometryType(GeometryType.POLYGON)
                .withSpatialType(SpatialType.POSTGIS)
                .build();
        // These names match the column aliases in the CREATE TABLE statement; objectid is the
        // entity's only key field.
        PostgresField idField = new PostgresField.Builder("objectid", FieldType.OID).build();
        PostgresField bufferDistanceField = new PostgresField.Builder("buff_dist", FieldType.DOUBLE).build();
        PostgresField analysisAreaField = new PostgresField.Builder("analysisarea", FieldType.DOUBLE).build();
        EntityType<PostgresField> entityType = new EntityType<>(Collections.singletonList(idField.getName()), Arrays.asList(idField, bufferDistanceField, analysisAreaField, outputBufferField));
        PostgresDataset result = new PostgresDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withQuery(resultQuery)
                .withSourceItems(dataset.getSourceItems())
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .build();
        resultReceiver.update(result);
    }

    private String createBufferTable(String sourceQuery, PostgresField geometryField, ResultReceiver resultReceiver, SpatialReferenceSde geographicSpatialReference) {
        OGCFunctions ogcFunctions = PGUtils.getOGCFunctionsFromGeoField(geometryField);
        String geometryExpression;
        // The column is wrapped in ST_Transform only when the chosen geographic reference differs
        // from the field's own; for geographic input they are the same object, so the raw escaped
        // column is used.
        if (!geographicSpatialReference.equals(((ExtentSde) geometryField.getExtent()).getSpatialReference())) {
            geometryExpression = ogcFunctions.ST_Transform(PGUtils.escapeIdentifier(geometryField.getInternalName()), geographicSpatialReference.getSdesrid());
        } else {
            geometryExpression = PGUtils.escapeIdentifier(geometryField.getInternalName());
        }

        // The geodetic buffer takes meters, so a distance of 2 in kilometers becomes 2000 here.
        double distanceInMeters = LinearUnit.from(bufferParameters.getUnit()).convertDistanceToMeters(bufferParameters.getDistance());
        String bufferExpression = ogcFunctions.ST_GeodeticBuffer(geometryExpression, distanceInMeters);
        // The buffered shapes are projected back to the input SRID, so the stored shape column
        // stays in the input reference.
        bufferExpression = ogcFunctions.ST_Transform(bufferExpression, ((ExtentSde) geometryField.getExtent()).getSpatialReference().getSdesrid());

        String bufferTableName = uniqueNameGenerator.apply("buffer_");
        // The table is registered with the receiver before the SQL that creates it runs.
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, bufferTableName));

        // ST_Union dissolves all buffers into one geometry, and ST_Dump splits it into one row per
        // part; path[1] numbers the parts, and when the union is a single polygon the path is
        // empty, so objectid falls back to 1. analysisarea is the area of each part as a geography
        // in square meters divided by 1,000,000, giving square kilometers. buff_dist keeps the
        // distance in the user's unit, not meters. The primary key and GiST index are then added
        // to the new table.
        String sql = StringTemplate.format("CREATE TABLE ${targetTable} AS SELECT CASE WHEN buffer.path[1] IS NULL THEN 1 ELSE buffer.path[1] END AS objectid," +
                "      ${buff_dist} as buff_dist," +
                "      st_area(st_transform(buffer.geom,4326)::geography)/1000000 as analysisarea," +
                "     buffer.geom AS shape FROM (SELECT (ST_Dump(ST_Union(${bufferExpression}::geometry))).* FROM (${sourceQuery}) s) buffer;" +
                        "ALTER TABLE ${targetTable} ADD PRIMARY KEY (objectid);" +
                        "CREATE INDEX ON ${targetTable} USING GIST(shape);")
                        .put("targetTable", PGUtils.escapeIdentifier(bufferTableName))
                        .put("buff_dist", bufferParameters.getDistance())
                        .put("bufferExpression", bufferExpression)
                        .put("sourceQuery", sourceQuery)
                        .build();
        // All three statements run in this single call.
        sqlRunner.execute(sql);
        return bufferTableName;
    }
}
