/*
 * Loads a source dataset into a new Oracle table and describes the result as an OracleDataset,
 * supplying the Oracle-specific overrides of the generic JDBC DatasetImporter. Each source field
 * is mapped to a unique column name and type, a randomly named IMPORT_ table is created, a
 * parameterized INSERT is built, and row values are converted before binding. finishLoading then
 * adds a key constraint, stamps SDO_SRID on geometry rows and builds spatial indexes. The
 * SpatialType fixed at construction decides column types, insert placeholders, value conversion
 * and post-load steps, so all of these must agree on it.
 */
package com.esri.insights.oracle.importer;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.DatasetImporter;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceJoin;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;
import com.esri.insights.oracle.db.DBType;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.services.OracleCatalogService;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.services.OracleSpatialReferenceService;
import com.esri.insights.oracle.tools.toolutils.DateComponentUtils;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import oracle.spatial.util.WKB;

public class DatasetImporterOracle extends DatasetImporter<OracleField, OracleDataset, SpatialReferenceSde, OracleRunner, QuerySpecification> {

    /**
     * Either SDO_GEOMETRY or ST_GEOMETRY takes its own branch throughout; any other value makes
     * createBatchInsertSql throw once a geometry field is present.
     */
    private final SpatialType spatialType;

    public DatasetImporterOracle(Connector<OracleDataset> connector,
                                 boolean isReadOnlyConnector, @Nonnull SpatialType spatialType, @Nonnull OracleRunner sqlRunner) {
        // The same Oracle enquoter given to the base class is also used directly below for every
        // table and column identifier.
        super(connector, isReadOnlyConnector, sqlRunner, IdentifierEnquoterOracle.ENQUOTER);
        this.spatialType = spatialType;
    }

    @Override
    protected <F extends Field> TargetField<SpatialReferenceSde> createTargetField(F sourceField, @Nonnull Collection<TargetField<SpatialReferenceSde>> otherTargetFields, boolean crossConnector) {

        // The set of column names already assigned to other target fields is passed in, so each
        // new column name is chosen not to collide with them.
        String columnName = OracleUtils.getValidInternalFieldName(sourceField.getName(),
                otherTargetFields.stream().map(TargetField::getColumnName).collect(Collectors.toSet()));

        // A coded-value domain is carried only when the source field implements WithDomains;
        // otherwise the target field gets null.
        CodedValueDomainDataset codedValueDomainDataset = (sourceField instanceof WithDomains) ? ((WithDomains) sourceField).getGdbDomain() : null;
        SpatialReferenceSde outSR = null;
        // Only geometry fields get an output spatial reference, ensured in the target database; it
        // later feeds the ST_GeomFromWKB SRID, the SDO_SRID update, the spatial index and the
        // result extent. The cast assumes a geometry-typed field is a GeometryField.
        if (sourceField.getType() == FieldType.GEOMETRY) {
            outSR = new OracleSpatialReferenceService(sqlRunner).ensureSpatialReference(((GeometryField) sourceField).getExtent().getSpatialReference(), crossConnector);
        }

        // The column type comes from DBType using spatialType, so a geometry column's SQL type
        // depends on the configured spatial type; extent and geometry type stay null for
        // non-geometry fields.
        return new OracleTargetField(columnName,
                DBType.fromFieldType(sourceField.getType(), spatialType).toString(),
                codedValueDomainDataset,
                outSR,
                sourceField instanceof GeometryField ? ((GeometryField) sourceField).getExtent() : null,
                sourceField instanceof GeometryField ? ((GeometryField) sourceField).getGeometryType() : null);
    }


    @Override
    protected OracleDataset createResultDataset(String name, List<EntityType<OracleField>> entityTypes, List<Relationship<EntityType<OracleField>>> relationships, SourceDatabase<QuerySpecification> source) {
        // The result is marked STATIC and stamped with the current time in epoch milliseconds.
        return new OracleDataset.Builder()
                .withName(name)
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .withConnectorId(connector.getId())
                .withEntityTypes(entityTypes)
                .withRelationships(relationships)
                .withSource(source)
                .build();
    }

    @Override
    protected <F extends Field> void finishLoading(CatalogTable targetTable, @Nonnull Map<F, TargetField<SpatialReferenceSde>> fields, List<F> sourceKeyFields, boolean keyHasNulls, CancellationService cancellationService) {

        String addKeyConstraint;

        // Oracle requires primary key columns to be NOT NULL, so when key values contain nulls a
        // UNIQUE constraint, which tolerates nulls, is added instead; for keys A and B with a null
        // B this yields ALTER TABLE "T" ADD UNIQUE ("A","B").
        if (keyHasNulls) {
            addKeyConstraint = String.format("ALTER TABLE %s ADD UNIQUE (%s)",
                    IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable),
                    sourceKeyFields.stream().map(k -> IdentifierEnquoterOracle.ENQUOTER.enquote(fields.get(k).getColumnName())).collect(Collectors.joining(",")));
        } else {
            addKeyConstraint = String.format("ALTER TABLE %s ADD PRIMARY KEY (%s)",
                    IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable),
                    sourceKeyFields.stream().map(k -> IdentifierEnquoterOracle.ENQUOTER.enquote(fields.get(k).getColumnName())).collect(Collectors.joining(",")));
        }

        // The key constraint is added before any geometry post-processing.
        sqlRunner.execute(addKeyConstraint, cancellationService);

        fields.forEach((field, targetField) -> {
            final OracleTargetField oracleTargetField = (OracleTargetField) targetField;
            if (field.getType() == FieldType.GEOMETRY) {
                // SDO inserts bind the geometry with a bare placeholder and no SRID, so the SRID
                // is written afterwards; ST_GEOMETRY receives its SRID inside the INSERT instead.
                if (spatialType == SpatialType.SDO_GEOMETRY) {
                    setSrid(targetTable, targetField.getOutSR(), targetField, cancellationService);
                }
                // Every geometry column is indexed under both spatial types, and only after
                // setSrid so the index covers geometries already carrying their final SRID.
                createSpatialIndex(targetTable, oracleTargetField, cancellationService);
            }
        });

    }

    @Override
    protected <F extends Field> String createBatchInsertSql(CatalogTable targetTable, @Nonnull Map<F, TargetField<SpatialReferenceSde>> fields) {

        // Placeholders are built from entrySet and column names from values() of the same map, so
        // both lists follow the same iteration order and each placeholder lines up with its
        // column. With NAME and SHAPE under ST_GEOMETRY and SRID 4 this gives INSERT INTO "T"
        // ("NAME","SHAPE") VALUES (?,SDE.ST_GeomFromWKB(?, 4)).
        String valuesSql = fields.entrySet()
                .stream()
                .map(e -> {
                    F f = e.getKey();
                    if (f.getType() == FieldType.GEOMETRY) {
                        final SpatialReferenceSde outSR = e.getValue().getOutSR();
                        if (spatialType == SpatialType.SDO_GEOMETRY) {
                            return "?";
                        } else if (spatialType == SpatialType.ST_GEOMETRY) {
                            // Under ST_GEOMETRY the bound value is turned into a geometry inside
                            // SQL, with the output SRID embedded in the statement text.
                            return String.format("SDE.ST_GeomFromWKB(?, %s)", outSR.getSdesrid());
                        } else {
                            // An unsupported spatial type fails here, while the SQL is being built
                            // and before any row is sent.
                            throw new IllegalStateException("spatial type not supported: " + spatialType);
                        }
                    } else {
                        return "?";
                    }
                })
                .collect(Collectors.joining(","));

        String fieldsSql = fields.values().stream().map(t -> IdentifierEnquoterOracle.ENQUOTER.enquote(t.getColumnName())).collect(Collectors.joining(","));
        return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
                .put("name", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
                .put("fields", fieldsSql)
                .put("values", valuesSql)
                .build();
    }

    @Override
    protected <F extends Field> OracleField createResultField(F sourceField, TargetField<SpatialReferenceSde> targetField, List<String> childFields, CatalogTable targetTable) {
        // The result field keeps the source name, alias and role but points to the generated
        // column through its internal name.
        OracleField.Builder builder = new OracleField.Builder(sourceField.getName(), sourceField.getType())
                .withInternalName(targetField.getColumnName())
                .withAlias(sourceField.getAlias())
                .withRole(sourceField.getRole())
                .withChildFields(childFields);

        if (sourceField.getType() == FieldType.GEOMETRY) {
            GeometryField<? extends Extent> geometryField = (GeometryField) sourceField;
            // Geometry fields also get display and drawing settings and an extent that pairs the
            // source extent with the output spatial reference chosen in createTargetField.
            builder.withDisplayField(geometryField.getDisplayField())
                    .withDrawingInfo(geometryField.getDrawingInfo())
                    .withSpatialType((spatialType))
                    .withGeometryType(geometryField.getGeometryType())
                    .withExtent(new ExtentSde(
                            targetField.getExtent(),
                            targetField.getOutSR()
                    ));
        }
        return builder.build();
    }

    @Override
    protected <F extends Field> CatalogTable createTable(@Nonnull Map<F, TargetField<SpatialReferenceSde>> fields, CancellationService cancellationService) {
        // The table name is random with an IMPORT_ prefix, so repeated imports get separate
        // tables.
        CatalogTable table = OracleUtils.generateRandomTable(sqlRunner, "IMPORT_");
        // Each column is rendered as the quoted name followed by the type string picked in
        // createTargetField, joined with commas inside CREATE TABLE.
        String createTableSql = new StringTemplate("CREATE TABLE ${name} (${fields})")
                .put("name", IdentifierEnquoterOracle.ENQUOTER.enquote(table))
                .put("fields", fields.values().stream().map(f -> String.format("%s %s", IdentifierEnquoterOracle.ENQUOTER.enquote(f.getColumnName()), f.getColumnType())).collect(Collectors.joining(",")))
                .build();
        sqlRunner.execute(createTableSql, cancellationService);

        return table;
    }

    @Override
    protected <F extends  Field> List<OracleField> createDatePartFields(F sourceField, TargetField<SpatialReferenceSde> targetField, String targetTable, @Nonnull Map<F, TargetField<SpatialReferenceSde>> fields) {
        // Both display names and column names already in use are collected so that the derived
        // date-part fields collide with neither.
        Set<String> usedFieldNames = fields.keySet().stream().map(Field::getName).collect(Collectors.toSet());
        Set<String> usedInternalNames = fields.values().stream().map(TargetField::getColumnName).collect(Collectors.toSet());
        // A minimal field describing the imported date column, addressed by its target column
        // name, is the input from which DateComponentUtils derives component fields.
        OracleField dateField = new OracleField.Builder(sourceField.getName(), sourceField.getType())
                .withInternalName(targetField.getColumnName())
                .withAlias(sourceField.getAlias())
                .build();
        return DateComponentUtils.createDateComponentFields(dateField, usedFieldNames, usedInternalNames);
    }

    @Override
    protected Collection<String> createDatePartSql(@Nonnull List<OracleField> resultFields) {
        // Only fields whose role is a date part become select items, each written as its
        // expression aliased to its quoted internal name, as in EXPR AS "COL"; fields without a
        // role are skipped.
        return resultFields.stream().filter(f -> f.getRole() != null && f.getRole().isDatePart())
                .map(f -> f.getExpression() + " AS " + IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()))
                .collect(Collectors.toList());
    }

    @Override
    protected List<String> getColumns(@Nonnull List<OracleField> fields) {
        // Source descriptors address columns by internal column names, not display names.
        return fields.stream().map(OracleField::getInternalName).collect(Collectors.toList());
    }

    @Override
    protected QuerySpecification createQuerySpec(String sql) {
        return QuerySpecification.newInstance(sql);
    }

    @Override
    protected SourceDatabase<QuerySpecification> createSourceTable(@Nonnull CatalogTable table, List<String> columns) {
        return new OracleSourceTable(table, columns);
    }

    @Override
    protected SourceDatabase<QuerySpecification> createSourceSql(@Nonnull SourceDatabase<QuerySpecification> source, List<String> columns, QuerySpecification querySpec) {
        return new OracleSourceSql(querySpec, columns, source);
    }

    @Override
    protected SourceDatabase<QuerySpecification> createSourceJoin(QuerySpecification querySpec, SourceDatabase<QuerySpecification> leftSource, SourceDatabase<QuerySpecification> rightSource, JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions, Map<String, String> renamedColumns) {
        return new OracleSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
    }

    @Override
    protected <F extends Field> Object convertValue(Object value, F field) {
        if (field.getType() == FieldType.GEOMETRY) {
            // Under SDO_GEOMETRY a geometry goes to WKB bytes and then to an Oracle JGeometry for
            // binding; parse failures become an IllegalStateException carrying the cause.
            if (spatialType == SpatialType.SDO_GEOMETRY) {
                if (value != null) {
                    final byte[] wkbGeom = GeometryWkbUtils.toWkbGeometry((Geometry) value);
                    final WKB wkb = new WKB();
                    try {
                        return wkb.toJGeometry(wkbGeom);
                    } catch (Exception e) {
                        throw new IllegalStateException("corrupted geometry error", e);
                    }
                } else {
                    // A null geometry is replaced by OracleRunner's dedicated SDO null value
                    // rather than a plain Java null.
                    return OracleRunner.NULL_SDO_GEOMETRY;
                }
            } else if (spatialType == SpatialType.ST_GEOMETRY) {
                // Under ST_GEOMETRY only nulls are replaced here; non-null geometries fall through
                // to the base conversion.
                if (value == null) {
                    return OracleRunner.NULL_ST_GEOMETRY;
                }
            }
        }
        // Non-geometry values, and ST_GEOMETRY values that are not null, use the base class
        // conversion.
        return super.convertValue(value, field);
    }

    /**
     * Extends the generic target field with the geometry type so createSpatialIndex can pass it to
     * the index service.
     */
    protected static class OracleTargetField extends TargetField<SpatialReferenceSde> {

        private final GeometryType geometryType;

        public OracleTargetField(String columnName,
                                 String columnType,
                                 CodedValueDomainDataset codedValueDomainDataset,
                                 @Nullable SpatialReferenceSde outSR,
                                 @Nullable Extent sourcExtent,
                                 GeometryType geometryType) {
            super(columnName, columnType, codedValueDomainDataset, outSR, sourcExtent);
            this.geometryType = geometryType;
        }

        public GeometryType getGeometryType() {
            return geometryType;
        }
    }

    private void createSpatialIndex(CatalogTable targetTable, OracleTargetField targetField, CancellationService cancellationService) {
        // A new index service with a fresh catalog service on the runner's datasource is created
        // on each call, once per geometry column.
        OracleIndexService indexService = new OracleIndexService(connector.getId(), sqlRunner, true, new OracleCatalogService(sqlRunner.getDatasource(), spatialType, true));
        indexService.newSpatialIndex(targetField.getColumnName(), targetTable.getName(), true, targetField.getGeometryType(), targetField.getOutSR(), spatialType, cancellationService);
    }

    private void setSrid(CatalogTable targetTable, SpatialReferenceSde outSR, DatasetImporter.TargetField targetField, CancellationService cancellationService) {
        // Oracle needs the table alias T to reach an attribute of an object column, so
        // T.col.SDO_SRID is used; only non-null rows are updated, e.g. UPDATE "T" T SET
        // T."SHAPE".SDO_SRID = 4 WHERE T."SHAPE" IS NOT NULL.
        sqlRunner.execute(new StringTemplate("UPDATE ${tableName} T SET T.${columnName}.SDO_SRID = ${srid} WHERE T.${columnName} IS NOT NULL")
                .put("tableName", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
                .put("columnName", IdentifierEnquoterOracle.ENQUOTER.enquote(targetField.getColumnName()))
                .put("srid", outSR.getSdesrid())
                .build(), cancellationService);
    }

}
