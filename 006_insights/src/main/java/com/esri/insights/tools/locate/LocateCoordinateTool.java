/*
 * Adds a point geometry field to a hosted dataset from two coordinate fields by building a side
 * table of points and publishing a view that left-joins it back onto the source table. execute
 * first rejects an output name the dataset already has. createTables then checks whether any (x,
 * y) pair repeats and picks one of three SQL builders. Each builder clones the dataset into
 * resultDataset, registers the new geometry field and sets shapeTable, outField and viewSql.
 * execute then uses that state to create the view, index the shape table, update the workspace and
 * publish the feature layer, so createTables must run first.
 */
package com.esri.insights.tools.locate;

import com.esri.core.geometry.Envelope2D;
import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureClass;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.tools.adddata.FeaturesLoader;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Reference;
import com.esri.insights.workspace.ReferenceType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static com.esri.insights.utils.SQLUtils.escapeIdentifier;

/**
 * Coordinates outside the target spatial reference's area of use become NULL geometry rather than
 * failing the build: with an x range of -180 to 180, a row with x = 200 keeps its attributes but
 * gets no point.
 */
public class LocateCoordinateTool extends LocateTool<LocateCoordinateParameters> {
    // point geometry, or NULL when a coordinate is missing or outside the area of use
    private static final String POINT_EXPRESSION = "CASE WHEN (\n" +
            "        ${x} IS NULL OR ${y} IS NULL\n" +
            "        OR NOT (${x} BETWEEN ${xmin} AND ${xmax})\n" +
            "        OR NOT (${y} BETWEEN ${ymin} AND ${ymax})) \n" +
            "THEN NULL \n" +
            "ELSE SDE.ST_POINT(${x},${y},${sref}) END AS ${geometryField} \n";

    public LocateCoordinateTool(LocateCoordinateParameters params, ArcGISServerRelationalDataStoreContext context, HostedDataset dataset) {
        super(params, context, dataset);
    }


    /**
     * The steps run in a fixed order: the view needs the shape table and viewSql set by
     * createTables, and the index and extent update need outField.
     */
    protected Dataset execute(String outDataset) {
        // A name clash would make the view expose two columns with the same name, so it is
        // rejected before any table is created.
        if (dataset.hasField(params.outField)) {
            throw new RuntimeException("duplicate field names");
        }
        createTables(outDataset);
        // Creates the output as a view, so the source rows are not copied; only the shape table
        // holds new data.
        relationalDataStoreService.createView(resultDataset.getTable(), viewSql);
        // Indexes the geometry column of the shape table and updates the field's extent from the
        // points written there.
        FeaturesLoader.createIndexUpdateExtent(relationalDataStoreService, shapeTable, outField);
        workspace.updateDataset(resultDataset);
        resultDataset.createAndSetFeatureLayer(featureServiceService);
        return resultDataset;
    }


    @Override
    protected void createTables(String outDataset) {
        try {
            // The shape table name is fixed before a builder is chosen, because every builder
            // writes it into both its CREATE TABLE SQL and its view SQL.
            shapeTable = relationalDataStoreService.generateSchemaTableName();
            final Dataset.Field xField = dataset.getField(params.xField);
            final Dataset.Field yField = dataset.getField(params.yField);
            final List<Dataset.Field> commonFields = new ArrayList<>();
            commonFields.add(xField);
            commonFields.add(yField);
            // keyField is resolved before the builders run because addGeoLocationUnique joins on
            // it and getNewGeometryField looks up entities by its name.
            keyField = dataset.getKeyField(commonFields);
            try (final AGSConnection connection = relationalDataStoreService.getConnection();
                 final Statement stmt = connection.createStatement()) {
                // The query returns a row only for (x, y) combinations that occur more than once,
                // so a single rs.next() is enough. For example, rows (1,2), (1,2), (3,4) give one
                // row for (1,2), and notUnique is true.
                String isUniqueSql = new StringTemplate(IS_UNIQUE_SQL)
                        .put("fields", String.format("%s, %s", escapeIdentifier(xField.getInternalName()),
                                escapeIdentifier(yField.getInternalName())))
                        .put("table", escapeIdentifier(dataset.getTable()))
                        .build();
                boolean notUnique;
                try (final ResultSet rs = stmt.executeQuery(isUniqueSql)) {
                    notUnique = rs.next();
                }
                String sql;
                // getGeoField is non-null only for a simple dataset that already has a geometry
                // field; such a dataset always goes through the key-field path, which clones it as
                // a multi-entity dataset.
                if (getGeoField() != null) {
                    sql = addGeoLocationWithKeyField(outDataset);
                } else if (notUnique) {
                    // With repeated pairs, a simple dataset shares one point per distinct pair
                    // through an (x, y) join. Any other dataset type gets the key-field path.
                    sql = dataset instanceof HostedDataset.Simple ? addGeoLocation(outDataset) : addGeoLocationWithKeyField(outDataset);
                } else {
                    // With no repeated pair, every row gets its own point, matched to the source
                    // row by keyField.
                    sql = addGeoLocationUnique(outDataset);
                }
                // The generated SQL holds several semicolon-separated statements, table creation
                // and its indexes, sent in one execute call.
                stmt.execute(sql);
                relationalDataStoreService.vacuumAnalyze(shapeTable);
                // Indexes the source table's x and y columns, which the (x, y) view joins match
                // on. The index name is stored as a reference on the result dataset.
                String indexName = relationalDataStoreService.createIndex(xField.getTable(),
                        String.format("%s,%s", escapeIdentifier(xField.getInternalName()),
                                escapeIdentifier(yField.getInternalName())), false);
                relationalDataStoreService.vacuumAnalyze(xField.getTable());
                workspace.addReference(resultDataset.getId(), new Reference(indexName, ReferenceType.INDEX));
            }
        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, so no partial result is returned to the caller.
            throw new RuntimeException(e);
        }
    }


    @Override
    protected FeatureClass.SpatialReference getTargetSpatialReference() {
        return params.spatialReference;
    }


    /**
     * Stores one row per distinct (x, y) pair. The view's join on (x, y) then gives every source
     * row with that pair the same point. Rows with a NULL coordinate never match in the join, so
     * they get NULL geometry.
     */
    private String addGeoLocation(String outDataset) {
        // When normalize is set, a separate key per distinct pair is needed, which only the
        // key-field builder produces.
        if (params.normalize) {
            return addGeoLocationWithKeyField(outDataset);
        }
        resultDataset = AGSDatasetFactory.clone(dataset, outDataset, relationalDataStoreService.generateSchemaTableName(),
                dataset.computeState(Dataset.State.STATIC), dataset.getTimestamp(), workspace, relationalDataStoreService);
        // Must follow the clone because the geometry field is added to the cloned dataset, not to
        // the source.
        outField = getNewGeometryField(resultDataset, params.outField);

        final Dataset.Field xField = dataset.getField(params.xField);
        final Dataset.Field yField = dataset.getField(params.yField);

        // The envelope's four bounds fill the BETWEEN tests of POINT_EXPRESSION.
        Envelope2D areaOfUse = params.spatialReference.getAreaOfUse();

        String createTableSql = new StringTemplate("CREATE TABLE ${shapeTable} AS SELECT DISTINCT ON(${x},${y}) ${x},${y}," + POINT_EXPRESSION +
                "FROM ${table};\n" +
                "CREATE INDEX ON ${shapeTable} (${x},${y});\n")
                .put("shapeTable", escapeIdentifier(shapeTable))
                .put("table", escapeIdentifier(dataset.getTable()))
                .put("geometryField", escapeIdentifier(outField.getInternalName()))
                .put("x", escapeIdentifier(xField.getInternalName()))
                .put("y", escapeIdentifier(yField.getInternalName()))
                .put("sref", String.valueOf(params.spatialReference.getSdeSRID()))
                .put("xmin", String.valueOf(areaOfUse.xmin))
                .put("xmax", String.valueOf(areaOfUse.xmax))
                .put("ymin", String.valueOf(areaOfUse.ymin))
                .put("ymax", String.valueOf(areaOfUse.ymax))
                .build();
        // The join is a LEFT JOIN, so source rows with no matching point stay in the view with
        // NULL geometry.
        viewSql = new StringTemplate("SELECT t.*,s.${geometryField} FROM ${table} t LEFT JOIN ${shapeTable} s USING (${x},${y})")
                .put("shapeTable", escapeIdentifier(shapeTable))
                .put("table", escapeIdentifier(dataset.getTable()))
                .put("geometryField", escapeIdentifier(outField.getInternalName()))
                .put("x", escapeIdentifier(xField.getInternalName()))
                .put("y", escapeIdentifier(yField.getInternalName()))
                .build();
        // Both the source table and the shape table are recorded as dependencies of the result
        // dataset.
        workspace.addTableReference(resultDataset, dataset);
        workspace.addTableReference(resultDataset, shapeTable);
        return createTableSql;
    }


    /**
     * newKeyField is set before getNewGeometryField, so that method creates a new entity keyed by
     * a new OID field instead of reusing one. The name is sanitized against the cloned fields; for
     * an output field "loc" it starts from "loc_id".
     */
    private String addGeoLocationWithKeyField(String outDataset) {
        resultDataset = AGSDatasetFactory.cloneAsMulti(dataset, outDataset, relationalDataStoreService.generateSchemaTableName(),
                dataset.computeState(Dataset.State.STATIC), dataset.getTimestamp(), workspace, relationalDataStoreService);
        newKeyField = PostgresSanitizer.getSanitizedFieldName(params.outField + "_id", resultDataset.getFields());
        outField = getNewGeometryField(resultDataset, params.outField);

        final Dataset.Field xField = dataset.getField(params.xField);
        final Dataset.Field yField = dataset.getField(params.yField);

        Envelope2D areaOfUse = params.spatialReference.getAreaOfUse();

        // ROW_NUMBER over a random order numbers the n distinct pairs 1 to n, giving each pair a
        // unique id in the new key column.
        String createTableSql = new StringTemplate("CREATE TABLE ${shapeTable} AS SELECT ROW_NUMBER() OVER (ORDER BY RANDOM()) AS ${newKeyField},t.* \n" +
                "FROM (SELECT DISTINCT ON(${x},${y}) ${x},${y}," + POINT_EXPRESSION +
                "FROM ${table}) t;\n" +
                "CREATE INDEX ON ${shapeTable} (${newKeyField});\n" +
                "CREATE INDEX ON ${shapeTable} (${x},${y});\n")
                .put("shapeTable", escapeIdentifier(shapeTable))
                .put("newKeyField", escapeIdentifier(newKeyField))
                .put("keyField", escapeIdentifier(keyField.getInternalName()))
                .put("x", escapeIdentifier(xField.getInternalName()))
                .put("y", escapeIdentifier(yField.getInternalName()))
                .put("table", escapeIdentifier(dataset.getTable()))
                .put("geometryField", escapeIdentifier(outField.getInternalName()))
                .put("sref", String.valueOf(params.spatialReference.getSdeSRID()))
                .put("xmin", String.valueOf(areaOfUse.xmin))
                .put("xmax", String.valueOf(areaOfUse.xmax))
                .put("ymin", String.valueOf(areaOfUse.ymin))
                .put("ymax", String.valueOf(areaOfUse.ymax))
                .build();
        // With normalize, the unqualified key column comes from the shape table, so rows sharing a
        // pair share an id. Otherwise ROW_NUMBER() OVER () numbers each view row separately.
        viewSql = new StringBuilder("SELECT ")
                .append((params.normalize) ?
                        String.format(" %s, ", escapeIdentifier(newKeyField)) :
                        String.format(" ROW_NUMBER() OVER () as %s, ", escapeIdentifier(newKeyField)))
                .append(String.format("t.*, s.%s ", escapeIdentifier(outField.getInternalName())))
                .append(" FROM ")
                .append(escapeIdentifier(dataset.getTable()))
                .append(" t ")
                .append(" LEFT JOIN ")
                .append(escapeIdentifier(shapeTable))
                .append(" s USING (")
                .append(escapeIdentifier(xField.getInternalName()))
                .append(",")
                .append(escapeIdentifier(yField.getInternalName()))
                .append(")")
                .toString();
        workspace.addTableReference(resultDataset, dataset);
        workspace.addTableReference(resultDataset, shapeTable);
        return createTableSql;
    }


    /**
     * Used only when no (x, y) pair repeats. It builds one shape row per source row, carrying
     * keyField, in random order, and indexes keyField for the view's join.
     */
    private String addGeoLocationUnique(String outDataset) {
        resultDataset = AGSDatasetFactory.clone(dataset, outDataset, relationalDataStoreService.generateSchemaTableName(),
                dataset.computeState(Dataset.State.STATIC), dataset.getTimestamp(), workspace, relationalDataStoreService);
        outField = getNewGeometryField(resultDataset, params.outField);

        final Dataset.Field xField = dataset.getField(params.xField);
        final Dataset.Field yField = dataset.getField(params.yField);

        Envelope2D areaOfUse = params.spatialReference.getAreaOfUse();

        String createTableSql = new StringTemplate("CREATE TABLE ${shapeTable} AS SELECT ${keyField}," + POINT_EXPRESSION +
                "FROM ${table} ORDER BY RANDOM();" +
                "CREATE INDEX ON ${shapeTable} (${keyField});")
                .put("shapeTable", escapeIdentifier(shapeTable))
                .put("table", escapeIdentifier(dataset.getTable()))
                .put("keyField", escapeIdentifier(keyField.getInternalName()))
                .put("geometryField", escapeIdentifier(outField.getInternalName()))
                .put("x", escapeIdentifier(xField.getInternalName()))
                .put("y", escapeIdentifier(yField.getInternalName()))
                .put("sref", String.valueOf(params.spatialReference.getSdeSRID()))
                .put("sref", String.valueOf(params.spatialReference.getSdeSRID()))
                .put("xmin", String.valueOf(areaOfUse.xmin))
                .put("xmax", String.valueOf(areaOfUse.xmax))
                .put("ymin", String.valueOf(areaOfUse.ymin))
                .put("ymax", String.valueOf(areaOfUse.ymax))
                .build();
        // Joins on keyField rather than on the coordinates, so each source row finds exactly its
        // own point.
        viewSql = new StringBuilder(String.format("SELECT t.*, s.%s FROM ",
                escapeIdentifier(outField.getInternalName())))
                .append(escapeIdentifier(dataset.getTable()))
                .append(" t LEFT JOIN ")
                .append(escapeIdentifier(shapeTable))
                .append(" s USING (")
                .append(escapeIdentifier(keyField.getInternalName()))
                .append(")")
                .toString();
        workspace.addTableReference(resultDataset, dataset);
        workspace.addTableReference(resultDataset, shapeTable);
        return createTableSql;
    }
}
