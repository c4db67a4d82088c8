/*
 * Loads rows into a new SQL Server table. It creates the table from the field list, builds one
 * parameterised INSERT, streams rows from the source in key order, and passes them in batches
 * through a caller's consumer and then into addBatch. Finally it may add spatial indexes. Geometry
 * is stored as geography when saveAsRoundEarth is set and as geometry otherwise. While values are
 * converted, the envelope of each non-null geometry is merged into a per-field extent; these
 * extents decide whether a spatial index is made and can be read through getExtent.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.AbstractDataLoader;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.utils.DbType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class DataLoaderSqlServer extends AbstractDataLoader<SqlServerField> {
    /**
     * The ORDER BY gives the rows a stable read order. See getOrderBySql for the case with no
     * keys.
     */
    private static final String QUERY = "SELECT ${fields} FROM (${query}) t ORDER BY ${orderBy}";

    private final boolean saveAsRoundEarth;
    /**
     * A running extent per geometry field, keyed by the field's name rather than its internal
     * name. Each starts as an empty Envelope and grows in convertValue.
     */
    private final Map<String, Envelope> extents;

    /**
     * Built from the dataset's query. It stays null when the first constructor is used.
     */
    private final QuerySpecification fetchQuery;

    private final boolean createSpatialIndex;

    public DataLoaderSqlServer(CatalogTable targetTable, SQLServerSQLRunner sqlRunner,
        List<SqlServerField> fields, List<SqlServerField> keyFields, boolean saveAsRoundEarth,
        CancellationService cancellationService) {
        super(targetTable, sqlRunner, fields, keyFields, cancellationService);
        this.saveAsRoundEarth = saveAsRoundEarth;
        // Collectors.toMap throws IllegalStateException if two geometry fields share a name.
        this.extents = fields.stream().filter(f -> f.getType() == FieldType.GEOMETRY).collect(
            Collectors.toMap(AbstractField::getName, f -> new Envelope()));

        // No dataset is given here, so there is no fetch query. loadData, the only reader of
        // fetchQuery, has nothing to query on such an instance.
        fetchQuery = null;
        createSpatialIndex = true;
    }

    public DataLoaderSqlServer(SqlServerDataset dataset,
        CatalogTable targetTable, SQLServerSQLRunner sqlRunner,
        List<SqlServerField> fields, List<SqlServerField> keyFields, boolean saveAsRoundEarth, boolean createSpatialIndex,
        CancellationService cancellationService) {
        super(targetTable, sqlRunner, fields, keyFields, cancellationService);

        this.saveAsRoundEarth = saveAsRoundEarth;
        this.extents = fields.stream().filter(f -> f.getType() == FieldType.GEOMETRY).collect(
            Collectors.toMap(AbstractField::getName, f -> new Envelope()));
        // getFetchQuery reads the inherited fields list, which the super call has already set, so
        // this call must come after it.
        this.fetchQuery = getFetchQuery(dataset, keyFields);
        this.createSpatialIndex = createSpatialIndex;
    }

    public DataLoaderSqlServer(SqlServerDataset dataset,
        CatalogTable targetTable, SQLServerSQLRunner sqlRunner,
        List<SqlServerField> fields, List<SqlServerField> keyFields, boolean saveAsRoundEarth,
        CancellationService cancellationService) {
        // Defaults createSpatialIndex to true.
        this(dataset, targetTable, sqlRunner, fields, keyFields,saveAsRoundEarth, true, cancellationService);
    }

    @Override
    protected void createTable() {
        String sql;
        // A primary key clause is added only when key fields exist, and finishLoading depends on
        // that key for spatial indexes.
        if (keyFields.isEmpty()) {
            sql = "CREATE TABLE ${name} (${fields})";
        } else {
            sql = "CREATE TABLE ${name} (${fields}, PRIMARY KEY (${pk}))";
        }
        // Each column is its quoted internal name followed by the type that DbType maps from the
        // field type, the round-earth flag and the length.
        String createTableSql = new StringTemplate(sql)
            .put("name", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
            .put("fields", fields.stream()
                .map(f -> String.format("%s %s", IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()),
                    DbType.fromFieldType(f.getType(), saveAsRoundEarth, f.getLength())))
                .collect(Collectors.joining(",")))
            .put("pk", keyFields.stream()
                .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()))
                .collect(Collectors.joining(",")))
            .build();

        sqlRunner.execute(createTableSql, cancellationService);
    }

    /**
     * Drops the target table using the same quoted name that createTable uses.
     */
    protected void dropTable() {
        String createTableSql = new StringTemplate("DROP TABLE ${name}")
            .put("name", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
            .build();

        sqlRunner.execute(createTableSql, cancellationService);
    }

    @Override
    protected void finishLoading() {
        // SQL Server builds spatial indexes only on tables with a clustered primary key.
        // createTable adds a key only when key fields exist, so tables without keys get no index.
        if (keyFields.isEmpty()) {
            return;
        }

        for (SqlServerField field : fields) {
            if (field.getType() == FieldType.GEOMETRY) {
                Envelope extent = extents.get(field.getName());
                // An empty extent means no non-null geometry was converted for this field, so
                // there are no bounds to give the index.
                if (createSpatialIndex && !extent.isEmpty()) {
                    SqlServerIndexService.createSpatialIndex(targetTable.getName(), field.getInternalName(), extent,
                        saveAsRoundEarth, sqlRunner, cancellationService);
                }
            }
        }
    }

    @Override
    protected String createInsertSql() {

        // Geometry parameters are bound as WKB and turned into the column type by STGeomFromWKB,
        // using the SRID from the field's extent. Example: fields id and shape with
        // saveAsRoundEarth and SRID 4326 give VALUES (?,geography::STGeomFromWKB(?, 4326)).
        String valuesSql = fields.stream().map(f -> {
            if (f.getType() == FieldType.GEOMETRY) {
                SpatialReferenceSqlServer outSR = f.getExtent().getSpatialReference();
                return saveAsRoundEarth ?
                    String.format("geography::STGeomFromWKB(?, %s)", outSR.getDatabaseSRID()) :
                    String.format("geometry::STGeomFromWKB(?, %s)", outSR.getDatabaseSRID());
            } else {
                return "?";
            }
        }).collect(Collectors.joining(","));

        // Column order matches valuesSql because both walk the fields list in the same order.
        String fieldsSql = fields.stream()
            .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()))
            .collect(Collectors.joining(","));

        return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
            .put("name", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
            .put("fields", fieldsSql)
            .put("values", valuesSql)
            .build();
    }

    @Override
    protected Object convertValue(Object value, SqlServerField field) {

        // A non-null geometry only widens the field's extent and is then converted by the
        // superclass. The cast throws ClassCastException if the value is not a Geometry.
        if (value != null && field.getType() == FieldType.GEOMETRY) {
            String fieldName = field.getName();
            Envelope fullExtent = extents.get(fieldName);
            Envelope geometryExtent = new Envelope();
            ((Geometry) value).queryEnvelope(geometryExtent);
            fullExtent.merge(geometryExtent);
        } else if (value == null) {
            // Geometry and temporal fields get typed null markers. Nulls of any other type fall
            // through to the superclass.
            if (field.getType() == FieldType.GEOMETRY) {
                return SQLServerSQLRunner.NULL_GEOMETRY;
            } else if (field.getType() == FieldType.DATE) {
                return SQLServerSQLRunner.NULL_DATE;
            } else if (field.getType() == FieldType.TIME) {
                return SQLServerSQLRunner.NULL_TIME;
            } else if (field.getType() == FieldType.TIMESTAMP) {
                return SQLServerSQLRunner.NULL_TIMESTAMP;
            }
        }
        return super.convertValue(value, field);
    }

    /**
     * Returns null for a name that is not a geometry field. Otherwise it returns the live
     * envelope, so it reflects the rows converted so far.
     */
    public Envelope getExtent(String fieldName) {
        return extents.get(fieldName);
    }

    /**
     * The table must exist before the insert statement is used, and finishLoading runs only after
     * the last batch has been added.
     */
    public void loadData(Consumer<List<Feature>> projectConsumer) {
        createTable();

        // create rows dml
        String insertSql = createInsertSql();

        List<Feature> batch = new ArrayList<>();

        ((SQLServerSQLRunner)sqlRunner).queryFeatureStream(fetchQuery, fields, feature -> {
            batch.add(feature);

            if (batch.size() == BATCH_SIZE) {
                // andThen hands the same list first to the consumer and then to addBatch, so
                // projection must change the list in place. The list is cleared and reused
                // afterwards, so neither may keep it.
                projectConsumer.andThen(projectedFeatures -> addBatch(projectedFeatures, insertSql)).accept(batch);
                batch.clear();
            }
        }, cancellationService);

        // load all the remaining features
        if (!batch.isEmpty()) {
            // The last partial batch goes through the same consumer-then-insert path. For example,
            // with 2500 rows and a BATCH_SIZE of 1000, two full batches go inside the stream and
            // 500 rows remain for this call.
            projectConsumer.andThen(projectedFeatures -> addBatch(projectedFeatures, insertSql)).accept(batch);
        }
        finishLoading();
    }

    private QuerySpecification getFetchQuery(SqlServerDataset dataset, List<SqlServerField> keyFields) {
        // Selects the loader's fields from the dataset's table source, ordered by key. The result
        // is paired with the dataset's own spec through newInstance.
        String selectQuery = new StringTemplate(QUERY).put("fields", getFieldsStr())
            .put("query", dataset.getQuerySpec().getTableSource())
            .put("orderBy", getOrderBySql(keyFields))
            .build();

        return QuerySpecification.newInstance(selectQuery, dataset.getQuerySpec());
    }

    /**
     * Rows are read in key order; without key fields they come in no set order.
     */
    private static String getOrderBySql(List<SqlServerField> keyFields) {
        StringJoiner orderBySqlJoiner = new StringJoiner(", ");
        // The template always contains ORDER BY, so (SELECT NULL) keeps the clause valid when
        // there are no keys.
        orderBySqlJoiner.setEmptyValue("(SELECT NULL)");
        for (SqlServerField field : keyFields) {
            orderBySqlJoiner.add(IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()));
        }
        return orderBySqlJoiner.toString();
    }

    private String getFieldsStr() {
        StringJoiner fieldsJoiner = new StringJoiner(", ");
        for (SqlServerField field : fields) {
            if (field.getType() == FieldType.GEOMETRY) {
                // Geometry is read as WKB under its own name. For example, a shape column yields
                // <shape>.STAsBinary() AS <shape>, where <shape> is the quoted name.
                fieldsJoiner.add(String.format("%1$s.STAsBinary() AS %1$s", IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName())));
            } else {
                fieldsJoiner.add(IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()));
            }
        }
        return fieldsJoiner.toString();
    }
}
