/*
 * Buffers the geometries of one entity of a dataset into a new SQL Server table with a random
 * name, then returns a dataset that joins that entity's non-geometry fields back to the buffered
 * shapes. execute imports the input when needed and finds the chosen geometry field and the entity
 * that owns it. It then takes one of two paths. The direct path runs buffer SQL and adds a spatial
 * index. The other path, used for SRIDs that ProjectService.isSupportedSrid rejects, hands a
 * reduced dataset to the project service. Both paths convert the distance to meters and key the
 * buffer table by the entity's key fields, which the result query later uses. The result's extent
 * is then computed by querying the result.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.State;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.BufferToolUtils;
import com.esri.insights.sqlserver.tools.toolutils.ProjectService;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>
 * This Tool creates buffer around features.
 *
 */
public class BufferTool implements Tool {

    /**
     * Input as supplied by the caller; it is imported into SQL Server only when execute runs.
     */
    private final Dataset<? extends Field> inDataset;
    /**
     * Supplies the geometry field name, the distance and its unit, and the output field name.
     */
    private final BufferParameters.Params bufferParameters;

    private final DatasetImporterSqlServer datasetImporter;
    private final SQLServerSQLRunner sqlRunner;
    private final ExtentService extentService;
    private final ProjectService projectService;

    public BufferTool(Dataset<? extends Field> inDataset,
                      BufferParameters.Params bufferParameters,
                      DatasetImporterSqlServer datasetImporter,
                      SQLServerSQLRunner sqlRunner,
                      ExtentService extentService,
                      ProjectService projectService) {
        this.inDataset = inDataset;
        this.bufferParameters = bufferParameters;
        this.datasetImporter = datasetImporter;
        this.sqlRunner = sqlRunner;
        this.extentService = extentService;
        this.projectService = projectService;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        // Every later field, entity and query lookup goes through this imported dataset, not
        // through inDataset.
        final SqlServerDataset dataset =
                datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

        // The internal name of this field becomes the geometry column of the buffer table and of
        // the result. The spatial reference of its extent is reused for the output extent.
        final SqlServerField bufferField = dataset.getField(bufferParameters.getGeometryField());

        // The entity that owns the geometry field. Its key fields and related fields decide which
        // rows and columns the buffer and the result carry.
        final EntityType<SqlServerField> sourceEntity =
                dataset.getEntityTypeForFields(Collections.singletonList(bufferField));

        // Geometry fields are dropped here so that only the chosen geometry column is queried. It
        // is appended last, on the next line.
        List<SqlServerField> fields = dataset.getRelatedFields(sourceEntity).stream()
                .filter(f -> f.getType() != FieldType.GEOMETRY)
                .collect(Collectors.toList());
        fields.add(bufferField);

        // The key column names serve twice: they seed the primary-key constraint name, and they
        // are passed to the result query that joins the buffer table back to the source.
        final List<String> keyFieldNames = sourceEntity.getKeyFields(dataset.getFields())
                .stream()
                .map(SqlServerField::getInternalName)
                .collect(Collectors.toList());

        // The same source query feeds both buffer paths and the final result query. Keeping it the
        // same keeps their rows aligned by key.
        final QuerySpecification inQuerySpec = dataset.getQuerySpec(sourceEntity, fields);

        // A new table with a random name starting with "buffer_". Each run writes to its own
        // table.
        CatalogTable bufferTable = SqlServer.generateRandomTable(sqlRunner, "buffer_");

        // The table is recorded on the receiver as soon as it is named, before either path writes
        // to it.
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, bufferTable.getName()));

        // The key names are joined with underscores before they go to generateRandomIdentifier.
        // For keys "id" and "zone" the input is "id_zone", and the result is prefixed with "PK_".
        final String primaryKeyConstraintName = "PK_" + SqlServer.generateRandomIdentifier(String.join("_", keyFieldNames));
        if (ProjectService.isSupportedSrid(bufferField)) {
            // The distance is always handed on in meters. For example, 2 in a kilometer unit
            // becomes 2000.0.
            final Double distance = LinearUnit.from(bufferParameters.getUnit()).convertDistanceToMeters(bufferParameters.getDistance());
            final List<SqlServerField> keyFields = sourceEntity.getKeyFields(dataset.getFields());
            final String bufferSql = BufferToolUtils.createBufferSql(inQuerySpec,
                    bufferField,
                    distance,
                    keyFields,
                    bufferTable,
                    primaryKeyConstraintName);
            // The buffer statement is run under the dataset's own query specification. It runs
            // once and fills bufferTable.
            final QuerySpecification querySpec = QuerySpecification.newInstance(bufferSql, dataset.getQuerySpec());
            sqlRunner.execute(querySpec, cancellationService);
            // The index is built on the buffered geometry column once the table holds its rows.
            // The projection path does not create one here.
            SqlServerIndexService.createSpatialIndex(bufferTable.getName(),
                    bufferField.getInternalName(),
                    null,
                    false,
                    sqlRunner,
                    cancellationService);
        } else {
            // SRID not supported directly: project and buffer through the project service
            executeBufferProject(dataset,
                    bufferField,
                    sourceEntity,
                    inQuerySpec,
                    bufferTable,
                    resultReceiver,
                    cancellationService);
        }

        // The list is rebuilt because the earlier list ends with the input geometry field. This
        // one holds no geometry, so only the new polygon field is added at the end.
        fields = dataset.getRelatedFields(sourceEntity).stream()
                .filter(f -> f.getType() != FieldType.GEOMETRY)
                .collect(Collectors.toList());

        // calculate new extent
        final String resultQuery = BufferToolUtils.createResultQuery(inQuerySpec,
                fields,
                bufferTable,
                keyFieldNames,
                bufferField.getInternalName());
        // This query becomes both the input to the extent calculation and the source of the
        // returned dataset.
        final QuerySpecification resultQuerySpec = QuerySpecification.newInstance(resultQuery, inQuerySpec);
        // The extent covers the buffered shapes, not the input shapes, but it keeps the input
        // field's spatial reference.
        final ExtentSqlServer extent = extentService.calculateExtent(resultQuerySpec,
                bufferField.getInternalName(),
                bufferField.getExtent().getSpatialReference(),
                SqlServerType.GEOMETRY,
                cancellationService);

        // The output field takes its name from the parameters but keeps the input field's internal
        // name, since that is the column name in the buffer table. It is always typed as polygon
        // geometry.
        final SqlServerField outputBufferField = new SqlServerField.Builder(bufferParameters.getOutField(), FieldType.GEOMETRY)
                .withInternalName(bufferField.getInternalName())
                .withExtent(extent)
                .withAlias("Location")
                .withGeometryType(GeometryType.POLYGON)
                .withSqlServerType(SqlServerType.GEOMETRY)
                .build();

        fields.add(outputBufferField);
        // The result entity keeps the source entity's key field names, so rows stay identified the
        // same way as in the input.
        final EntityType<SqlServerField> entityType = SharedEntityTypeUtil.generateEntityType(sourceEntity, sourceEntity.getKeyFieldNames(), fields);

        // The column order follows the generated entity type, so the source columns match the
        // fields it declares.
        final List<String> columns = entityType.getFields().stream()
                .map(SqlServerField::getInternalName)
                .collect(Collectors.toList());

        final SqlServerSourceSql source = new SqlServerSourceSql(resultQuerySpec, columns, dataset.getSource());

        // The state is mixed with STATIC, and the created time is the earlier of the input's time
        // and now. The name and source items carry over.
        final SqlServerDataset result = new SqlServerDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withSourceItems(dataset.getSourceItems())
                .withState(State.mix(dataset.getState(), State.STATIC))
                .withCreated(State.earliest(dataset.getCreated(), Instant.now().toEpochMilli()))
                .withSource(source)
                .build();

        // The receiver is updated only once, after the table, index and extent are all in place.
        resultReceiver.update(result);
    }

    /**
     * Builds a temporary dataset over the same source query that exposes just the geometry field
     * and the key fields. The project service then buffers it into bufferTable, using the same
     * distance in meters as the direct path.
     */
    private void executeBufferProject(SqlServerDataset dataset,
                                             SqlServerField bufferField,
                                             EntityType<SqlServerField> sourceEntity,
                                             QuerySpecification inQuerySpec,
                                             CatalogTable bufferTable,
                                             ResultReceiver resultReceiver,
                                             CancellationService cancellationService) {
        // The geometry field goes first and the key fields follow, so the buffer table can be
        // joined back by key.
        final List<SqlServerField> tempFields = Lists.newArrayList();
        tempFields.add(bufferField);
        tempFields.addAll(sourceEntity.getKeyFields(dataset.getFields()));

        // The temporary entity reuses the source key names, so the keys written to bufferTable
        // match those the result query joins on.
        final EntityType<SqlServerField> tempEntityType = new EntityType<>(sourceEntity.getKeyFieldNames(), tempFields);
        final List<String> columns = tempEntityType.getFields().stream()
                .map(SqlServerField::getInternalName)
                .collect(Collectors.toList());

        final SqlServerSourceSql source = new SqlServerSourceSql(inQuerySpec, columns, dataset.getSource());
        final SqlServerDataset tempDataset = new SqlServerDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(tempEntityType))
                .withSource(source)
                .withSourceItems(dataset.getSourceItems())
                .withState(State.mix(dataset.getState(), State.STATIC))
                .withCreated(State.earliest(dataset.getCreated(), Instant.now().toEpochMilli()))
                .build();

        projectService.projectAndBuffer(tempDataset,
                bufferField.getName(),
                false,
                bufferTable,
                resultReceiver,
                LinearUnit.from(bufferParameters.getUnit()).convertDistanceToMeters(bufferParameters.getDistance()),
                cancellationService);
    }
}
