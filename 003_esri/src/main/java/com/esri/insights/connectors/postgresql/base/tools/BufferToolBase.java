/*
 * Buffers the geometries of a PostgreSQL dataset by creating a new table that holds each row's key
 * fields and a buffered polygon. It then describes a result dataset that joins that table back
 * onto the source query. execute drives the flow: it picks the entity type that owns the geometry
 * field, runs the SQL from createBufferTableSQL, registers the new table with the result receiver,
 * computes the buffer extent and builds the output dataset. Subclasses supply only
 * createBufferExpression, the SQL that turns the geometry column into a buffer. The same enquoted
 * key field list is used both to fill the table and to join on it.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.jdbc.DBUtils;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class BufferToolBase implements Tool {
    /**
     * Fallback spatial reference id handed to createBufferExpression when the geometry is not
     * projected, or when its geographic coordinate system reports a latest id of 0.
     */
    private static final int DEFAULT_WKID = 4326;

    private final PostgresDataset dataset;
    private final BufferParameters.Params bufferParameters;
    private final SQLRunner sqlRunner;
    private final ExtentService extentService;
    /**
     * Called once per execute with the prefix "buffer_" to name the table that holds the buffers.
     */
    private final Function<String, String> uniqueNameGenerator;

    public BufferToolBase(PostgresDataset inDataset,
                          BufferParameters.Params parameters,
                          SQLRunner sqlRunner,
                          ExtentService extentService,
                          Function<String, String> uniqueNameGenerator) {
        dataset = inDataset;
        bufferParameters = parameters;
        this.extentService = extentService;
        this.uniqueNameGenerator = uniqueNameGenerator;
        this.sqlRunner = sqlRunner;
    }

    /**
     * Returns one SQL string made of three statements run together: CREATE TABLE ... AS SELECT
     * with the key fields and the buffer expression, a plain index on the key fields, and a GIST
     * index on the buffer column. The key field index serves the later JOIN ... USING, and the
     * GIST index serves spatial queries on the buffers.
     */
    private String createBufferTableSQL(PostgresDataset inDataset, EntityType<PostgresField> sourceEntityType,
                                        String bufferTable, String bufferColumnName) {
        PostgresField geometryField = inDataset.getField(bufferParameters.getGeometryField());
        // The geometry field's own spatial reference is passed on as the output reference, so a
        // subclass can bring projected buffers back into the source coordinates.
        SpatialReferenceSde outSRef = geometryField.getExtent().getSpatialReference();
        int transformSref = DEFAULT_WKID;
        SpatialReference coreSref = outSRef.toCoreSpatialReference();
        boolean isProjected = coreSref.getCoordinateSystemType().equals(SpatialReference.Type.Projected);

        // For projected data the geometry must first go into a geographic system; the projection's
        // underlying GCS supplies that id, and a latest id of 0 falls back to DEFAULT_WKID.
        if (isProjected) {
            int latestId = coreSref.getGCS().getLatestID();
            transformSref = latestId != 0 ? latestId : DEFAULT_WKID;
        }

        String createIndex = "CREATE INDEX ON ${newTable} (${keyFields});";
        String createSpatialIndex = "CREATE INDEX ON ${newTable} USING GIST(${buffer});";
        String createTableWithProjection =
            "CREATE TABLE ${newTable} AS SELECT ${keyFields}, ${bufferExpression} AS ${buffer} FROM (${inputQuery}) d;";
        String createTableWithoutProjection =
            "CREATE TABLE ${newTable} AS SELECT ${keyFields}, ${bufferExpression} AS ${buffer} FROM (${inputQuery}) d; ";
        StringTemplate sqlTemplate;

        // Both branches build the same statement shape; only the projection flag, which is also
        // passed to createBufferExpression, changes the buffer SQL itself.
        if (isProjected) {
            sqlTemplate = new StringTemplate(createTableWithProjection + createIndex + createSpatialIndex);
        } else {
            sqlTemplate = new StringTemplate(createTableWithoutProjection + createIndex + createSpatialIndex);
        }

        // Key field names are enquoted and joined with commas, e.g. id and region become
        // "id","region"; execute rebuilds the same list for the join, so the two must stay in
        // step.
        String keyFields = sourceEntityType.getKeyFields(inDataset.getFields()).stream()
            .map(field -> IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName()))
            .collect(Collectors.joining(","));

        return sqlTemplate
            .put("newTable", IdentifierEnquoterPostgres.ENQUOTER.enquote(bufferTable))
            .put("keyFields", keyFields)
            .put("inputQuery", inDataset.getQuery(sourceEntityType, Collections.singletonList(geometryField)))
            .put("bufferExpression", createBufferExpression(isProjected,
                geometryField.getInternalName(), geometryField.getSpatialType(),
                transformSref, outSRef, bufferParameters))
            .put("buffer", IdentifierEnquoterPostgres.ENQUOTER.enquote(bufferColumnName))
            .build();
    }

    /**
     * Returns a SQL expression over the enquoted geometry column; isProjected and transformSrid
     * tell the implementation whether it must reproject before buffering and back again after,
     * using outSref.
     */
    protected abstract String createBufferExpression(boolean isProjected, String geometryField, SpatialType spatialType,
                                                     int transformSrid, SpatialReferenceSde outSref,
                                                     BufferParameters.Params bufferParams);

    /**
     * Statements run in a fixed order: the table must exist before it is registered as a reference
     * and before the extent query reads it.
     */
    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
                        CancellationService cancellationService) {
        String bufferFieldName = bufferParameters.getGeometryField();
        PostgresField bufferField = dataset.getField(bufferFieldName);
        EntityType<PostgresField> sourceEntity = dataset
            .getEntityTypeForFields(Collections.singletonList(bufferField));
        // Geometry fields are dropped, so in the result the buffer polygon takes the place of the
        // original geometry rather than sitting beside it.
        List<PostgresField> fields = dataset
            .getRelatedFields(sourceEntity)
            .stream()
            .filter(f -> f.getType() != FieldType.GEOMETRY)
            .collect(Collectors.toList());
        String bufferTableName = uniqueNameGenerator.apply("buffer_");
        // The column name comes from the requested output field, sanitized against the dataset's
        // existing fields so it cannot collide with a source column in the join.
        String bufferColumnName = DBUtils.generateSanitizedColumnName(bufferParameters.getOutField(), dataset.getFields());
        String bufferSQL = createBufferTableSQL(dataset, sourceEntity, bufferTableName, bufferColumnName);

        sqlRunner.execute(bufferSQL, cancellationService);
        // Registering the table as a TABLE reference ties it to this result.
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, bufferTableName));

        // The source query, without geometry, is joined to the buffer table on the shared key
        // columns, so each source row gets its own buffer.
        String resultQuery =
            new StringTemplate("SELECT * FROM (${sourceQuery}) s JOIN ${bufferTable} USING (${keyFields})")
            .put("bufferTable", IdentifierEnquoterPostgres.ENQUOTER.enquote(bufferTableName))
            .put("keyFields", sourceEntity.getKeyFields(dataset.getFields()).stream()
                    .map(field -> IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName()))
                    .collect(Collectors.joining(",")))
            .put("sourceQuery", dataset.getQuery(sourceEntity, fields))
            .build();

        // The extent is read straight from the new table's buffer column, in the source field's
        // spatial reference and spatial type, as polygons.
        ExtentSde extent = extentService.calculateExtent(
            "SELECT * FROM "+ IdentifierEnquoterPostgres.ENQUOTER.enquote(bufferTableName),
            bufferColumnName,
            bufferField.getExtent().getSpatialReference(),
            bufferField.getSpatialType(),
            GeometryType.POLYGON,
            cancellationService);

        // The output field keeps the requested name for display but points at the sanitized
        // column, and inherits the source spatial type.
        PostgresField outputBufferField = new PostgresField.Builder(bufferParameters.getOutField(), FieldType.GEOMETRY)
            .withInternalName(bufferColumnName)
            .withSpatialType(bufferField.getSpatialType())
            .withExtent(extent)
            .withAlias("Location")
            .withGeometryType(GeometryType.POLYGON)
            .build();
        fields.add(outputBufferField);
        // The single output entity type keeps the source key field names, so its columns line up
        // with the USING join above.
        EntityType<PostgresField> entityType = SharedEntityTypeUtil
            .generateEntityType(sourceEntity, sourceEntity.getKeyFieldNames(), fields);
        PostgresQuerySpec querySpec = new PostgresQuerySpec(resultQuery);
        List<String> columns = entityType
            .getFields()
            .stream()
            .map(PostgresField::getInternalName)
            .collect(Collectors.toList());
        PostgresSourceSql source = new PostgresSourceSql(querySpec, columns, dataset.getSource());

        // The result keeps name, connector and source items, is marked STATIC mixed with the input
        // state, and takes the earlier of the input creation time and now.
        PostgresDataset result = new PostgresDataset.Builder()
            .withName(dataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(entityType))
            .withSourceItems(dataset.getSourceItems())
            .withState(State.mix(dataset.getState(), State.STATIC))
            .withCreated(State.earliest(dataset.getCreated(), Instant.now().toEpochMilli()))
            .withSource(source)
            .build();
        resultReceiver.update(result);
    }
}
