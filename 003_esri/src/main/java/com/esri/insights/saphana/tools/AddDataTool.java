/*
 * Turns a catalog table in a HANA database into a live dataset with one entity type and hands it
 * to the result receiver. execute resolves the table and its details and picks key fields from the
 * first location definition or from the table's own keys. buildFields then calls createField for
 * each column, which may run row-count and spatial extent queries. getResultEntity attaches
 * subtype and coded-value-domain metadata. The source is either the plain table or SQL that adds
 * date component columns, and tables with no keys are only accepted for copies, where a row-number
 * column is generated as the key.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.AddDataParameters;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.catalog.Column;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.AdvancedCatalogColumn;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.catalog.CatalogTableDetails;
import com.esri.insights.connectors.FieldNameService;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.saphana.DateComponentUtils;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.catalog.HanaCatalogService;
import com.esri.insights.saphana.catalog.HanaColumn;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaFieldType;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AddDataTool implements Tool {
    /**
     * Row count above which a round-earth geometry extent is computed from a TABLESAMPLE instead
     * of the whole table.
     */
    private final static int TABLESAMPLE_CUTOFF = 100000;
    private final static double PERCENT = 100.0;
    /**
     * Only the data part of the tool parameters is kept; execute and buildFields read the catalog
     * id, location definitions, copy flag and connector id from it.
     */
    private final AddDataParameters.Data parameters;
    private final HanaCatalogService catalogService;
    private HanaExtentService extentService;
    private HanaSQLRunner sqlRunner;

    public AddDataTool(AddDataParameters toolParameters, HanaCatalogService catalogService, HanaSQLRunner hanaRunner) {
        this.parameters = toolParameters.getParams().getData();
        this.catalogService = catalogService;
        this.sqlRunner = hanaRunner;
        // The extent service is built on the same runner that getCount uses.
        this.extentService = new HanaExtentService(hanaRunner);
    }

    private static String createQuery(CatalogTable table) {
        // The enquoted table reference is the base query that createField wraps for count queries
        // and extends with TABLESAMPLE for extent queries.
        return String.format("SELECT * FROM %s", IdentifierEnquoterHANA.ENQUOTER.enquote(table));
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, final CancellationService cancellationService) {
        // The catalog id comes from the request, so the table is resolved through the catalog
        // service's untrusted-source path before its columns and keys are read.
        CatalogTable table = catalogService.createTableFromUntrustedSource(parameters.getCatalogId());
        CatalogTableDetails<HanaColumn> tableDetails = catalogService.getTableDetails(table);

        Set<String> keyFieldIds = new HashSet<>();
        // Only the first location definition's key fields are used; without any definitions the
        // table's own keys apply.
        if (parameters.getLocationDefinitions().isEmpty()) {
            keyFieldIds.addAll(tableDetails.getKeys());
        } else {
            keyFieldIds.addAll(parameters.getLocationDefinitions().get(0).getKeyFields());
        }
        // With no keys at all, a dataset is only produced for a copy, which gets a generated
        // row-number key; any other request fails with UnsupportedOperationException.
        if (keyFieldIds.isEmpty()) {
            if (parameters.isForCopy()) {
                generateSequenceKeyFieldDataset(resultReceiver, table, tableDetails, cancellationService);
            } else {
                throw new UnsupportedOperationException("AddData empty key fields require forCopy");
            }
        } else {
            String baseQuery = createQuery(table);
            List<HanaField> fields = buildFields(tableDetails.getColumns(), baseQuery, cancellationService);
            // Maps catalog column id to field so key ids can be turned into field names; fields
            // without a catalog id are left out, and two fields sharing a catalog id would make
            // toMap throw IllegalStateException.
            Map<String, HanaField> fieldsById = fields.stream()
                    .filter(f -> f.getCatalogId() != null)
                    .collect(Collectors.toMap(f -> f.getCatalogId().getId(), f -> f));

            // Key ids are translated to the field names produced by createField, which may differ
            // from the column names, because the entity type refers to fields by name.
            Collection<String> keyFields = keyFieldIds.stream()
                    .map(fieldsById::get)
                    .map(AbstractField::getName)
                    .collect(Collectors.toList());

            EntityType<HanaField> entityType = getResultEntity(table, tableDetails, keyFields, fields);

            // An empty result means no date component expressions are needed and the table can be
            // read directly.
            Collection<String> datePartSql = DateComponentUtils.createDateComponentSql(fields);

            // Internal names of the entity's fields decide which columns the source exposes, so
            // geometry columns skipped in buildFields are not returned.
            List<String> finalColumns = entityType.getFields()
                    .stream()
                    .map(HanaField::getInternalName)
                    .collect(Collectors.toList());

            SourceDatabase<HanaQuery> source;

            if (datePartSql.isEmpty()) {
                source = new HanaSourceTable(table, finalColumns);
            } else {
                // Date component expressions are appended after all table columns, e.g. SELECT *,
                // <expr1>, <expr2> FROM <table>.
                String query = String.format("SELECT *, %s FROM %s", StringUtils.join(datePartSql, ", "),
                        IdentifierEnquoterHANA.ENQUOTER.enquote(table));

                HanaQuery querySpec = new HanaQuery(query, Collections.emptyList());

                List<String> tableColumns = tableDetails.getColumns()
                        .stream().map(Column::getName)
                        .collect(Collectors.toList());

                // The source table lists every catalog column, while finalColumns limits what the
                // SQL source returns.
                HanaSourceTable sourceTable = new HanaSourceTable(table, tableColumns);
                source = new HanaSourceSql(querySpec, finalColumns, sourceTable);
            }

            resultReceiver.update(
                    new HanaDataset.Builder()
                            .withConnectorId(parameters.getRelationalCatalogService())
                            .withEntityTypes(Collections.singletonList(entityType))
                            .withName(table.getName())
                            .withState(State.LIVE)
                            .withSource(source)
                            .build());
        }
    }

    private void generateSequenceKeyFieldDataset(ResultReceiver resultReceiver, CatalogTable table,
                                                 CatalogTableDetails<HanaColumn> tableDetails,
                                                 CancellationService cancellationService) {
        List<HanaColumn> columns = tableDetails.getColumns();
        Set<String> colNames = columns.stream().map(Column::getName).collect(Collectors.toSet());

        List<HanaField> fields = new ArrayList<>();
        String baseQuery = createQuery(table);
        // The generated key name is derived from "id" against the existing column names so it does
        // not collide with a real column.
        String newColumnId = HanaUtils.getValidFieldName("id", colNames);
        // The key field comes first and carries a catalog id, so it is not picked up as a date
        // component when the outer select is built below.
        fields.add(new HanaField.Builder(newColumnId, FieldType.INT)
                .withInternalName(newColumnId).withAlias(newColumnId)
                .withCatalogID(CatalogId.createColumn(table.getSchema(), table.getName(), newColumnId)).build());
        fields.addAll(buildFields(tableDetails.getColumns(), baseQuery, cancellationService));

        EntityType<HanaField> entityType = getResultEntity(table, tableDetails, List.of(newColumnId), fields);

        // ROW_NUMBER() OVER() numbers rows 1, 2, 3 and so on with no defined order, giving each
        // row of this query a distinct key; all table columns are listed explicitly after it.
        String query = new StringTemplate("SELECT ROW_NUMBER() OVER() AS ${id}, ${columns} FROM ${schema}.${table}")
                .put("id", IdentifierEnquoterHANA.ENQUOTER.enquote(newColumnId))
                .put("columns", columns.stream().map(Column::getName)
                        .map(IdentifierEnquoterHANA.ENQUOTER::enquote)
                        .collect(Collectors.joining(",")))
                .put("schema", IdentifierEnquoterHANA.ENQUOTER.enquote(table.getSchema()))
                .put("table", IdentifierEnquoterHANA.ENQUOTER.enquote(table.getName()))
                .build();

        // The ", " prefix lets the joined expressions follow t.* directly, and the empty value
        // leaves the query unchanged when there are no date components.
        StringJoiner joiner = new StringJoiner(", ", ", ", "").setEmptyValue("");
        // Fields without a catalog id are the derived date components; each becomes its expression
        // AS its quoted internal name.
        entityType.getFields().stream()
                .filter(f -> f.getCatalogId() == null)
                .map(f -> f.getExpression() + " AS " + IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()))
                .forEach(joiner::add);

        if (!joiner.toString().isEmpty()) {
            // Wraps the row-number query so the date expressions can use its columns, e.g. SELECT
            // t.* , <expr> AS <name> FROM (SELECT ROW_NUMBER() ...) t.
            query = StringTemplate.format("SELECT t.* ${dateParts} FROM (${query}) t")
                    .put("query", query)
                    .put("dateParts", joiner.toString())
                    .build();
        }

        HanaQuery querySpec = new HanaQuery(query, Collections.emptyList());
        List<String> tableColumns = tableDetails.getColumns()
                .stream().map(Column::getName)
                .collect(Collectors.toList());

        HanaSourceTable sourceTable = new HanaSourceTable(table, tableColumns);
        List<String> finalColumns = entityType.getFields()
                .stream()
                .map(HanaField::getInternalName)
                .collect(Collectors.toList());

        HanaSourceSql source = new HanaSourceSql(querySpec, finalColumns, sourceTable);

        resultReceiver.update(
                new HanaDataset.Builder()
                        .withConnectorId(parameters.getRelationalCatalogService())
                        .withEntityTypes(Collections.singletonList(entityType))
                        .withState(State.LIVE)
                        .withName(table.getName())
                        .withSource(source)
                        .build());
    }

    private EntityType<HanaField> getResultEntity(CatalogTable table, CatalogTableDetails<HanaColumn> tableDetails,
                                                  Collection<String> keyFields, List<HanaField> fields) {
        // Keys are internal names lowercased with Locale.ENGLISH so case folding does not depend
        // on the default locale; only fields whose role is null are included, and two names equal
        // after lowercasing would make toMap throw.
        Map<String, String> columnFieldNameMap = fields.stream()
                .filter(f -> f.getRole() == null)
                .collect(Collectors.toMap(f -> f.getInternalName().toLowerCase(Locale.ENGLISH),
                        AbstractField::getName));

        String subtypeField = catalogService.getSubtypeField(table, columnFieldNameMap);
        // Subtypes are only looked up when a subtype field exists; otherwise the collection stays
        // empty and the else branch runs.
        Collection<SubtypeDataset> subtypeDatasets = subtypeField != null ?
                catalogService.getSubtypes(table, tableDetails, columnFieldNameMap) : Collections.emptyList();

        if (!subtypeDatasets.isEmpty()) {
            // With subtypes, fields may receive domains shared by all subtypes, and the domain
            // list combines column and subtype domains.
            List<HanaField> updatedFields = getUpdatedFields(fields, subtypeDatasets);
            Collection<CodedValueDomainDataset> domains = getDomains(subtypeDatasets, tableDetails);
            return new EntityType<>(keyFields, updatedFields, subtypeField, subtypeDatasets, domains);
        } else {
            // Without subtypes, domains come only from the columns, and the subtype field is
            // passed as null.
            Collection<CodedValueDomainDataset> domains = tableDetails.getColumns().stream()
                    .map(AdvancedCatalogColumn::getGdbDomain).filter(Objects::nonNull)
                    .collect(Collectors.toList());
            return new EntityType<>(keyFields, fields, null, subtypeDatasets, domains);
        }
    }

    /**
     * Copies a subtype domain onto a field only when every subtype assigns a domain with the same
     * name to that attribute and the field has no domain yet.
     */
    private static List<HanaField> getUpdatedFields(List<HanaField> fields, Collection<SubtypeDataset> subtypeDatasets) {
        // Gets attributes that have a domain that should be applied to all subtypes
        Map<String, CodedValueDomainDataset> attributeDomains = subtypeDatasets.stream()
                .map(s -> s.getGdbDomains().entrySet())
                .flatMap(Collection::stream)
                .filter(StreamUtils.distinctByKey(Map.Entry::getKey))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        Map<String, CodedValueDomainDataset> attributesToUpdate = new HashMap<>();
        for (Map.Entry<String, CodedValueDomainDataset> entry : attributeDomains.entrySet()) {
            // Counts subtypes whose domain for this attribute has the same name as the first one
            // seen. Example: three subtypes mapping status to A, A and B, with A seen first, give
            // a count of 2, not 3, so status is not updated.
            long count = subtypeDatasets.stream()
                    .map(s -> s.getGdbDomains().entrySet())
                    .flatMap(Collection::stream)
                    .filter(f -> f.getKey().equals(entry.getKey()) && f.getValue().getName().equals(entry.getValue().getName()))
                    .count();
            if (count == subtypeDatasets.size()) {
                attributesToUpdate.put(entry.getKey(), entry.getValue());
            }
        }

        return fields.stream().map(f -> {
            // Attributes are matched against the field name, not the internal name, and an
            // existing field domain is never overwritten.
            if (attributesToUpdate.containsKey(f.getName()) && f.getGdbDomain() == null) {
                return new HanaField.Builder(f).withGdbDomain(attributesToUpdate.get(f.getName())).build();
            }
            return f;
        }).collect(Collectors.toList());
    }

    /**
     * Combines column domains with the domains of every subtype, drops nulls and keeps one domain
     * per name, so a domain reused by several subtypes appears once.
     */
    private static Collection<CodedValueDomainDataset> getDomains(Collection<SubtypeDataset> gdbTypes, CatalogTableDetails<HanaColumn> tableDetails) {
        Collection<CodedValueDomainDataset> columnDomains = tableDetails.getColumns().stream()
                .map(AdvancedCatalogColumn::getGdbDomain).filter(Objects::nonNull).collect(Collectors.toList());
        Collection<CodedValueDomainDataset> subtypeDomains = gdbTypes.stream()
                .filter(f -> f.getGdbDomains() != null).map(s -> s.getGdbDomains().values())
                .flatMap(Collection::stream).collect(Collectors.toList());
        return ListUtils.merge(columnDomains, subtypeDomains).stream().filter(Objects::nonNull)
                .filter(StreamUtils.distinctByKey(CodedValueDomainDataset::getName)).collect(Collectors.toList());
    }

    private List<HanaField> buildFields(List<HanaColumn> columns, String query,
                                        CancellationService cancellationService) {
        List<HanaField> fields = new ArrayList<>(columns.size());

        for (HanaColumn hanaColumn : columns) {
            // Geometry columns are kept only when some location definition names the column id as
            // its geo field; the others are left out of the fields and so out of the dataset.
            if (hanaColumn.getType() == FieldType.GEOMETRY) {
                boolean requested = parameters.getLocationDefinitions()
                        .stream().map(AddDataParameters.LocDef::getGeoField)
                        .anyMatch(geoField -> geoField.equals(hanaColumn.getId()));

                if (!requested) {
                    continue;
                }
            }

            // Passing the fields built so far keeps each new field name distinct from earlier
            // field names.
            HanaField field = createField(hanaColumn, query, fields, cancellationService);
            List<HanaField> dateComponents = new ArrayList<>();

            // Date columns without a coded-value domain get date component fields, which are added
            // right after their parent and listed as its child fields.
            if (hanaColumn.getType().isDateType() && hanaColumn.getGdbDomain() == null) {
                // Name sets come from the earlier fields so the component fields avoid their names
                // and internal names.
                Set<String> usedFieldNames = fields.stream().map(Field::getName).collect(Collectors.toSet());
                Set<String> usedFieldInternalNames = fields.stream()
                        .map(HanaField::getInternalName).collect(Collectors.toSet());

                dateComponents.addAll(DateComponentUtils.createDateComponentFields(
                        new HanaField.Builder(field.getName(), hanaColumn.getType())
                                .withInternalName(field.getInternalName()).build(),
                        usedFieldNames, usedFieldInternalNames));

                field = new HanaField.Builder(field)
                        .withChildFields(dateComponents.stream().map(AbstractField::getName).collect(Collectors.toList()))
                        .build();
            }

            fields.add(field);
            fields.addAll(dateComponents);
        }

        // The display field is chosen from the complete list and then set on each geometry field,
        // which is why geometry fields are rebuilt after the loop.
        String displayField = FieldUtils.getDisplayField(fields);

        return fields.stream().map(f -> {
            if (f.getType() == FieldType.GEOMETRY) {
                return new HanaField.Builder(f).withDisplayField(displayField).build();
            } else {
                return f;
            }
        }).collect(Collectors.toList());
    }

    private HanaField createField(HanaColumn column, String query, List<HanaField> usedFields,
                                  CancellationService cancellationService) {
        // The field name is adjusted to be unique among usedFields, while alias and internal name
        // keep the raw column name.
        String fieldName = FieldNameService.getValidUnescapedFieldName(
                column.getName(), usedFields.stream().map(AbstractField::getName).collect(Collectors.toSet()));

        HanaField.Builder builder = new HanaField.Builder(fieldName, column.getType())
                .withAlias(column.getName())
                .withInternalName(column.getName())
                .withCatalogID(column.getCatalogId())
                .withGdbDomain(column.getGdbDomain());

        // Only geometry columns with a spatial reference get an extent; a geometry column without
        // one takes the else branch and its default type.
        if (column.getType() == FieldType.GEOMETRY && column.getSpatialReference() != null) {

            String extentSourceQuery = query;
            int numRows;
            // The row count is queried only for round-earth references, because && calls getCount
            // only after the SRS check passes; other references always compute the extent over the
            // whole query.
            if (column.getSpatialReference().getSrsType() == HanaSpatialReference.SrsType.ROUND_EARTH &&
                (numRows = getCount(query, cancellationService)) > TABLESAMPLE_CUTOFF) {
                // Sampling percentage that keeps roughly TABLESAMPLE_CUTOFF rows
                double sampleSize = 10000000 / (double)numRows ;
                // Example: 400,000 rows give 10000000 / 400000 = 25.0, so a 25 percent sample of
                // about 100,000 rows feeds the extent.
                extentSourceQuery = String.format("%s TABLESAMPLE SYSTEM(%s)", query, sampleSize);
            }

            builder.withGeometryType(column.getGeometryType())
                    .withHanaFieldType(HanaFieldType.ST_GEOMETRY)
                    .withExtent(extentService.calculateExtent(
                            extentSourceQuery, column.getName(), column.getSpatialReference(), cancellationService));
        } else {
            builder.withHanaFieldType(HanaFieldType.defaultTypeOf(column.getType()));
        }

        return builder.build();
    }

    private int getCount(String baseQuery, CancellationService cancellationService){
        // Wrapping the base query as a subquery counts exactly the rows the extent query would
        // read.
        String countAll = String.format("SELECT COUNT(*) FROM (%s) a", baseQuery);
        HanaQuery query = new HanaQuery(countAll, Collections.emptyList());
        return sqlRunner.runQuery(query, rs -> {
            // COUNT(*) returns one row, so a missing row is reported as an error; getInt limits
            // the count to the int range.
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw InsightsException.unknown("error in querying table size");
            }
        }, cancellationService);
    }

}
