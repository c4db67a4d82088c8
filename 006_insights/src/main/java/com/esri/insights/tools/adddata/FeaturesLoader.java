/*
 * Copies features into a new or existing database table and then publishes that table as a feature
 * layer. The constructor works out the columns from the dataset's fields, which are the attribute
 * fields that map to a database type plus an optional geometry column. It builds two insert
 * statements and creates the table unless rows are being added to an existing one. writeFeatures
 * binds each feature's attributes and geometry into JDBC batches. finish then optionally extracts
 * date components, builds a spatial index, recomputes the extent and creates the layer. The column
 * order built at construction must match the parameter order that addToBatch binds.
 */
package com.esri.insights.tools.adddata;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.utils.DateComponentExtractor;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static com.esri.insights.utils.SQLUtils.escapeIdentifier;

public class FeaturesLoader implements IFeaturesLoader {
    /**
     * Plain insert, used when the constructor created the table itself.
     */
    private static final String INSERT_FEATURE_SQL = "INSERT INTO ${name} (${fields}) VALUES (${values})";
    /**
     * Insert-if-absent: the SELECT yields its one row of values only when no row has the given
     * key, so a duplicate key is skipped instead of failing. The key is bound as the last
     * parameter, after all the values.
     */
    private static final String INSERT_FEATURE_SQL_WITH_CONSTRAINT = "INSERT INTO ${name} (${fields}) " +
            "SELECT ${values} WHERE NOT EXISTS (SELECT * FROM ${name} WHERE ${oid}=?)";
    private static final String FIELD = "${name} ${type}${constraints}";
    private static final String CREATE_SPATIAL_INDEX = "CREATE INDEX ON ${name} USING gist(${shape})";
    /**
     * Read once when the class loads; the queue-based writeFeatures sends a batch each time this
     * many features have been added.
     */
    private static final int INSERT_BATCH_SIZE = (int) ConfigManager.getSetting(Settings.INSERT_BATCH_SIZE);

    private final HostedDataset.Simple dataset;
    private final Dataset.GeometryField geometryField;
    private final Workspace workspace;
    /**
     * Supplies keys for features with no OID value, counting from 0 per loader instance.
     */
    private final AtomicInteger oid;
    private final RelationalDataStoreService relationalDataStoreService;
    private final FeatureServiceService featureServiceService;
    /**
     * Both insert strings are built once in the constructor, and the writeFeatures methods choose
     * between them.
     */
    private String insertFeatureSql;
    private String insertFeatureSqlWithConstraint;
    /**
     * True means the target table already exists and rows go through the duplicate-key guard;
     * false means the constructor creates the table.
     */
    private boolean supplementFeatures;
    private JsonNode drawingInfo;
    private String displayField;
    private Integer maxRecordCount;

    public FeaturesLoader(Workspace workspace,
                          RelationalDataStoreService relationalDataStoreService,
                          FeatureServiceServiceAGS featureServiceService,
                          HostedDataset.Simple toDataset,
                          boolean supplementFeatures) {
        // Delegates with no record limit, drawing info or display field.
        this(workspace, relationalDataStoreService, featureServiceService, toDataset, supplementFeatures,
                null, null, null);
    }

    public FeaturesLoader(Workspace workspace,
                          RelationalDataStoreService relationalDataStoreService,
                          FeatureServiceServiceAGS featureServiceService,
                          HostedDataset.Simple toDataset,
                          boolean supplementFeatures,
                          Integer maxRecordCount,
                          JsonNode drawingInfo,
                          String displayField) {
        this.workspace = workspace;
        this.relationalDataStoreService = relationalDataStoreService;
        this.dataset = toDataset;
        // Only the first geometry field is loaded; null means no geometry column, no spatial index
        // and no extent update.
        this.geometryField = Utils.getGeometryField(dataset.getFields()).orElse(null);
        this.oid = new AtomicInteger();
        this.featureServiceService = featureServiceService;
        this.supplementFeatures = supplementFeatures;
        this.drawingInfo = drawingInfo;
        this.displayField = displayField;
        this.maxRecordCount = maxRecordCount;
        // Must stay last, since it reads dataset, geometryField and supplementFeatures, which are
        // assigned above.
        initAndCreateTable();
    }

    /**
     * Builds a GiST index on the geometry column, runs vacuum analyze on the table, then
     * recomputes the extent; with a null geometry field it does nothing.
     */
    public static void createIndexUpdateExtent(RelationalDataStoreService relationalDataStoreService, String table, Dataset.GeometryField geometryField) {
        if (geometryField != null) {
            final String createSpatialIndexSql = new StringTemplate(FeaturesLoader.CREATE_SPATIAL_INDEX)
                    .put("shape", escapeIdentifier(geometryField.getInternalName()))
                    .put("name", escapeIdentifier(table))
                    .build();
            try (AGSConnection connection = relationalDataStoreService.getConnection();
                 Statement stmt = connection.createStatement()) {
                stmt.execute(createSpatialIndexSql);
                relationalDataStoreService.vacuumAnalyze(table);
            } catch (SQLException e) {
                throw Throwables.propagate(e);
            }
            // Runs after the index connection is closed; the null key field makes every non-null
            // geometry row count toward the extent.
            updateExtent(relationalDataStoreService, table, geometryField, null);
        }
    }

    /**
     * Recomputes the extent of every geometry field. For a Multi dataset the key field paired with
     * each geometry is passed along, so the bounds are taken over one geometry per key value.
     */
    public static void updateExtent(HostedDataset dataset, RelationalDataStoreService relationalDataStoreService) {
        Collection<? extends Dataset.Field> flds = dataset.getFields();
        List<Dataset.GeometryField> geometryFields = Utils.getGeometryFields(flds);
        geometryFields.forEach((gf) -> {
            if(dataset instanceof HostedDataset.Multi) {
                Dataset.Field keyField = ((HostedDataset.Multi) dataset).getKeyFieldForGeometry((Dataset.Field.Multi) gf);
                updateExtent(relationalDataStoreService, dataset.getTable(), gf, keyField);
            } else {
                updateExtent(relationalDataStoreService, dataset.getTable(), gf, null);
            }
        });
    }

    private static void updateExtent(RelationalDataStoreService relationalDataStoreService, String table, Dataset.GeometryField geometryField, Dataset.Field keyFieldOpt) {
        if (geometryField != null) {
            // The stored extent's spatial reference is reused for the new extent, so a field
            // without one cannot be updated.
            FeatureClass.SpatialReference sRef = geometryField.getExtent().getSpatialReference();
            if (sRef == null) {
                throw new RuntimeException("spatial reference is not set");
            }
            String sql;
            if (keyFieldOpt != null) {
                // DISTINCT ON keeps a single row per key value in the inner query, and the outer
                // query takes the min and max bounds over those rows.
                sql = MessageFormat.format("SELECT MIN(SDE.ST_MINX({0})) xmin, MIN(SDE.ST_MINY({0})) ymin, MAX(SDE.ST_MAXX({0})) xmax, MAX(SDE.ST_MAXY({0})) ymax " +
                        "FROM (SELECT DISTINCT ON({1}) {0} FROM {2} WHERE {0} IS NOT NULL) t",
                        escapeIdentifier(geometryField.getInternalName()), escapeIdentifier(keyFieldOpt.getInternalName()), escapeIdentifier(table));
            } else {
                sql = MessageFormat.format("SELECT MIN(SDE.ST_MINX({0})) xmin, MIN(SDE.ST_MINY({0})) ymin, MAX(SDE.ST_MAXX({0})) xmax, MAX(SDE.ST_MAXY({0})) ymax " +
                        "FROM {1} WHERE {0} IS NOT NULL",
                        escapeIdentifier(geometryField.getInternalName()), escapeIdentifier(table));
            }
            try (AGSConnection conn = relationalDataStoreService.getConnection();
                 Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)
            ) {
                // An aggregate query without GROUP BY returns a single row, so this branch runs
                // once and overwrites the field's extent.
                if (rs.next()) {
                    double xmin = rs.getDouble("xmin");
                    double ymin = rs.getDouble("ymin");
                    double xmax = rs.getDouble("xmax");
                    double ymax = rs.getDouble("ymax");
                    geometryField.setExtent(new FeatureLayer.Extent(xmin, ymin, xmax, ymax, sRef));
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Called again by each write, but the order must match the one the constructor used, because
     * list position i is bound to parameter i+1.
     */
    private List<Dataset.Field> getAlphanumericFields() {
        return dataset.getFields().stream().filter(f -> f.getType().toDBFieldType() != null).collect(Collectors.toList());
    }

    private void initAndCreateTable() {
        // create table
        List<String> fieldsForCreateTable = new ArrayList<>(),
                valuePlaceHolders = new ArrayList<>(),
                fieldsForInsert = new ArrayList<>();
        // Each field adds a column definition, an insert column name and a "?" placeholder at the
        // same position, keeping the three lists aligned.
        for (Dataset.Field field : getAlphanumericFields()) {
            String dbType = field.getType().toDBFieldType();
            fieldsForCreateTable.add(new StringTemplate(FIELD)
                    .put("name", escapeIdentifier(field.getInternalName()))
                    .put("type", dbType)
                    .put("constraints", (field.getType() == esriFieldType.esriFieldTypeOID) ? " PRIMARY KEY" : "")
                    .build()
            );
            fieldsForInsert.add(escapeIdentifier(field.getInternalName()));
            valuePlaceHolders.add("?");
        }
        if (geometryField != null) {
            fieldsForCreateTable.add(escapeIdentifier(geometryField.getInternalName()) + " sde.st_geometry");
            fieldsForInsert.add(escapeIdentifier(geometryField.getInternalName()));
            // Geometry is bound as WKB bytes and converted in SQL with the field's SDE SRID, so it
            // is always the parameter after the attribute fields; with three attribute fields it
            // is parameter 4.
            valuePlaceHolders.add(String.format("sde.st_geomfromwkb(?,%d)", geometryField.getExtent().getSpatialReference().getSdeSRID()));
        }

        // With fields a, b and a geometry, values becomes "?,?,sde.st_geomfromwkb(?,srid)" and the
        // key check adds a fourth parameter.
        insertFeatureSqlWithConstraint = new StringTemplate(INSERT_FEATURE_SQL_WITH_CONSTRAINT)
                .put("name", escapeIdentifier(dataset.getTable()))
                .put("oid", escapeIdentifier(dataset.getKeyField().getInternalName()))
                .put("fields", fieldsForInsert.stream().collect(Collectors.joining(",")))
                .put("values", valuePlaceHolders.stream().collect(Collectors.joining(",")))
                .build();
        insertFeatureSql = new StringTemplate(INSERT_FEATURE_SQL)
                .put("name", escapeIdentifier(dataset.getTable()))
                .put("fields", fieldsForInsert.stream().collect(Collectors.joining(",")))
                .put("values", valuePlaceHolders.stream().collect(Collectors.joining(",")))
                .build();
        if (!supplementFeatures) {
            String createTableSql = new StringTemplate("CREATE TABLE ${name} (${fields})")
                    .put("name", escapeIdentifier(dataset.getTable()))
                    .put("fields", fieldsForCreateTable.stream().collect(Collectors.joining(",")))
                    .build();

            // The table reference is added to the workspace before the table is created.
            workspace.addTableReference(dataset);
            try (AGSConnection connection = relationalDataStoreService.getConnection();
                 Statement stmt = connection.createStatement()) {
                stmt.execute(createTableSql);
            } catch (SQLException e) {
                throw Throwables.propagate(e);
            }
        }
    }

    public void writeFeatures(List<FeatureLayer.Feature> features) {
        // This choice must agree with addToBatch, which binds the extra key parameter only when
        // supplementing.
        String psSql = (this.supplementFeatures) ? insertFeatureSqlWithConstraint : insertFeatureSql;
        try (AGSConnection conn = relationalDataStoreService.getConnection();
             PreparedStatement ps = conn.prepareStatement(psSql)) {
            List<Dataset.Field> fields = getAlphanumericFields();
            int nrOfFields = fields.size();
            // The whole list becomes one batch that is executed once; a failure on any feature
            // throws before anything is executed.
            for (FeatureLayer.Feature feature : features) {
                try {
                    addToBatch(feature, ps, fields, nrOfFields);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeFeatures(TransferingQueue<FeatureLayer.Feature> featureIterator) {
        String psSql = (this.supplementFeatures) ? insertFeatureSqlWithConstraint : insertFeatureSql;
        try (AGSConnection conn = relationalDataStoreService.getConnection();
             PreparedStatement ps = conn.prepareStatement(psSql)) {
            List<Dataset.Field> fields = getAlphanumericFields();
            int nrOfFields = fields.size();
            FeatureLayer.Feature feature;
            int featureCount = 0;
            // A null from take ends the loop.
            while ((feature = featureIterator.take()) != null) {
                try {
                    addToBatch(feature, ps, fields, nrOfFields);
                    featureCount += 1;
                    // With a batch size of 500 and 1201 features, batches are sent at 500 and
                    // 1000, and the remaining 201 are sent after the loop.
                    if (featureCount == INSERT_BATCH_SIZE) {
                        ps.executeBatch();
                        featureCount = 0;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            if(featureCount > 0) {
                ps.executeBatch();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void addToBatch(FeatureLayer.Feature feature, PreparedStatement ps, List<Dataset.Field> fields, int nrOfFields) throws Exception {
        for (int i = 0; i < nrOfFields; i++) {
            Dataset.Field field = fields.get(i);
            // Attributes are looked up by the field's name, while columns use its internal name; a
            // missing attribute binds SQL null.
            Object value = feature.attributes.getOrDefault(field.getName(), null);
            int columnIndex = i + 1;
            // A missing OID gets the next counter value, 0, 1, 2 and so on.
            if (value == null && field.getType() == esriFieldType.esriFieldTypeOID) {
                ps.setObject(columnIndex, this.oid.getAndIncrement());
            } else if (field.getType() == esriFieldType.esriFieldTypeDate && value instanceof Long) {
                final Long utcMilliseconds = Long.valueOf(value.toString());
                final int offset = Calendar.getInstance().getTimeZone().getOffset(utcMilliseconds);
                ps.setTimestamp(columnIndex, new Timestamp(utcMilliseconds - offset));
            } else {
                ps.setObject(columnIndex, value);
            }
        }
        if (geometryField != null) {
            Utils.WKBGeometry geometryAsBinary = feature.getGeometryAsBinary();
            // A feature without geometry binds null for the WKB parameter.
            ps.setBytes(nrOfFields + 1, (geometryAsBinary != null) ? geometryAsBinary.getBytes() : null);
        }
        if (this.supplementFeatures) {
            // The key parameter comes after the geometry when there is one; with three attribute
            // fields and a geometry it is parameter 5.
            final int paramIndex = (geometryField == null ? nrOfFields + 1 : nrOfFields + 2);
            final Object oid = feature.attributes.get(this.dataset.getKeyField().getName());
            // When supplementing, every feature must carry its key attribute as an
            // integer-parsable value; if it is absent, toString throws a NullPointerException.
            ps.setInt(paramIndex, Integer.valueOf(oid.toString()));
        }
        ps.addBatch();
        // Clears the values so none carry over to the next feature's parameters.
        ps.clearParameters();
    }

    /**
     * Call once after all writes. Date extraction is waited on with join, and the feature layer is
     * created last, after the spatial index and extent have been updated on the geometry field.
     */
    public void finish(boolean extractDateComponents) {
        final String datasetTable = this.dataset.getTable();
        if (extractDateComponents) {
            DateComponentExtractor dateComponentExtractor = new DateComponentExtractor(workspace, relationalDataStoreService);
            dateComponentExtractor.extract(dataset).join();
        }
        if (geometryField != null) {
            FeaturesLoader.createIndexUpdateExtent(relationalDataStoreService, datasetTable, geometryField);
        }
        dataset.createAndSetFeatureLayer(featureServiceService, maxRecordCount, this.drawingInfo, this.displayField);
    }
}
