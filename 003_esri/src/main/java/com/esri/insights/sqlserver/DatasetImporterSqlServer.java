/*
 * Turns source fields into columns of a new SQL Server table and describes that table as a static
 * dataset for the importer base class. Each source field maps to a target field that holds a
 * unique column name and a SQL type, plus an output spatial reference and extent for geometry.
 * That source-to-target map then drives table creation, the parameterised INSERT, the key
 * constraint, the spatial indexes and the result field descriptions. The saveAsRoundEarth flag,
 * fixed at construction, chooses geography over geometry for column types, insert conversion,
 * result field types and spatial indexes alike.
 */
package com.esri.insights.sqlserver;

import com.esri.core.geometry.Envelope;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.DatasetImporter;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceJoin;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.DateComponentUtils;
import com.esri.insights.sqlserver.utils.DbType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.esri.insights.sqlserver.IdentifierEnquoterMSSQL.ENQUOTER;

public class DatasetImporterSqlServer extends DatasetImporter<SqlServerField, SqlServerDataset, SpatialReferenceSqlServer, SQLServerSQLRunner, QuerySpecification> {
    /**
     * Being final, it keeps the column type, the STGeomFromWKB call, the result field type and the
     * index kind in agreement for every import made by this instance.
     */
    private final boolean saveAsRoundEarth;

    public DatasetImporterSqlServer(Connector<SqlServerDataset> connector, boolean isReadOnlyConnector, SQLServerSQLRunner sqlRunner, boolean saveAsRoundEarth) {
        super(connector,isReadOnlyConnector, sqlRunner, IdentifierEnquoterMSSQL.ENQUOTER);
        this.saveAsRoundEarth = saveAsRoundEarth;
    }

    /**
     * The converted reference supplies the database SRID that createBatchInsertSql writes into
     * each geometry placeholder.
     */
    private static SpatialReferenceSqlServer getOutSR(SpatialReference source) {
        return SpatialReferenceSqlServer.createSpatialReferenceSqlServer(source);
    }

    @Override
    protected <F extends Field> TargetField<SpatialReferenceSqlServer> createTargetField(F sourceField, Collection<TargetField<SpatialReferenceSqlServer>> otherTargetFields, boolean crossConnector) {
        // The set of names already taken by other target fields is rebuilt on each call, so
        // SqlServer.getValidFieldName can steer clear of them.
        String internalName = SqlServer.getValidFieldName(sourceField.getName(), otherTargetFields.stream().map(TargetField::getColumnName).collect(Collectors.toSet()));

        SpatialReferenceSqlServer outSR;
        // Only geometry fields get an output spatial reference, taken from their extent; other
        // fields carry null, and createBatchInsertSql reads it only for geometry fields.
        if (sourceField.getType() == FieldType.GEOMETRY) {
            outSR = getOutSR(((GeometryField) sourceField).getExtent().getSpatialReference());
        } else {
            outSR = null;
        }

        FieldType sourceType = sourceField.getType();
        // A coded value domain is carried over only from fields implementing WithDomains; all
        // others get null.
        CodedValueDomainDataset codedValueDomainDataset = sourceField instanceof WithDomains ? ((WithDomains) sourceField).getGdbDomain() : null;

        // The type string comes from DbType for the source type and the round-earth flag; it is
        // reused verbatim in CREATE TABLE and in the NOT NULL statements of finishLoading.
        return new TargetField<>(
                internalName,
                DbType.fromFieldType(sourceType, saveAsRoundEarth).toString(),
                codedValueDomainDataset,
                outSR,
                sourceField instanceof GeometryField ? ((GeometryField) sourceField).getExtent() : null);
    }

    @Override
    protected SqlServerDataset createResultDataset(String name,
                                                   List<EntityType<SqlServerField>> entityTypes,
                                                   List<Relationship<EntityType<SqlServerField>>> relationships, SourceDatabase<QuerySpecification> source) {
        // The result is marked STATIC, stamped with the current time in epoch milliseconds, and
        // tied to this importer's connector.
        return new SqlServerDataset.Builder().withName(name)
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .withConnectorId(connector.getId())
                .withEntityTypes(entityTypes)
                .withRelationships(relationships)
                .withSource(source)
                .build();
    }

    @Override
    protected <F extends Field> void finishLoading(CatalogTable targetTable, Map<F, TargetField<SpatialReferenceSqlServer>> fields, List<F> sourceKeyFields, boolean keyHasNulls, CancellationService cancellationService) {
        String addKeyConstraint;

        //if key has nulls - we cannot create a primary key, so unique index is a fallback
        if (keyHasNulls) {
            // Every key column is listed, quoted and comma separated; e.g. key columns a and b
            // give one UNIQUE constraint over both names.
            addKeyConstraint = String.format("ALTER TABLE %s ADD UNIQUE (%s)",
                    ENQUOTER.enquote(targetTable),
                    sourceKeyFields.stream().map(k -> ENQUOTER.enquote(fields.get(k).getColumnName())).collect(Collectors.joining(",")));
        } else {
            //have to enforce "NOT NULL", otherwise PK will fail
            final String setNotNull = sourceKeyFields.stream().map(k -> {
                TargetField<SpatialReferenceSqlServer> targetField = fields.get(k);
                return String.format("ALTER TABLE %s ALTER COLUMN %s %s NOT NULL;",
                        ENQUOTER.enquote(targetTable),
                        ENQUOTER.enquote(targetField.getColumnName()),
                        targetField.getColumnType());
            }).collect(Collectors.joining(" "));
            sqlRunner.execute(setNotNull, cancellationService);
            addKeyConstraint = String.format("ALTER TABLE %s ADD PRIMARY KEY (%s)",
                    ENQUOTER.enquote(targetTable),
                    sourceKeyFields.stream().map(k -> ENQUOTER.enquote(fields.get(k).getColumnName())).collect(Collectors.joining(",")));
        }

        // This runs in both branches; if it throws, the spatial index loop below is never reached.
        sqlRunner.execute(addKeyConstraint, cancellationService);

        // Each geometry field gets a spatial index, built from its target field's extent; tables
        // without geometry get none.
        fields.forEach((field, targetField) -> {
            if (field.getType() == FieldType.GEOMETRY) {
                createSpatialIndex(targetTable.getName(), targetField, cancellationService);
            }
        });
    }

    @Override
    protected <F extends Field> String createBatchInsertSql(CatalogTable targetTable, Map<F, TargetField<SpatialReferenceSqlServer>> fields) {
        // Placeholders follow the map's entry order, and the column list below reads values() of
        // the same map, so the nth column meets the nth placeholder. Geometry arrives as WKB and
        // is converted on the server with the output SRID; e.g. SRID 4326 with round earth gives
        // geography::STGeomFromWKB(?, 4326).
        String valuesSql = fields.entrySet().stream().map(e -> {
            F f = e.getKey();
            if (f.getType() == FieldType.GEOMETRY) {
                SpatialReferenceSqlServer outSR = e.getValue().getOutSR();
                return saveAsRoundEarth
                        ? String.format("geography::STGeomFromWKB(?, %s)", outSR.getDatabaseSRID())
                        : String.format("geometry::STGeomFromWKB(?, %s)", outSR.getDatabaseSRID());
            } else {
                return "?";
            }
        }).collect(Collectors.joining(","));

        String fieldsSql = fields.values().stream().map(t -> ENQUOTER.enquote(t.getColumnName())).collect(Collectors.joining(","));

        // E.g. a plain field a and a geometry field g give INSERT INTO the table (a, g) VALUES
        // (?,geometry::STGeomFromWKB(?, srid)), with the names quoted.
        return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
                .put("name", ENQUOTER.enquote(targetTable))
                .put("fields", fieldsSql)
                .put("values", valuesSql)
                .build();
    }

    @Override
    protected <F extends Field> SqlServerField createResultField(F sourceField, TargetField<SpatialReferenceSqlServer> targetField, List<String> childFields, CatalogTable targetTable) {
        // The result field keeps the source name, alias and role, but its catalog id and internal
        // name point at the new column.
        SqlServerField.Builder builder = new SqlServerField.Builder(sourceField.getName(), sourceField.getType())
                .withCatalogId(CatalogId.createColumn(targetTable.getSchema(), targetTable.getName(), targetField.getColumnName()))
                .withInternalName(targetField.getColumnName())
                .withAlias(sourceField.getAlias())
                .withRole(sourceField.getRole())
                .withChildFields(childFields);

        if (sourceField instanceof WithDomains) {
            builder.withGdbDomain(((WithDomains) sourceField).getGdbDomain());
        }

        if (sourceField.getType() == FieldType.GEOMETRY) {
            // Geometry result fields record geography or geometry to match the created column, and
            // wrap the target extent with its output spatial reference.
            builder.withSqlServerType(saveAsRoundEarth ? SqlServerType.GEOGRAPHY : SqlServerType.GEOMETRY)
                    .withDisplayField(((GeometryField) sourceField).getDisplayField())
                    .withDrawingInfo(((GeometryField) sourceField).getDrawingInfo())
                    .withGeometryType(((GeometryField) sourceField).getGeometryType())
                    .withExtent(new ExtentSqlServer(targetField.getExtent(), targetField.getOutSR()));
        }

        return builder.build();
    }

    @Override
    protected <F extends Field> CatalogTable createTable(Map<F, TargetField<SpatialReferenceSqlServer>> fields,
                                                         CancellationService cancellationService) {
        // The table gets a random name with the import_ prefix. Its columns appear in the map's
        // iteration order, each with its createTargetField type, matching the INSERT built from
        // the same map.
        CatalogTable table = SqlServer.generateRandomTable(sqlRunner, "import_");

        String createTableSql = new StringTemplate("CREATE TABLE ${name} (${fields})")
                .put("name", ENQUOTER.enquote(table))
                .put("fields", fields.values().stream()
                        .map(f -> String.format("%s %s", ENQUOTER.enquote(f.getColumnName()), f.getColumnType()))
                        .collect(Collectors.joining(","))
                ).build();

        sqlRunner.execute(createTableSql, cancellationService);

        return table;
    }

    @Override
    protected <F extends Field> List<SqlServerField> createDatePartFields(F sourceField,
                                                                          TargetField<SpatialReferenceSqlServer> targetField,
                                                                          String targetTable,
                                                                          Map<F, TargetField<SpatialReferenceSqlServer>> fields) {
        // The display names and column names already in use are both handed to DateComponentUtils
        // with a minimal field naming the stored date column.
        final Set<String> usedFieldNames = fields.keySet().stream().map(Field::getName).collect(Collectors.toSet());
        final Set<String> usedInternalNames = fields.values().stream().map(TargetField::getColumnName).collect(Collectors.toSet());

        SqlServerField dateField = new SqlServerField.Builder(sourceField.getName(), sourceField.getType())
                .withInternalName(targetField.getColumnName())
                .withAlias(sourceField.getAlias())
                .build();

        return DateComponentUtils.createDateComponentFields(dateField, usedFieldNames, usedInternalNames);
    }

    @Override
    protected Collection<String> createDatePartSql(List<SqlServerField> resultFields) {
        // Only fields whose role is a date part become select items, each as its expression
        // aliased to its quoted internal name; fields with a null role are skipped.
        return resultFields.stream()
                .filter(f -> f.getRole() != null && f.getRole().isDatePart())
                .map(f -> f.getExpression() + " AS " + ENQUOTER.enquote(f.getInternalName()))
                .collect(Collectors.toList());
    }

    @Override
    protected <F extends Field> Object convertValue(Object value, F field) {
        // Nulls of geometry, date, time and timestamp fields become SQLServerSQLRunner's typed
        // null constants; nulls of other types and all non-null values go to the base conversion.
        if (value == null) {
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


    @Override
    protected List<String> getColumns(List<SqlServerField> fields) {
        // Returns internal names, which are the stored column names, in the order of the given
        // fields.
        return fields.stream().map(SqlServerField::getInternalName).collect(Collectors.toList());
    }


    @Override
    protected QuerySpecification createQuerySpec(String sql) {
        return QuerySpecification.newInstance(sql);
    }

    @Override
    protected SourceDatabase<QuerySpecification> createSourceTable(CatalogTable table, List<String> columns) {
        return new SqlServerSourceTable(table, columns);
    }

    @Override
    protected SourceDatabase<QuerySpecification> createSourceSql(SourceDatabase<QuerySpecification> source, List<String> columns, QuerySpecification querySpec) {
        return new SqlServerSourceSql(querySpec, columns, source);
    }

    @Override
    protected SourceDatabase<QuerySpecification> createSourceJoin(QuerySpecification querySpec, SourceDatabase<QuerySpecification> leftSource, SourceDatabase<QuerySpecification> rightSource,
                                                                  JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions, Map<String, String> renamedColumns) {
        return new SqlServerSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
    }


    /**
     * Hands the table name without schema, the geometry column, its extent and the round-earth
     * flag to SqlServerIndexService.
     */
    private void createSpatialIndex(String targetTable, TargetField<SpatialReferenceSqlServer> targetField, CancellationService cancellationService) {
        Envelope extent = targetField.getExtent();
        String geometryColumnName = targetField.getColumnName();
        SqlServerIndexService.createSpatialIndex(targetTable, geometryColumnName, extent, saveAsRoundEarth, sqlRunner, cancellationService);
    }
}
