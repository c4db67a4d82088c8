/*
 * Builds a SQL Server dataset description from a feature service layer's admin metadata: its
 * fields, one entity type with optional subtypes and coded-value domains, and the query that reads
 * the table. create is the entry point; it escapes the table name, collects alphanumeric fields
 * (plain date fields get date-part children) plus an optional geometry field, derives the entity
 * type, then builds a SELECT whose extra columns compute the date parts and whose WHERE clause
 * joins the layer's definition query and a spatial filter. The lowerCaseFieldNames flag is applied
 * to field names, the display field, the object id field and the type id field alike, so the key
 * and type references keep matching the field list.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Format;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.expressions.StandardSQL;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.featurelayer.ViewLayerDefinition;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.CatalogId;
import com.esri.insights.portal.AdminFeatureServiceInfo;
import com.esri.insights.portal.AdminLayerInfo;
import com.esri.insights.portal.Layer;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.tools.FilterTool;
import com.esri.insights.sqlserver.utils.FieldCreator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class DatasetFromFeatureLayerFactory {
    private static final Logger LOG = LoggerFactory.getLogger(DatasetFromFeatureLayerFactory.class);
    /**
     * Matches identifiers already wrapped in square brackets, e.g. "[dbo]", so escapeIdentifier
     * leaves them as they are instead of quoting them a second time.
     */
    private static final Pattern ESCAPED = Pattern.compile("^\\[.*]$");

    private DatasetFromFeatureLayerFactory() {
    }

    /**
     * Keeps each visible field plus the display field even when it is hidden, then turns each into
     * a SqlServerField in layer order.
     */
    private static List<SqlServerField> createAlphanumericFields(Layer layer, CatalogId table, boolean lowerCaseFieldNames) {
        Collection<Field> layerFields = layer.getFields().stream()
                .filter(f -> f.isVisible() || f.getName().equals(layer.getDisplayField()))
                .collect(Collectors.toList());

        // Lowercasing uses the English locale so the result does not depend on the server's
        // default locale; the rebuilt name is also what later goes into each column's CatalogId.
        if (lowerCaseFieldNames) {
            layerFields = layerFields.stream()
                    .map(f -> new Field(
                            f.getName().toLowerCase(Locale.ENGLISH),
                            f.alias,
                            f.type,
                            null,
                            f.domain,
                            false,
                            true
                    ))
                    .collect(Collectors.toList());
        }
        // These accumulators are handed to FieldCreator.addDateParts, so they must live across the
        // whole loop and not be reset for each field.
        List<String> datePartSql = new ArrayList<>();
        Set<String> usedFieldNames = new HashSet<>();
        Set<String> usedInternalNames = new HashSet<>();
        List<SqlServerField> datasetFields = new ArrayList<>();
        for (Field field : layerFields) {
            // The sanitized name becomes the dataset field name, while the raw layer name is kept
            // as the internal name; both are registered before the field is built, so the current
            // field's names are already in the sets when addDateParts runs.
            String sanitizedName = FieldUtils.ArcGISNameSanitizer.cleanName(field.getName());
            usedFieldNames.add(sanitizedName);
            usedInternalNames.add(field.name);
            // Only date fields without a domain take this branch; a date field with a domain falls
            // through to the generic branch below and gets no date parts.
            if (field.getType() == FieldType.DATE && field.getDomain() == null) {
                // date fields get their component fields added alongside them
                SqlServerField dateField = new SqlServerField.Builder(sanitizedName, field.getType())
                        .withInternalName(field.name)
                        .withAlias(field.alias)
                        .withFormat(Format.TIMESTAMP)
                        .build();
                // The returned field replaces the local one and is appended only after the call,
                // so anything the call adds to datasetFields comes before the parent date field.
                dateField = FieldCreator.addDateParts(dateField, usedFieldNames, usedInternalNames, datePartSql, datasetFields);
                datasetFields.add(dateField);
            } else {
                CodedValueDomainDataset codedValueDomainDataset = null;
                // Only "codedValue" domains become a CodedValueDomainDataset; any other domain
                // type leaves the gdb domain null, and getDomains filters those nulls out.
                if (field.getDomain() != null && "codedValue".equals(field.getDomain().getType())) {
                    codedValueDomainDataset = new CodedValueDomainDataset(field.getDomain());
                }
                SqlServerField newField = new SqlServerField.Builder(sanitizedName, field.getType())
                        .withInternalName(field.name)
                        .withAlias(field.alias)
                        .withCatalogId(CatalogId.createColumn(table.getSchema(), table.getTable(), field.getName()))
                        .withLength(field.length)
                        .withGdbDomain(codedValueDomainDataset)
                        .build();
                datasetFields.add(newField);
            }
        }
        return datasetFields;
    }

    /**
     * Returns empty when the admin info has no geometry field or the layer has no geometry type,
     * so a non-spatial layer yields only alphanumeric fields.
     */
    private static Optional<SqlServerField> createGeometryField(Layer layer, CatalogId table, boolean lowerCaseFieldNames) {
        AdminLayerInfo adminLayerInfo = layer.getAdminLayerInfo();
        AdminFeatureServiceInfo.GeometryField geometryField = adminLayerInfo.getGeometryField();
        if (geometryField != null && layer.getGeometryType() != null) {
            Extent layerExtent = layer.getExtent();
            SpatialReferenceSqlServer spatialReference = createSpatialReference(layer);
            ExtentSqlServer extentSqlServer = new ExtentSqlServer(
                    layerExtent.getXmin(),
                    layerExtent.getYmin(),
                    layerExtent.getXmax(),
                    layerExtent.getYmax(),
                    spatialReference);

            String displayField = layer.getDisplayField();
            // The display field may be null, so it is lowercased only when present.
            if (displayField != null) {
                displayField = (lowerCaseFieldNames) ? displayField.toLowerCase(Locale.ENGLISH) : displayField;
            }

            SqlServerField field = new SqlServerField.Builder(geometryField.getName(), FieldType.GEOMETRY)
                    .withAlias("Location")
                    .withGeometryType(layer.getGeometryType())
                    .withSqlServerType(SqlServerType.GEOMETRY)
                    .withExtent(extentSqlServer)
                    .withDrawingInfo(layer.getDrawingInfo())
                    .withDisplayField(displayField)
                    .withCatalogId(CatalogId.createColumn(table.getSchema(), table.getTable(), geometryField.getName()))
                    .build();

            // Only the dataset name is lowercased here; the CatalogId built above keeps the
            // geometry column's original spelling.
            if (lowerCaseFieldNames) {
                field = new SqlServerField.Builder(field).withName(field.getName().toLowerCase(Locale.ENGLISH)).build();
            }
            return Optional.of(field);
        }
        return Optional.empty();
    }

    /**
     * Example: "Parcels" is passed to SqlServer.quoted, while "[Parcels]" comes back unchanged.
     */
    private static String escapeIdentifier(String identifier) {
        if (!ESCAPED.matcher(identifier).matches()) {
            return SqlServer.quoted(identifier);
        } else {
            return identifier;
        }
    }

    /**
     * Alphanumeric fields come first and the geometry field, if any, is last in the immutable
     * list.
     */
    private static List<SqlServerField> createFields(Layer layer, CatalogId table, boolean lowerCaseFieldNames) {
        ImmutableList.Builder<SqlServerField> fieldBuilder = ImmutableList.builder();
        fieldBuilder.addAll(createAlphanumericFields(layer, table, lowerCaseFieldNames));
        createGeometryField(layer, table, lowerCaseFieldNames).ifPresent(fieldBuilder::add);
        return fieldBuilder.build();
    }

    public static SqlServerDataset create(String connectorId, AdminFeatureServiceInfo adminFeatureServiceInfo, String featureLayerUrl,
                                          int layerId, boolean lowerCaseFieldNames) {
        Layer layer = adminFeatureServiceInfo.getLayer(layerId);
        String tableName = layer.getAdminLayerInfo().getTableName();
        String escapedTableName;
        // Splits on a literal dot and escapes each part, so "gis.dbo.Parcels" is rebuilt as three
        // separately escaped identifiers joined by dots.
        if (tableName.contains(".")) {
            String[] split = tableName.split("\\.");
            escapedTableName = Arrays.stream(split)
                    .map(DatasetFromFeatureLayerFactory::escapeIdentifier)
                    .collect(Collectors.joining("."));
        } else {
            escapedTableName = escapeIdentifier(tableName);
        }

        // The CatalogId is built from the raw table name, while the query text uses the escaped
        // form.
        List<SqlServerField> fields = createFields(layer, CatalogId.createTableFromString(tableName), lowerCaseFieldNames);
        // The object id field is lowercased the same way as the fields so the single-column key
        // names an existing field.
        String objectIdField = (lowerCaseFieldNames) ? layer.getObjectIdField().toLowerCase(Locale.ENGLISH) : layer.getObjectIdField();
        List<String> key = Collections.singletonList(objectIdField);

        List<EntityType<SqlServerField>> entityTypes = getEntityTypes(lowerCaseFieldNames, layer, fields, key);

        return new SqlServerDataset.Builder()
                .withQuerySpec(createQuerySpec(layer, escapedTableName, fields))
                .withConnectorId(connectorId)
                .withEntityTypes(entityTypes)
                .withName(layer.getName())
                .withState(State.LIVE)
                .withSourceItems(Collections.singleton(new SqlServerDataset.SourceFeatureLayerItem(adminFeatureServiceInfo.getServiceItemId(), featureLayerUrl, true)))
                .build();
    }

    /**
     * Always returns a one-element list; a subtype-aware entity type is built only when the layer
     * has both a type id field and at least one type.
     */
    private static List<EntityType<SqlServerField>> getEntityTypes(boolean lowerCaseFieldNames, Layer layer, List<SqlServerField> fields, List<String> key) {
        List<EntityType<SqlServerField>> entityTypes;

        if (layer.getTypeIdField() == null || layer.getTypes().isEmpty()) {
            entityTypes = Collections.singletonList(new EntityType<>(key, fields));
        } else {
            String typeIdField = (lowerCaseFieldNames) ? layer.getTypeIdField().toLowerCase(Locale.ENGLISH) : layer.getTypeIdField();

            Collection<SubtypeDataset> subtypes = layer.getTypes().stream()
                    .map(s -> {
                        // Each subtype's domain map is converted value by value into
                        // CodedValueDomainDataset, keeping the same keys.
                        Map<String, CodedValueDomainDataset> domainMap = s.getDomains().entrySet().stream()
                                .collect(Collectors.toMap(Map.Entry::getKey, e -> new CodedValueDomainDataset(e.getValue())));
                        return new SubtypeDataset(s.getId(), s.getName(), domainMap);
                    })
                    .collect(Collectors.toList());

            Collection<CodedValueDomainDataset> domains = getDomains(subtypes, fields);
            entityTypes = Collections.singletonList(new EntityType<>(key, fields, typeIdField, subtypes, domains));
        }
        return entityTypes;
    }

    /**
     * Collects the non-null field domains and the subtype domains (duplicates among subtypes
     * removed by equality), then keeps one domain per name; e.g. a field domain "Status" and a
     * subtype domain "Status" end up as a single entry.
     */
    private static Collection<CodedValueDomainDataset> getDomains(Collection<SubtypeDataset> gdbTypes, List<SqlServerField> fields) {
        Collection<CodedValueDomainDataset> fieldDomains = fields.stream()
                .map(SqlServerField::getGdbDomain)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        Collection<CodedValueDomainDataset> subtypeDomains = gdbTypes.stream()
                .map(s -> s.getGdbDomains().values())
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        return ListUtils.merge(fieldDomains, subtypeDomains).stream()
                .filter(StreamUtils.distinctByKey(CodedValueDomainDataset::getName))
                .collect(Collectors.toList());
    }

    /**
     * For each DATE field, finds the fields listed among its child field names and asks
     * DateComponentUtils for an aliased expression from the parent's internal name, the child's
     * role and the child's internal name; the expressions are joined with commas.
     */
    private static QuerySpecification createQuerySpec(Layer layer, String escapedTableName, Collection<SqlServerField> fields) {
        String datePartsSql = fields.stream()
                .filter(f -> f.getType() == FieldType.DATE)
                .flatMap(dateField -> fields.stream()
                        .filter(f -> dateField.getChildFields().contains(f.getName()))
                        .map(f -> DateComponentUtils.getExpressionWithAlias(dateField.getInternalName(), f.getRole(), f.getInternalName()))
                )
                .collect(Collectors.joining(","));
        QuerySpecification finalQuery;
        // The joined string is empty when there are no date fields or none has children, and then
        // the plain SELECT * is used; otherwise the result has the form "SELECT *,expr1,expr2 FROM
        // [dbo].[Parcels]".
        if (StringUtils.isEmpty(datePartsSql)) {
            finalQuery = new QuerySpecification("SELECT * FROM " + escapedTableName, null, null);
        } else {
            finalQuery = new QuerySpecification(String.format("SELECT *,%s FROM %s", datePartsSql, escapedTableName), null, null);
        }

        return addWhereClauseIfExist(finalQuery, layer, fields);
    }

    /**
     * Joins the attribute filter and the spatial filter with AND, attribute filter first, and
     * keeps the original WITH clauses; with neither filter the query is returned unchanged.
     */
    private static QuerySpecification addWhereClauseIfExist(QuerySpecification query, Layer layer, Collection<SqlServerField> fields) {
        List<String> whereComponents = new ArrayList<>();
        Set<QuerySpecification.Declare> declares = query.getDeclares();

        // A definition query that fails to parse is dropped here rather than added to the WHERE
        // clause.
        if (layer.getDefinitionQuery() != null) {
            String attributeFilterSQL = createAttributeFilterSQL(layer, fields);
            if (attributeFilterSQL != null) {
                whereComponents.add(attributeFilterSQL);
            }
        }

        if (layer.getViewLayerDefinition() != null) {
            QuerySpecification spatialFilterQuery = createSpatialFilterSQL(layer);
            // The spatial query's table source holds only the predicate text, and its DECLARE
            // statement has to travel with the final query so the variable named in the predicate
            // is defined.
            whereComponents.add(spatialFilterQuery.getTableSource());
            declares.addAll(spatialFilterQuery.getDeclares());
        }

        if (whereComponents.isEmpty()) {
            return query;

        } else {
            String whereClause = " WHERE " + String.join(" AND ", whereComponents);
            return new QuerySpecification(query.getTableSource() + whereClause, declares, query.getWiths());
        }
    }

    /**
     * Validates the definition query against the dataset fields; on CalculationException it logs
     * at info level and returns null, so dataset creation goes on without the filter. On success
     * the original text is returned, not a parsed form.
     */
    private static String createAttributeFilterSQL(Layer layer, Collection<SqlServerField> fields) {
        try {
            StandardSQL.parseExpression(layer.getDefinitionQuery(), fields);
        } catch (CalculationException e) {
            LOG.info("fails to parse view definition query", e);
            return null;
        }

        return layer.getDefinitionQuery();
    }

    /**
     * Fills the operator template's g1 placeholder with the quoted view field and g2 with the
     * geometry variable, and appends "= 1" so the spatial method's result becomes a predicate.
     */
    private static QuerySpecification createSpatialFilterSQL(Layer layer) {
        ViewLayerDefinition viewLayerDefinition = layer.getViewLayerDefinition();
        String field = viewLayerDefinition.getField();
        Geometry geometry = viewLayerDefinition.getGeometry();
        String opTemplate = FilterTool.getSpatialOperator(viewLayerDefinition.getOperator());
        // A generated name with the "g_" prefix keeps the variable distinct from other identifiers
        // in the statement.
        String var = SqlServer.generateRandomIdentifier("g_");
        SpatialReferenceSqlServer sr = createSpatialReference(layer);
        StringTemplate template = new StringTemplate(" " + opTemplate + " = 1")
                .put("g1", SqlServer.quoted(field))
                .put("g2", "@" + var);

        String declare = declare(var, geometry, sr);
        return new QuerySpecification(template.build(), Sets.newHashSet(new QuerySpecification.Declare(declare, null)), Collections.emptyList());
    }

    /**
     * The database SRID comes from the table extent's spatial reference and is null when either is
     * missing; wkid, latest wkid and WKT come from the layer extent, which is dereferenced without
     * a check, so the layer must carry an extent with a spatial reference.
     */
    private static SpatialReferenceSqlServer createSpatialReference(Layer layer) {
        AdminLayerInfo adminLayerInfo = layer.getAdminLayerInfo();
        Integer dbSrid;
        if (adminLayerInfo.getTableExtent() != null && adminLayerInfo.getTableExtent().getSpatialReference() != null) {
            dbSrid = adminLayerInfo.getTableExtent().getSpatialReference().getSdeSridRaw();
        } else {
            dbSrid = null;
        }
        Extent layerExtent = layer.getExtent();
        SpatialReference layerSpatialReference = layerExtent.getSpatialReference();
        return new SpatialReferenceSqlServer(layerSpatialReference.getWkid(),
                layerSpatialReference.getLatestWkid(),
                layerSpatialReference.getWkt(),
                dbSrid);
    }

    private static String declare(String name, Geometry geometry, SpatialReferenceSqlServer spatialReference) {
        MapGeometry mapGeometry = new MapGeometry(geometry, spatialReference.toCoreSpatialReference());
        String wkt = GeometryWktUtils.toWkt(mapGeometry);
        String template = "DECLARE @${name} geometry = geometry::STGeomFromText('${wkt}', ${srid})";
        return new StringTemplate(template)
                .put("name", name)
                .put("wkt", wkt)
                .put("srid", spatialReference.getDatabaseSRID())
                .build();
    }

}
