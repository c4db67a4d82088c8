/*
 * Writes rows from an iterator into a database table through the dialect and SQL runner, and
 * describes an existing table as a dataset backed by a SELECT query. insert marks the date-like
 * columns once, then picks one of two paths based on the dialect's SINGLE_ROW_INSERT capability:
 * prepared-statement batches, or multi-row INSERT statements with inline value tuples. Both paths
 * share createPlaceholder, getInsertStatement and prepareValue, and both flush every BATCH_SIZE
 * rows plus a final partial group. viewTableAsDataset rebuilds each field bound to the table,
 * queries an extent for geometry columns, splits date fields into concrete and virtual columns,
 * and wraps everything in a static DatasetJDBC.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.ConnectorJDBC;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dataset.source.SourceTableJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.connector.jdbc.utils.DateComponentGenerator;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Date;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class InsertServiceJDBC implements InsertService<DatasetJDBC> {
    /**
     * In the batch path this is the number of rows per executeBatch call; in the inline path it is
     * the number of value tuples per INSERT statement. For example, 2500 rows run as groups of
     * 1000, 1000 and 500.
     */
    protected static final int BATCH_SIZE = 1000;

    private final SQLDialect dialect;
    private final ConnectorJDBC connector;
    private final SQLRunnerJDBC sqlRunner;

    public InsertServiceJDBC(SQLDialect dialect, ConnectorJDBC connector, SQLRunnerJDBC sqlRunner) {
        this.dialect = dialect;

        this.connector = connector;
        this.sqlRunner = sqlRunner;
    }

    @Override
    public void insert(String tableSchema, String tableName, EntityType<? extends InternalField> entityType,
                       QueryService.GeometryFormat geometryFormat,
                       Iterator<? extends List<Object>> rowProducer, CancellationService cancellationService) {

        List<? extends InternalField> fields = entityType.getFields();

        // Marks the positions of DATE, TIME and TIMESTAMP fields so prepareValue needs only one
        // bit lookup per value. For fields [name, created(DATE), count], only bit 1 is set.
        BitSet dateIndexSet = new BitSet(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            InternalField field = fields.get(i);
            switch (field.getType()) {
            case DATE:
            case TIME:
            case TIMESTAMP:
                dateIndexSet.set(i);
                break;
            default:
                break;
            }
        }

        CatalogTable table = new CatalogTable(tableSchema, tableName);
        // With SINGLE_ROW_INSERT, one statement holding a single tuple is reused for every row of
        // a batch. Otherwise each statement carries one tuple per row and a flat parameter list.
        if (dialect.supportCapability(Capabilities.SINGLE_ROW_INSERT)) {
            runBatchInsert(table, fields, rowProducer, dateIndexSet, cancellationService);
        } else {
            runInlineBulkInsert(table, fields, rowProducer, dateIndexSet, cancellationService);
        }
    }

    private void runBatchInsert(CatalogTable table, List<? extends InternalField> fields,
                                Iterator<? extends List<Object>> rowProducer, BitSet dateIndexSet,
                                CancellationService cancellationService) {
        List<List<Object>> batch = new ArrayList<>();

        String placeholder = createPlaceholder(fields);
        // The statement is built once because every row uses the same single placeholder tuple.
        String statement = getInsertStatement(table, fields, List.of(placeholder));
        while (rowProducer.hasNext()) {
            List<?> row = rowProducer.next();
            List<Object> values = new ArrayList<>(row.size());
            for (int i = 0; i < row.size(); i++) {
                // Values are matched to fields by position, so each row must follow field order
                // and may not have more values than there are fields.
                values.add(prepareValue(row.get(i), dateIndexSet.get(i), fields.get(i)));
            }
            batch.add(values);
            // Flushes at exactly BATCH_SIZE rows and starts the next batch empty.
            if (batch.size() == BATCH_SIZE) {
                sqlRunner.executeBatch(statement, batch.iterator(), cancellationService);
                batch.clear();
            }
        }
        // Sends the trailing rows below BATCH_SIZE; an empty rowProducer runs no statement at all.
        if (!batch.isEmpty()) {
            sqlRunner.executeBatch(statement, batch.iterator(), cancellationService);
        }
    }

    private void runInlineBulkInsert(CatalogTable table, List<? extends InternalField> fields,
                                     Iterator<? extends List<Object>> rowProducer, BitSet dateIndexSet,
                                     CancellationService cancellationService) {
        // Each row adds one copy of the tuple and appends its values to one flat list. With 3
        // fields and 2 rows, the statement has two tuples and six parameters in row order.
        String placeholder = createPlaceholder(fields);
        List<String> placeholders = new ArrayList<>();
        List<Object> parameters = new ArrayList<>();
        while (rowProducer.hasNext()) {
            placeholders.add(placeholder);

            List<?> row = rowProducer.next();
            int size = row.size();
            for (int i = 0; i < size; i++) {
                parameters.add(prepareValue(row.get(i), dateIndexSet.get(i), fields.get(i)));
            }
            if (placeholders.size() == BATCH_SIZE) {
                // The statement is rebuilt at each flush because the number of tuples differs for
                // the final group.
                String statement = getInsertStatement(table, fields, placeholders);
                sqlRunner.execute(statement, parameters, cancellationService);
                parameters.clear();
                placeholders.clear();
            }
        }
        // Runs the leftover rows as one shorter multi-row INSERT.
        if (!parameters.isEmpty()) {
            String statement = getInsertStatement(table, fields, placeholders);
            sqlRunner.execute(statement, parameters, cancellationService);
        }
    }

    /**
     * Builds one parenthesised tuple with one entry per field, in field order. TIMESTAMP and TIME
     * columns get the dialect's INTEGER placeholder wrapped in a from-milliseconds function, so
     * their values bind as epoch milliseconds. Other types, including DATE, use the placeholder
     * mapped from their field type.
     */
    private String createPlaceholder(List<? extends InternalField> fields) {
        return "(" + fields.stream()
            .map(f -> {
                String integerPlaceholder = dialect.getSqlPlaceholders().get(SQLParameterType.INTEGER);
                if (f.getType() == FieldType.TIMESTAMP) {
                    return dialect.createSql(SQLFunctionName.TIMESTAMP_FROM_MILLISECONDS, integerPlaceholder);
                } else if (f.getType() == FieldType.TIME) {
                    return dialect.createSql(SQLFunctionName.TIME_FROM_MILLISECONDS, integerPlaceholder);
                } else {
                    return dialect.getSqlPlaceholders().get(SQLParameterType.fromEsriType(f.getType()));
                }
            })
            .collect(Collectors.joining(","))
            + ")";
    }

    /**
     * Fills the dialect's INSERT_INTO template with the quoted table name, the quoted internal
     * column names and the comma-joined tuples. Column order matches the tuple order from
     * createPlaceholder because both iterate the same field list.
     */
    private String getInsertStatement(CatalogTable tableId, List<? extends InternalField> fields,
                                      List<String> placeholders) {
        String fieldsSql = fields.stream()
            .map(f -> dialect.enquote(f.getInternalName()))
            .collect(Collectors.joining(","));
        return dialect.createSql(SQLClause.INSERT_INTO, Map.of(
            "name", dialect.enquote(tableId),
            "columns", fieldsSql,
            "values", String.join(",", placeholders)
        ));
    }

    /**
     * Null passes through, and so do non-numeric values. Only a number in a date-like column can
     * be changed, and only when the field is DATE.
     */
    private static Object prepareValue(Object value, boolean isDate, InternalField field) {
        if (value == null) {
            return null;
        } else if (isDate && value instanceof Number) {
            // DATE values arrive as epoch milliseconds and are turned into a UTC calendar date

            if (field.getType() == FieldType.DATE) {
                // The day is taken in UTC, not in the JVM's zone. For example, 86399999 ms gives
                // 1970-01-01 and 86400000 ms gives 1970-01-02.
                Instant instant = Instant.ofEpochMilli(((Number) value).longValue());
                return Date.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC).toLocalDate());
            } else {
                // TIME and TIMESTAMP numbers stay as milliseconds, since createPlaceholder wraps
                // those columns in SQL conversion functions.
                return value;
            }
        } else {
            return value;
        }
    }

    @Override
    public DatasetJDBC viewTableAsDataset(String tableSchema, String tableName,
                                          EntityType<? extends InternalField> entityType,
                                          DateFields dateFieldHandling, String layerName,
                                          CancellationService cancellationService) {
        List<FieldJDBC> fieldsToLoad = new ArrayList<>();
        List<? extends InternalField> tableFields = entityType.getFields();
        CatalogTable tableId = new CatalogTable(tableSchema, tableName);
        for (InternalField f : tableFields) {
            // Geometry fields are cast to GeometryField. Their spatial reference is rebuilt as a
            // SpatialReferenceSde, with the wkid passed as both the first and the last argument.
            if (f.getType() == FieldType.GEOMETRY) {
                GeometryField<? extends Extent> geometryField = (GeometryField<? extends Extent>) f;
                Extent extent = geometryField.getExtent();
                SpatialReferenceSde sr = new SpatialReferenceSde(extent.getSpatialReference().getWkid(),
                                                                 extent.getSpatialReference().getLatestWkid(),
                                                                 extent.getSpatialReference().getWkt(),
                                                                 extent.getSpatialReference().getWkid());
                // The extent is recomputed by querying the table's column rather than copied from
                // the incoming field.
                ExtentSde outExtent = queryExtent(f.getInternalName(), geometryField.getGeometryType(),
                                                  sr, tableId);
                // The field is flagged as geography only when the dialect supports geography and
                // not geometry.
                GeometryFieldJDBC field = new GeometryFieldJDBC.Builder(f.getName())
                    .withInternalName(f.getInternalName())
                    .withAlias(f.getAlias())
                    .withExtent(outExtent)
                    .withGeometryType(geometryField.getGeometryType())
                    .withDisplayField(geometryField.getDisplayField())
                    .withDrawingInfo(geometryField.getDrawingInfo())
                    .withIsGeography(dialect.supportsGeography() && !dialect.supportsGeometry())
                    .withTable(tableId)
                    .build();
                fieldsToLoad.add(field);
            } else {
                // Non-geometry fields keep their name, type, internal name, alias, role and child
                // fields, now bound to the table.
                FieldJDBC field = new FieldJDBC.Builder<>(f.getName(), f.getType())
                    .withInternalName(f.getInternalName())
                    .withAlias(f.getAlias())
                    .withRole(f.getRole())
                    .withChildFields(f.getChildFields())
                    .withTable(tableId)
                    .build();
                fieldsToLoad.add(field);
            }
        }

        // Splits the fields into concrete (left) and virtual (right) lists according to
        // dateFieldHandling. The first lambda copies a field and sets its child field names from
        // the given children. The second asks DateComponentGenerator for component fields, passing
        // the names and internal names already in use.
        Pair<List<FieldJDBC>, List<FieldJDBC>> fields = InsertService.handleDateFields(
            fieldsToLoad, dateFieldHandling,
            (field, childFields) -> new FieldJDBC.Builder<>(field)
                .withChildFields(childFields.stream().map(Field::getName).collect(Collectors.toList())).build(),
            (field, usedNames, usedInternalNames) -> DateComponentGenerator.generateFields(dialect, field.getName(), field.getAlias(), field.getInternalName(), usedNames, usedInternalNames, field.getType()));

        List<FieldJDBC> concreteFields = fields.getLeft();
        List<FieldJDBC> virtualFields = fields.getRight();

        // When there are no virtual fields this yields just "select * from" plus the quoted table.
        // Otherwise a comma and the generated component expressions follow the star.
        String sqlQuery = new StringTemplate("select *${virtualFields} from ${table}")
            .put("table", dialect.enquote(tableId))
            .put("virtualFields", CollectionUtils.isEmpty(virtualFields) ? "" : "," + DateComponentGenerator.generateSql(dialect.getIdentifierEnquoter(), virtualFields))
            .build();

        Set<String> keyFieldNames = new HashSet<>(entityType.getKeyFieldNames());
        // Keys are the entity type's named key fields plus any OID field. Only concrete fields are
        // filtered, so virtual fields are never keys.
        List<FieldJDBC> keyFields = concreteFields.stream()
            .filter(f -> keyFieldNames.contains(f.getName()) || f.getType() == FieldType.OID)
            .collect(Collectors.toList());
        // Concrete fields come first and virtual fields follow, which also sets the order of the
        // SQL source's column list.
        List<FieldJDBC> datasetFields = Lists.newArrayList(Iterables.concat(concreteFields, virtualFields));
        EntityType<FieldJDBC> datasetEntityType = new EntityType<>(keyFields.stream().map(Field::getName).collect(Collectors.toList()), datasetFields);

        // The table source lists only the real table columns, while the SQL source lists every
        // dataset column and wraps the table source.
        List<String> tableColumns = concreteFields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
        SourceDatabase<QuerySpecification> tableSource = new SourceTableJDBC(tableId, tableColumns);
        QuerySpecification querySpec = QuerySpecification.newInstance(sqlQuery);
        List<String> columns = datasetEntityType.getFields().stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
        SourceDatabase<QuerySpecification> source = new SourceSqlJDBC(querySpec, columns, tableSource);

        // The dataset is STATIC and its creation time is the current epoch milliseconds.
        return new DatasetJDBC.Builder()
            .withName(layerName)
            .withConnectorId(connector.getId())
            .withEntityTypes(Collections.singletonList(datasetEntityType))
            .withState(State.STATIC)
            .withCreated(Instant.now().toEpochMilli())
            .withSource(source).build();
    }

    /**
     * Uses a fresh ExtentServiceJDBC for each call and feeds it a query that selects only the one
     * quoted geometry column from the table.
     */
    private ExtentSde queryExtent(String fieldName, GeometryType geometryType, SpatialReferenceSde sr,
        CatalogTable table) {
        ExtentServiceJDBC extentService = new ExtentServiceJDBC(dialect, sqlRunner);
        QuerySpecification source = QuerySpecification.newInstance(
            String.format("SELECT %s FROM %s", dialect.enquote(fieldName), dialect.enquote(table)));
        return extentService.calculateExtent(fieldName, geometryType, sr, source);
    }
}
