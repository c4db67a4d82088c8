/*
 * Implements the HANA side of a dataset import: the base DatasetImporter drives the flow and calls
 * these hooks. The hooks plan target columns, create a randomly named column table, build the
 * parameterized INSERT for batch loading, and describe the result as HanaFields, date-part fields
 * and a static HanaDataset backed by a table, SQL or join source. Each TargetField comes from
 * createTargetField and is reused by the table, insert and result-field steps, so column names and
 * types match across them. Geometry fields carry a spatial reference resolved through the injected
 * service.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.DatasetImporter;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaFieldType;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.dataset.source.HanaSourceJoin;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.esri.insights.api.FieldType.GEOMETRY;
import static com.esri.insights.saphana.HanaUtils.generateRandomTable;
import static com.esri.insights.saphana.HanaUtils.getValidFieldName;
import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;
import static java.lang.String.format;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

public class DatasetImporterHana extends DatasetImporter<HanaField, HanaDataset, HanaSpatialReference, HanaSQLRunner, HanaQuery> {


    /**
     * Turns a source geometry's spatial reference into the HANA form whose SDE SRID types geometry
     * columns and is passed to ST_GeomFromWKB.
     */
    private final HanaSpatialReferenceService spatialReferenceService;

    public DatasetImporterHana(Connector<HanaDataset> connector, boolean isReadOnlyConnector, HanaSQLRunner sqlRunner, HanaSpatialReferenceService spatialReferenceService) {
        super(connector, isReadOnlyConnector, sqlRunner, ENQUOTER);
        this.spatialReferenceService = spatialReferenceService;
    }

    @Override
    protected <F extends Field> TargetField<HanaSpatialReference> createTargetField(F sourceField, Collection<TargetField<HanaSpatialReference>> otherTargetFields, boolean crossConnector) {
        // The name is made unique against the column names already picked for other target fields,
        // so two source names that reduce to the same valid name still get distinct columns.
        String internalName = getValidFieldName(sourceField.getName(),
                otherTargetFields.stream().map(TargetField::getColumnName).collect(toSet()));

        // Coded value domains are carried over only from fields that implement WithDomains; any
        // other field gets null.
        CodedValueDomainDataset codedValueDomainDataset = (sourceField instanceof WithDomains) ? (((WithDomains) sourceField).getGdbDomain()) : null;
        HanaSpatialReference outSR = null;
        // Only GEOMETRY fields get an output spatial reference, and the cast relies on any field
        // of that type being a GeometryField.
        if (sourceField.getType() == GEOMETRY) {
            outSR = spatialReferenceService.from(((GeometryField<?>) sourceField).getExtent().getSpatialReference());
        }

        // The column type takes the SRID for geometry and null for other types; the source extent
        // is kept only for geometry fields so createResultField can build the HanaExtent from it.
        return new TargetField<>(internalName,
                HanaFieldType.of(sourceField.getType(), outSR != null ? outSR.getSdesrid() : null),
                codedValueDomainDataset,
                outSR,
                (sourceField instanceof GeometryField) ? ((GeometryField<?>) sourceField).getExtent() : null);

    }

    @Override
    protected HanaDataset createResultDataset(String name, List<EntityType<HanaField>> entityTypes, List<Relationship<EntityType<HanaField>>> relationships, SourceDatabase<HanaQuery> source) {
        // Imported data is a snapshot, so the dataset is marked STATIC and stamped with the
        // current time in epoch milliseconds.
        return new HanaDataset.Builder()
                .withName(name)
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .withConnectorId(connector.getId())
                .withEntityTypes(entityTypes)
                .withRelationships(relationships)
                .withSource(source)
                .build();
    }

    /**
     * HANA needs no step after the rows are loaded, so this does nothing.
     */
    @Override
    protected <F extends Field> void finishLoading(CatalogTable targetTable, Map<F, TargetField<HanaSpatialReference>> fields, List<F> sourceKeyFields, boolean keyHasNulls, CancellationService cancellationService) {

    }

    @Override
    protected <F extends Field> String createBatchInsertSql(CatalogTable targetTable, Map<F, TargetField<HanaSpatialReference>> fields) {
        // Yields one placeholder per map entry in iteration order; geometry values are bound as
        // WKB and converted in the statement, e.g. an output SRID of 4326 gives ST_GeomFromWKB(?,
        // 4326).
        String valuesSql = fields.entrySet().stream().map(e -> {
            F f = e.getKey();
            if (f.getType() == GEOMETRY) {
                HanaSpatialReference outSR = e.getValue().getOutSR();
                return format("ST_GeomFromWKB(?, %s)", outSR.getSdesrid());
            } else {
                return "?";
            }
        }).collect(joining(","));

        // Columns are read from the same map as the placeholders, so the nth column pairs with the
        // nth value, and parameters must be bound in that same order.
        String fieldsSql = fields.values().stream().map(t -> ENQUOTER.enquote(t.getColumnName())).collect(joining(","));

        // For a text column a and a geometry column g with SRID 4326 this yields INSERT INTO
        // <quoted table> (<quoted a>,<quoted g>) VALUES (?,ST_GeomFromWKB(?, 4326)).
        return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
                .put("name", ENQUOTER.enquote(targetTable))
                .put("fields", fieldsSql)
                .put("values", valuesSql)
                .build();
    }

    @Override
    protected <F extends Field> HanaField createResultField(F sourceField, TargetField<HanaSpatialReference> targetField, List<String> childFields, CatalogTable targetTable) {
        // The result field keeps the source's display name, alias and role but points at the
        // generated column through its internal name.
        HanaField.Builder builder = new HanaField.Builder(sourceField.getName(), sourceField.getType())
                .withInternalName(targetField.getColumnName())
                .withAlias(sourceField.getAlias())
                .withRole(sourceField.getRole())
                .withChildFields(childFields);
        // Display field, drawing info and geometry type are copied from the source, while the
        // extent is rebuilt from the target field's extent and output spatial reference.
        if (sourceField.getType() == GEOMETRY) {
            GeometryField<? extends Extent> geometryField = (GeometryField<?>) sourceField;
            builder
                    .withDisplayField(geometryField.getDisplayField())
                    .withDrawingInfo(geometryField.getDrawingInfo())
                    .withGeometryType(geometryField.getGeometryType())
                    .withExtent(new HanaExtent(targetField.getExtent(), targetField.getOutSR()));
        }

        return builder.build();
    }

    @Override
    protected <F extends Field> CatalogTable createTable(Map<F, TargetField<HanaSpatialReference>> fields, CancellationService cancellationService) {
        // The table name is generated with the import_ prefix before any DDL is run.
        CatalogTable table = generateRandomTable(sqlRunner, "import_");

        // Each column is its enquoted name followed by the column type chosen in
        // createTargetField, joined by commas inside CREATE COLUMN TABLE.
        String createTableSql = StringTemplate.format("CREATE COLUMN TABLE ${targetTable}(${fields})")
                .put("targetTable", ENQUOTER.enquote(table))
                .put("fields", fields.values().stream()
                        .map(f -> format("%s %s", ENQUOTER.enquote(f.getColumnName()), f.getColumnType()))
                        .collect(joining(",")))
                .build();

        // The table exists before its name is returned, so the base flow can insert into it at
        // once.
        sqlRunner.execute(createTableSql, cancellationService);

        return table;
    }

    @Override
    protected <F extends Field> List<HanaField> createDatePartFields(F sourceField, TargetField<HanaSpatialReference> targetField, String targetTable, Map<F, TargetField<HanaSpatialReference>> fields) {
        // Display names and column names already in the import are reserved so date-part fields
        // avoid them; these sets are new, so names added to them by DateComponentUtils stay local
        // to this call.
        Set<String> usedFieldNames = fields.keySet().stream().map(Field::getName).collect(toSet());
        Set<String> usedFieldInternalNames = fields.values().stream().map(TargetField::getColumnName).collect(toSet());

        // A bare HanaField is enough, because the date-part helper reads only its name, type,
        // internal column name and alias.
        HanaField dateField = new HanaField.Builder(sourceField.getName(), sourceField.getType())
                .withInternalName(targetField.getColumnName())
                .withAlias(sourceField.getAlias())
                .build();
        return DateComponentUtils.createDateComponentFields(dateField, usedFieldNames, usedFieldInternalNames);
    }

    @Override
    protected Collection<String> createDatePartSql(List<HanaField> resultFields) {
        // Only fields whose role is a date part yield SQL, each as <expression> AS <quoted
        // internal name>, e.g. EXTRACT(YEAR FROM <quoted date column>) AS <quoted year field>;
        // fields with no role are skipped.
        return resultFields.stream().filter(f -> f.getRole() != null && f.getRole().isDatePart()).map(f -> f.getExpression() + " AS " + ENQUOTER.enquote(f.getInternalName())).collect(toList());
    }

    @Override
    protected List<String> getColumns(List<HanaField> fields) {
        // The result source exposes the generated internal column names, not the display names.
        return fields.stream().map(HanaField::getInternalName).collect(toList());
    }

    @Override
    protected HanaQuery createQuerySpec(String sql) {
        return HanaQuery.newInstance(sql);
    }

    /**
     * These three builders wrap a table, SQL over another source, or a join of two sources in the
     * HANA source type that the result dataset stores.
     */
    @Override
    protected SourceDatabase<HanaQuery> createSourceTable(CatalogTable table, List<String> columns) {
        return new HanaSourceTable(table, columns);
    }

    @Override
    protected SourceDatabase<HanaQuery> createSourceSql(SourceDatabase<HanaQuery> source, List<String> columns, HanaQuery querySpec) {
        return new HanaSourceSql(querySpec, columns, source);
    }

    @Override
    protected SourceDatabase<HanaQuery> createSourceJoin(HanaQuery query, SourceDatabase<HanaQuery> leftSource, SourceDatabase<HanaQuery> rightSource, JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions, Map<String, String> renamedColumns) {
        return new HanaSourceJoin(query, leftSource, rightSource, joinType, joinConditions, renamedColumns);
    }
}
