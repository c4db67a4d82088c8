/*
 * Buffers a hosted dataset's geometry inside the relational data store using SQL. execute copies
 * the non-geometry fields to a new result dataset and adds a polygon output field.
 * createBufferTable then writes one buffer per key value into a separate table, and generateSql
 * builds a view that joins that table back to the source rows on the key field. The result dataset
 * is that view, and bufferTable and bufferField are filled during execute before the later steps
 * read them.
 */
package com.esri.insights.tools.buffer;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.LinearUnit;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.tools.adddata.FeaturesLoader;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.workspace.AGSConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.stream.Collectors;

import static com.esri.insights.utils.SQLUtils.escapeIdentifier;

public class BufferToolSQL extends RelationalDataStoreDependentTool<BufferParameters> {

    private final HostedDataset dataset;
    /**
     * Set at the start of execute and read by generateSql to build the field list.
     */
    private HostedDataset.Simple resultDataset;
    /**
     * Assigned by createBufferTable; generateSql and the index step read it afterwards.
     */
    private String bufferTable;
    private Dataset.GeometryField bufferField;
    /**
     * Geographic WKID used for buffering when a projected reference's geographic system reports a
     * latest id of 0.
     */
    private static final int DEFAULT_WKID = 4326;

    public BufferToolSQL(BufferParameters parameters, ArcGISServerRelationalDataStoreContext relationalDataStoreContext, HostedDataset dataset) {
        super(parameters, relationalDataStoreContext);
        this.dataset = dataset;
    }

    @Override
    protected Dataset execute(String outDataset) {
        // The generated table name is later used as the name of the view created from generateSql.
        this.resultDataset = AGSDatasetFactory.createHostedDataset(
                outDataset, dataset.getName(),
                relationalDataStoreService.generateSchemaTableName(),
                null, dataset.computeState(Dataset.State.STATIC),
                dataset.getTimestamp(), workspace,
                relationalDataStoreService);

        Dataset.GeometryField geoField = (Dataset.GeometryField) dataset.getField(params.geometryField);
        Dataset.Field keyField;
        // For a multi-entity dataset, only the fields of the entity that owns the chosen geometry
        // are copied, and the key is that entity's key for the geometry. A simple dataset uses its
        // one key field and copies every non-geometry field.
        if (dataset instanceof HostedDataset.Multi) {
            HostedDataset.Multi dsMulti = (HostedDataset.Multi) dataset;
            Dataset.Field.Multi geometryField = (Dataset.Field.Multi) dsMulti.getField(params.geometryField);
            keyField = dsMulti.getKeyFieldForGeometry(geometryField);
            Entity entity = dsMulti.getEntityForGeometry(geometryField);
            dsMulti.getFields().stream()
                    .filter(f -> f.isAssociatedWithEntity(entity.getId()) && f.getType() != esriFieldType.esriFieldTypeGeometry)
                    .forEach(f -> resultDataset.addField(f.getName(), f.getAlias(), f.getType(), f.getRole(), f.getInternalName(), f.getChildFields(), f.getTable()));
        } else {
            HostedDataset.Simple dsSimple = (HostedDataset.Simple) dataset;
            keyField = dsSimple.getKeyField();
            dsSimple.getFields().stream()
                    .filter(f -> f.getType() != esriFieldType.esriFieldTypeGeometry)
                    .forEach(f -> resultDataset.addField(f.getName(), f.getAlias(), f.getType(), f.getRole(), f.getInternalName(), f.getChildFields(), f.getTable()));
        }
        FeatureClass.SpatialReference outSref = geoField.getSpatialReference();
        FeatureClass.SpatialReference transformSref = null;
        com.esri.core.geometry.SpatialReference coreSref = outSref.toCoreSpatialReference();
        // Projected data is buffered in its geographic coordinate system and transformed back, so
        // transformSref is set only for a projected reference.
        boolean isProjected = coreSref.getCoordinateSystemType().equals(com.esri.core.geometry.SpatialReference.Type.Projected);
        if (isProjected) {
            int latestId = coreSref.getGCS().getLatestID();
            transformSref = new FeatureClass.SpatialReference.Builder().wkid(latestId != 0 ? latestId : DEFAULT_WKID).build();
        }

        // The polygon field must exist before createBufferTable, which names the buffer column
        // after its internal name. Its extent carries only the spatial reference.
        this.bufferField = resultDataset.addField(
                params.outField, params.outField, esriGeometryType.esriGeometryPolygon, new FeatureLayer.Extent(null, null, null, null,
                        outSref), true);

        createBufferTable(geoField, keyField, isProjected, transformSref, outSref);
        // The buffer table has to exist before the view that joins it, and the index and extent
        // step runs on that table after the view is defined.
        relationalDataStoreService.createView(resultDataset.getTable(), generateSql(keyField));
        FeaturesLoader.createIndexUpdateExtent(relationalDataStoreService, bufferTable, bufferField);
        resultDataset.createAndSetFeatureLayer(featureServiceService);
        return resultDataset;
    }

    private void createBufferTable(Dataset.GeometryField geometryField, Dataset.Field keyField, boolean isProjected,
                                   FeatureClass.SpatialReference transformGCS, FeatureClass.SpatialReference outSref) {
        this.bufferTable = relationalDataStoreService.generateSchemaTableName();

        // An index on the key column supports the join on that column that the view performs.
        String createIndex = "CREATE INDEX ON ${newTable} (${keyField});";
        StringTemplate sqlTemplate;
        if (isProjected) {
            sqlTemplate = new StringTemplate(
                    "CREATE TABLE ${newTable} AS SELECT ${keyField}, st_transform(st_buffer(st_transform(${geometry}, ${transformSrid}, -1), ?, ?), ${outSrid}, -1) AS ${buffer} FROM ${dataset} d; " + createIndex);
            // transformSrid is the WKID of the geographic reference, and outSrid is the output
            // reference's SDE SRID, so buffers return to the source's coordinate system.
            sqlTemplate.put("transformSrid", transformGCS.getLatestWkid().intValue())
                    .put("outSrid", outSref.getSdeSRID().intValue());
        } else {
            sqlTemplate = new StringTemplate(
                    "CREATE TABLE ${newTable} AS SELECT ${keyField}, st_buffer(${geometry}, ?, ?) AS ${buffer} FROM ${dataset} d; " + createIndex);
        }
        // Only identifiers are templated. The distance and the unit are bound as parameters 1 and
        // 2, so both statement forms keep the two ? markers in that order.
        String createTableSql = sqlTemplate.put("newTable", escapeIdentifier(bufferTable))
                .put("keyField", escapeIdentifier(keyField.getInternalName()))
                .put("geometry", escapeIdentifier(geometryField.getInternalName()))
                .put("dataset", escapeIdentifier(dataset.getTable()))
                .put("buffer", escapeIdentifier(bufferField.getInternalName()))
                .build();

        try (AGSConnection connection = relationalDataStoreService.getConnection();
             PreparedStatement ps = connection.prepareStatement(createTableSql)) {
            ps.setDouble(1, params.distance);
            // The requested units are converted to their LinearUnit label before binding.
            ps.setString(2, LinearUnit.from(params.units).label);
            ps.execute();
            // The buffer table is registered with the result dataset only after the statement has
            // run without error.
            workspace.addTableReference(resultDataset, bufferTable);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the view's SELECT: the key from source alias d, then the other copied fields, then
     * the buffer column from b. For copied fields a and b, the fields text becomes ",a,b" after
     * escaping. An empty list adds nothing, which leaves the key directly before the buffer
     * column.
     */
    private String generateSql(Dataset.Field keyField) {
        String fields = resultDataset.getFields().stream()
                .filter(f -> !f.getInternalName().equals(keyField.getInternalName()) && f.getType() != esriFieldType.esriFieldTypeGeometry)
                .map(Dataset.Field::getInternalName)
                .map(SQLUtils::escapeIdentifier)
                .collect(Collectors.joining(","));

        String createViewSql = new StringTemplate(
                "SELECT d.${keyField}${fields}, b.${buffer} " +
                        "FROM ${dataset} d " +
                        "JOIN ${newTable} b " +
                        "ON d.${keyField} = b.${keyField}")
                .put("newTable", escapeIdentifier(bufferTable))
                .put("keyField", escapeIdentifier(keyField.getInternalName()))
                .put("buffer", escapeIdentifier(bufferField.getInternalName()))
                .put("dataset", escapeIdentifier(dataset.getTable()))
                .put("fields", fields.isEmpty() ? "" : "," + fields)
                .build();

        // The source table is registered as well, because the view reads from it.
        workspace.addTableReference(resultDataset, dataset);
        return createViewSql;
    }

}
