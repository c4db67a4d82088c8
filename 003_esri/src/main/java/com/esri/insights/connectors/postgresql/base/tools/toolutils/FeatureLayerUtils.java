/*
 * Turns a hosted feature layer's admin metadata into a live Postgres dataset, and checks layer
 * URLs and layer filters along the way. getInfo parses the layer URL and asks the portal whether
 * the service has a private URL. Only then does it fetch the admin service info. addAsDataset
 * takes that info and a layer id and converts the visible, supported layer fields into
 * PostgresFields, splitting date fields that have no domain into date part fields. It then builds
 * a SELECT over the quoted backing table, with date part expressions and a WHERE clause drawn from
 * the layer's definition query and view spatial filter. Finally it appends the geometry field and
 * wraps everything in one entity type with subtypes and domains.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.AdvancedField;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.CalculationException;
import com.esri.insights.api.expressions.StandardSQL;
import com.esri.insights.api.expressions.StandardSQLLexer;
import com.esri.insights.api.expressions.StandardSQLParser;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.featurelayer.ViewLayerDefinition;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.portal.AdminFeatureServiceInfo;
import com.esri.insights.portal.Layer;
import com.esri.insights.portal.SourceFeatureLayer;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class FeatureLayerUtils {
    /**
     * Two casings of the derived length and area column names. excludeWhenPublish matches all four
     * ignoring case, and SHAPE__LENGTH and SHAPE__AREA also stand in for st_length and st_area
     * calls during local definition query validation.
     */
    public static final String SHAPE__LENGTH = "SHAPE__Length";
    public static final String SHAPE__AREA = "SHAPE__Area";
    public static final String SHAPE_LENGTH = "shape_length";
    public static final String SHAPE_AREA = "shape_area";
    private static final Logger LOG = LoggerFactory.getLogger(FeatureLayerUtils.class);
    /**
     * Anchored and case-insensitive. Group featureServiceUrl is everything up to and including
     * /FeatureServer, and group id is the trailing digits, so a URL ending in /FeatureServer/3
     * gives id 3. A trailing slash or a query string makes the match fail.
     */
    private static final Pattern FEATURE_LAYER_URL_PATTERN = Pattern.compile("^(?<featureServiceUrl>https?://.*/rest/services/.*/FeatureServer)/(?<id>\\d+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Built once and reused by getInfo to deserialize each admin response into
     * AdminFeatureServiceInfo.
     */
    private static final JsonUtils.JsonReader ADMIN_FEATURE_SERVICE_INFO_JSON_READER = JsonUtils.readerFor(AdminFeatureServiceInfo.class);

    private FeatureLayerUtils() {
    }

    /**
     * Compares ignoring case, so a field named Shape__Length or SHAPE_AREA also counts as derived
     * and is reported as excluded.
     */
    public static boolean excludeWhenPublish(PostgresField f) {
        return SHAPE__LENGTH.equalsIgnoreCase(f.getName()) || SHAPE__AREA.equalsIgnoreCase(f.getName()) ||
                SHAPE_LENGTH.equalsIgnoreCase(f.getName()) || SHAPE_AREA.equalsIgnoreCase(f.getName());
    }

    /**
     * Field order in the result is: mapped alphanumeric and date part fields in layer order, then
     * the geometry field if there is one. The column list handed to the source follows that same
     * order. fieldMapper may rename each field; it receives the layer field and the names of all
     * layer fields.
     */
    public static PostgresDataset addAsDataset(SQLRunner sqlRunner,
                                               AdminFeatureServiceInfo adminFeatureServiceInfo,
                                               String featurerLayerUrl,
                                               int layerId,
                                               String connectorID,
                                               SpatialType spatialType,
                                               @Nullable BiFunction<Field, Set<String>, Field> fieldMapper) {
        // A null mapper becomes the identity mapping, so the wrapping lambda below can call it
        // unconditionally.
        if (fieldMapper == null) {
            fieldMapper = (layerField, allLayerFieldNames) -> layerField;
        }

        final Layer layer = adminFeatureServiceInfo.getLayer(layerId);
        final String tableName = layer.getAdminLayerInfo().getTableName();

        final List<PostgresField> fields = new ArrayList<>();
        // The lambda below cannot assign a local variable, so the object id field's mapped name is
        // recorded in this holder. It stays null if no visible, supported field carries the
        // layer's objectIdField name.
        final AtomicReference<String> objectIdField = new AtomicReference<>();

        // fieldMapper was reassigned above, and a lambda may capture only effectively final
        // locals, hence this copy.
        final BiFunction<Field, Set<String>, Field> finalFieldMapper = fieldMapper;
        fields.addAll(createHostedPostgresAlphanumericFields(layer, tableName, (layerField, allFields) -> {
            final Field finalField = finalFieldMapper.apply(layerField, allFields);
            // Matches on the original layer field name but records the mapped name, so the entity
            // key follows any renaming done by the mapper.
            if (layer.getObjectIdField().equals(layerField.getName())) {
                objectIdField.set(finalField.getName());
            }
            return finalField;
        }));

        // all of the info needed to build the SQL for this source
        String escapedTableName;
        // A qualified name is quoted part by part, so owner.roads becomes the quoted owner, a dot,
        // then the quoted roads, rather than one quoted identifier containing a dot.
        if (tableName.contains(".")) {
            final String[] split = tableName.split("\\.");
            escapedTableName = Arrays.stream(split)
                    .map(IdentifierEnquoterPostgres.ENQUOTER::enquote)
                    .collect(Collectors.joining("."));
        } else {
            escapedTableName = IdentifierEnquoterPostgres.ENQUOTER.enquote(tableName);
        }

        // Extra select expressions for the date part fields found in fields. With two expressions
        // e1 and e2 the SQL reads SELECT *, e1, e2 FROM the table; with none it is a plain SELECT
        // *.
        final Collection<String> datePartSql = AddDataUtils.createSQLforDateFields(fields);
        String datasetSql;
        if (ListUtils.isEmpty(datePartSql)) {
            datasetSql = String.format("SELECT * FROM %s", escapedTableName);
        } else {
            datasetSql = String.format("SELECT *, %s FROM %s",
                    StringUtils.join(datePartSql, ", "), escapedTableName);
        }
        // createWhereClause returns either an empty string or text starting with " WHERE ", so
        // plain concatenation is enough.
        datasetSql += createWhereClause(sqlRunner, layer, spatialType);

        // The geometry field is added only after the date SQL is built, so it never reaches
        // createSQLforDateFields; it is present only when the layer has both a geometry field and
        // a geometry type.
        createHostedPostgresGeometryField(layer, spatialType).ifPresent(fields::add);
        final EntityType<PostgresField> entityType = getEntityType(layer, objectIdField, fields);

        final String itemId = adminFeatureServiceInfo.getServiceItemId();
        final SourceFeatureLayer sourceLayer = new SourceFeatureLayer(itemId, featurerLayerUrl, true);
        final PostgresQuerySpec querySpec = new PostgresQuerySpec(datasetSql);
        // The column list is taken from the entity type's fields by internal name, so it includes
        // date part columns and the geometry column's unqualified name.
        final List<String> finalColumns = entityType.getFields().stream().map(PostgresField::getInternalName).collect(Collectors.toList());
        final PostgresSourceSql source = new PostgresSourceSql(querySpec, finalColumns, sourceLayer);

        return new PostgresDataset.Builder()
                .withName(layer.getName())
                .withConnectorId(connectorID)
                .withEntityTypes(Collections.singletonList(entityType))
                .withSourceItems(Collections.singletonList(new PostgresDataset.SourceFeatureLayerItem(adminFeatureServiceInfo.getServiceItemId(), featurerLayerUrl, true)))
                .withState(State.LIVE)
                .withSource(source)
                .build();
    }

    /**
     * Without a type id field, or with no types, the object id is the only key and no subtypes are
     * set. Otherwise each layer type's domains are wrapped as CodedValueDomainDataset under the
     * same keys, and the subtypes go in together with the domains merged from fields and subtypes.
     */
    private static EntityType<PostgresField> getEntityType(Layer layer, AtomicReference<String> objectIdField, List<PostgresField> fields) {
        final EntityType<PostgresField> entityType;

        if (layer.getTypeIdField() == null || layer.getTypes().isEmpty()) {
            entityType = new EntityType<>(Collections.singletonList(objectIdField.get()), fields);
        } else {
            final Collection<SubtypeDataset> subtypes = layer.getTypes().stream().map(s -> {
                final Map<String, CodedValueDomainDataset> domainMap = s.getDomains()
                        .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new CodedValueDomainDataset(e.getValue())));
                return new SubtypeDataset(s.getId(), s.getName(), domainMap);
            }).collect(Collectors.toList());

            final Collection<CodedValueDomainDataset> domains = getDomains(subtypes, fields);
            entityType =
                    new EntityType<>(Collections.singletonList(objectIdField.get()),
                            fields,
                            layer.getTypeIdField(),
                            subtypes,
                            domains);
        }
        return entityType;
    }

    /**
     * Field domains are gathered from each field's gdbDomain, skipping nulls. Subtype domains are
     * flattened from every subtype and reduced with distinct(), which relies on
     * CodedValueDomainDataset equality. The merged list is then filtered with distinctByKey on the
     * domain name.
     */
    private static Collection<CodedValueDomainDataset> getDomains(Collection<SubtypeDataset> gdbTypes, List<PostgresField> fields) {
        final Collection<CodedValueDomainDataset> fieldDomains = fields.stream()
                .map(AdvancedField::getGdbDomain)
                .filter(Objects::nonNull).collect(Collectors.toList());

        final Collection<CodedValueDomainDataset> subtypeDomains = gdbTypes.stream().map(s -> s.getGdbDomains().values())
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        return ListUtils.merge(fieldDomains, subtypeDomains).stream()
                .filter(StreamUtils.distinctByKey(CodedValueDomainDataset::getName))
                .collect(Collectors.toList());
    }

    /**
     * Creates Postgres-specific fields from the metadata of the feature layer.
     */
    public static List<PostgresField> createHostedPostgresAlphanumericFields(
            Layer layer,
            String tableName,
            @Nullable BiFunction<Field, Set<String>, Field> fieldProvider) {

        // A null provider becomes the identity mapping, so the loop can apply it without checking.
        if (fieldProvider == null) {
            fieldProvider = (layerField, allLayerFieldNames) -> layerField;
        }

        // Holds every layer field name, hidden ones included, and is passed to the date part
        // builder together with usedInternalNames. The internal name set grows as each kept field
        // is visited.
        final Set<String> usedFieldNames = layer.getFields().stream().map(Field::getName).collect(Collectors.toSet());
        final Set<String> usedInternalNames = new HashSet<>();
        final List<PostgresField> datasetFields = new ArrayList<>();

        // A field is kept only if its type is supported and it is either visible or the layer's
        // display field. A hidden display field is still kept; a null display field matches
        // nothing.
        final List<Field> visibleFields = layer.getFields().stream()
                .filter(layerField -> layerField.getType().isSupported())
                .filter(layerField -> layerField.isVisible() || layerField.getName().equals(layer.getDisplayField()))
                .collect(Collectors.toList());

        for (Field field : visibleFields) {
            // The internal name is the last dot-separated segment of the original, unmapped name,
            // so owner.t.city gives city. The mapped name becomes the dataset field name.
            final String internalName = getUnqualifiedFieldName(field.getName());
            usedInternalNames.add(internalName);
            // A fresh set of all layer field names is built for each call to the provider.
            final Field finalField = fieldProvider.apply(field, layer.getFields().stream().map(Field::getName).collect(Collectors.toSet()));
            final String layerFieldAlias = finalField.getAlias();

            // The dataset type comes from the original layer field, not from the mapped one.
            final FieldType datasetFieldType = FieldConverter.getDatasetFieldType(field);

            // note: fields with domains will be reported as codes that map to domain values in the gdbDomain
            // so it should not be treated as a date part field
            if (field.getType() == EsriFieldType.DATE && field.getDomain() == null) {
                // Date part fields get names derived from the mapped name and internal names
                // derived from the internal name, checked against the used name sets.
                final List<PostgresField> datePartFields = DateComponentUtils.createDateComponentFields(
                        finalField.getName(),
                        internalName,
                        layerFieldAlias,
                        tableName,
                        usedFieldNames,
                        usedInternalNames,
                        datasetFieldType);

                // The parent field refers to its date parts by their dataset names.
                final List<String> childFields = datePartFields.stream().map(PostgresField::getName).collect(Collectors.toList());

                // add the original date-time field
                final PostgresField dateField = new PostgresField.Builder(finalField.getName(), datasetFieldType)
                        .withInternalName(internalName)
                        .withAlias(layerFieldAlias)
                        .withChildFields(childFields)
                        .withTable(tableName)
                        .build();

                // The parent date field goes into the list just before its parts.
                datasetFields.add(dateField);
                // add the date part fields
                datasetFields.addAll(datePartFields);

            } else {
                CodedValueDomainDataset codedValueDomainDataset = null;
                // Only a codedValue domain is carried over; any other domain type leaves gdbDomain
                // null. A DATE field that has any domain also ends up in this branch.
                if (field.getDomain() != null && "codedValue".equals(field.getDomain().getType())) {
                    codedValueDomainDataset = new CodedValueDomainDataset(field.getDomain());
                }

                datasetFields.add(new PostgresField.Builder(finalField.getName(), datasetFieldType)
                        .withAlias(layerFieldAlias)
                        .withTable(tableName)
                        .withLength(field.getLength())
                        .withInternalName(internalName)
                        .withGdbDomain(codedValueDomainDataset)
                        .build());
            }
        }
        return datasetFields;
    }

    /**
     * Present only when the admin info has a geometry field and the layer reports a geometry type.
     * The layer extent's coordinates, wkid, latestWkid and wkt are combined with the table
     * extent's getSdesrid value into one spatial reference. The alias is always Location.
     */
    private static Optional<PostgresField> createHostedPostgresGeometryField(Layer layer, SpatialType spatialType) {
        final AdminFeatureServiceInfo.GeometryField geometryField = layer.getAdminLayerInfo().getGeometryField();

        if (geometryField != null && layer.getGeometryType() != null) {
            final String fieldName = getUnqualifiedFieldName(geometryField.getName());

            final SpatialReferenceSde tableSpatialReference = layer.getAdminLayerInfo().getTableExtent().getSpatialReference();
            final Extent layerExtent = layer.getExtent();
            final SpatialReference layerSpatialReference = layerExtent.getSpatialReference();

            final SpatialReferenceSde resultSR = new SpatialReferenceSde(
                    layerSpatialReference.getWkid(),
                    layerSpatialReference.getLatestWkid(),
                    layerSpatialReference.getWkt(),
                    tableSpatialReference.getSdesrid());

            final ExtentSde extent =
                    new ExtentSde(layerExtent.getXmin(),
                            layerExtent.getYmin(),
                            layerExtent.getXmax(),
                            layerExtent.getYmax(),
                            resultSR);

            final PostgresField field = new PostgresField.Builder(fieldName, FieldType.GEOMETRY)
                    .withAlias("Location")
                    .withGeometryType(layer.getGeometryType())
                    .withExtent(extent)
                    .withDrawingInfo(layer.getDrawingInfo())
                    .withDisplayField(layer.getDisplayField())
                    .withSpatialType(spatialType)
                    .build();

            return Optional.of(field);
        }

        return Optional.empty();
    }

    /**
     * Returns the last dot-separated segment, so a.b gives b and a name without dots comes back
     * unchanged. split drops trailing empty strings, so a. gives a.
     */
    private static String getUnqualifiedFieldName(String fieldName) {
        final String[] split = fieldName.split("\\.");
        return split[split.length - 1];
    }

    /**
     * Returns the layer number from the layer URL
     *
     * @param featureLayerUrl the layer URL
     * @return the layer number
     */
    public static int getLayerId(String featureLayerUrl) {
        // The id group holds only digits, but a value beyond int range still makes parseInt throw
        // NumberFormatException.
        final Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayerUrl);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a Feature Layer URL");
        }
        return Integer.parseInt(matcher.group("id"));
    }

    /**
     * Only returns info about feature services owned by the system; others are rejected.
     *
     * @param featureLayerUrl the base URL of the feature layer
     * @return the feature user layer info
     */
    public static AdminFeatureServiceInfo getInfo(String featureLayerUrl, RequestService requestService) {
        // The ownership check runs before any admin request. A service that is not owned raises
        // FEATURE_LAYER_NOT_OWNED, carrying the service URL rather than the layer URL.
        final Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayerUrl);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a valid Feature Layer URL: " + featureLayerUrl);
        }
        final String featureServiceUrl = matcher.group("featureServiceUrl");

        boolean ownedBySystem = isOwnedBySystem(featureServiceUrl, requestService);

        if (ownedBySystem) {
            // Every /rest/services/ segment, matched ignoring case, becomes /rest/admin/services/,
            // so .../rest/services/X/FeatureServer turns into
            // .../rest/admin/services/X/FeatureServer.
            final String adminUrl = featureServiceUrl.replaceAll("(?i)/rest/services/", "/rest/admin/services/");
            try {
                return requestService.service()
                        .get(adminUrl)
                        .send(ADMIN_FEATURE_SERVICE_INFO_JSON_READER);
            } catch (RequestException e) {
                // Request failures are wrapped as an unknown error that keeps the cause.
                throw InsightsException.unknown("faled to request feature layer info as admin", e);
            }
        } else {
            throw Errors.FEATURE_LAYER_NOT_OWNED.exception("url", featureServiceUrl);
        }
    }

    /**
     * Asks the portal to compute a private URL for the service. An absent privateServiceUrl makes
     * asText(null) return null, which means not owned; any text value means owned. Request
     * failures are propagated instead of being read as not owned.
     */
    private static boolean isOwnedBySystem(String featureServiceUrl, RequestService requestService) {
        try {
            final JsonNode json = requestService.portal()
                    .post("/portals/self/servers/computePrivateServiceUrl")
                    .param("serviceUrl", featureServiceUrl)
                    .cache()
                    .send();

            final String privateServiceUrl = json.at("/privateServiceUrl").asText(null);
            return privateServiceUrl != null;
        } catch (RequestException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Each filter is added only when its source on the layer is set and it yields non-null SQL,
     * and the two are joined with AND. For example, a > 1 and x = true give " WHERE a > 1 AND x =
     * true".
     */
    private static String createWhereClause(SQLRunner sqlRunner, Layer layer, SpatialType spatialType) {
        final List<String> whereComponents = new ArrayList<>();

        if (layer.getDefinitionQuery() != null) {
            final String attributeFilterSQL = createAttributeFilterSQL(sqlRunner, layer);
            if (attributeFilterSQL != null) {
                whereComponents.add(attributeFilterSQL);
            }
        }

        if (layer.getViewLayerDefinition() != null) {
            final String spatialFilterQuery = createSpatialFilterSQL(layer, spatialType);
            if (spatialFilterQuery != null) {
                whereComponents.add(spatialFilterQuery);
            }
        }

        return whereComponents.isEmpty() ? "" : " WHERE " + String.join(" AND ", whereComponents);
    }

    private static String createAttributeFilterSQL(SQLRunner sqlRunner, Layer layer) {
        // For a current version starting with 10.9, the query is parsed locally and used verbatim
        // if valid, or returns null so no attribute filter is added. For any other or null
        // version, the database's validation function runs instead.
        final String currentVersion = layer.getCurrentVersion();
        // add support for 10.9 deployments
        if (currentVersion != null && currentVersion.startsWith("10.9")) {
            if (isValidDefinitionQuery(layer)) {
                return layer.getDefinitionQuery();
            } else {
                return null;
            }
        } else {
            // The definition query is passed as a bound parameter cast to cstring. The string
            // returned in the first column, not the raw query, becomes the WHERE component, and a
            // result with no row raises an error.
            final String validateSQL = "SELECT sde.sde_validate_where_clause(? :: cstring);";
            final String definitionQuery = layer.getDefinitionQuery();
            return sqlRunner.query(validateSQL, Collections.singletonList(definitionQuery), rs -> {
                if (rs.next()) {
                    return rs.getString(1);
                }
                throw InsightsException.unknown("validation of where clause failed");
            }, CancellationService.noop());
        }
    }


    /**
     * The view's geometry is converted to WKT and turned into a geometry literal in the table
     * extent's srid, using the OGC function set for the spatial type. The view's operator is then
     * applied to the quoted filter field and that literal. A spatial type with no function set
     * raises an unknown error.
     */
    private static String createSpatialFilterSQL(Layer layer, SpatialType spatialType) {
        final ViewLayerDefinition viewLayerDefinition = layer.getViewLayerDefinition();
        final String field = viewLayerDefinition.getField();
        final Geometry geometry = viewLayerDefinition.getGeometry();
        final String wkt = GeometryWktUtils.toWkt(geometry);
        final OGCFunctions ogcFunctions = PGUtils.getOgcFunctions(spatialType);
        if (ogcFunctions == null) {
            throw InsightsException.unknown("unsupported spatial type");
        }

        final String literalDeclaration = ogcFunctions.ST_GeometryFromWKT(wkt, layer.getAdminLayerInfo().getTableExtent().getSpatialReference().getSdesrid());
        final String spatialFilterQuery = PGUtils.operatorExpression(
                ogcFunctions, viewLayerDefinition.getOperator(), IdentifierEnquoterPostgres.ENQUOTER.enquote(field), literalDeclaration);

        return String.format("%s = true", spatialFilterQuery); // this field is a postgres boolean
    }

    /**
     * Checks the definition query by parsing it locally rather than in the database. The known
     * columns are the layer fields, the geometry field and SHAPE__Length/SHAPE__Area. Only a
     * CalculationException gives false, after logging; other exceptions propagate.
     */
    public static boolean isValidDefinitionQuery(Layer layer) {
        // The keys are the names a column reference may use; the geometry field and the two shape
        // names are added below when a geometry field exists.
        final Map<String, Integer> fieldTypeMap = new HashMap<>();
        layer.getFields().forEach(f -> fieldTypeMap.put(f.getName(), Types.INTEGER));
        String attributeFilter = layer.getDefinitionQuery();
        final AdminFeatureServiceInfo.GeometryField geometryField = layer.getAdminLayerInfo().getGeometryField();

        if (geometryField != null) {
            fieldTypeMap.put(geometryField.getName(), Types.OTHER);

            // Replaces exact, case-sensitive occurrences only, so st_length(shape) > 10 becomes
            // SHAPE__Length > 10. Other spacing or casing is left unchanged and would then fail
            // the column check.
            attributeFilter = attributeFilter.replace("st_length(" + geometryField.getName() + ")", SHAPE__LENGTH);
            attributeFilter = attributeFilter.replace("st_area(" + geometryField.getName() + ")", SHAPE__AREA);
            fieldTypeMap.put(SHAPE__LENGTH, Types.DOUBLE);
            fieldTypeMap.put(SHAPE__AREA, Types.DOUBLE);
        }

        try {
            // The whole text must parse as one predicate whose columns are all layer fields; a
            // quoted name must match exactly, an unquoted one ignoring case.
            StandardSQLLexer lexer = new StandardSQLLexer(CharStreams.fromString(attributeFilter));
            // ANTLR's default listener only prints errors to the console, so it is replaced on
            // both the lexer and the parser with StandardSQL's listener.
            lexer.removeErrorListeners();
            lexer.addErrorListener(StandardSQL.ErrorListener.newInstance());
            StandardSQLParser parser = new StandardSQLParser(new CommonTokenStream(lexer));
            parser.removeErrorListeners();
            parser.addErrorListener(StandardSQL.ErrorListener.newInstance());
            // node() is the grammar's entry rule; a tree without a predicate child is rejected
            // through the same CalculationException path as an unknown column.
            StandardSQLParser.NodeContext node = parser.node();
            if (node.predicate() == null || hasUnknownColumn(node, fieldTypeMap.keySet())) {
                throw CalculationException.invalidSyntax(attributeFilter);
            }
            return true;
        } catch (CalculationException e) {
            LOG.error("validation of attribute filter failed", e);
            return false;
        }
    }

    /**
     * Depth-first walk that stops at the first unknown column and does not descend into column
     * nodes. For a quoted name the outer quotes are stripped and doubled quotes collapsed, so the
     * quoted text a""b is looked up as a"b. An unquoted POP matches a key pop.
     */
    private static boolean hasUnknownColumn(ParseTree tree, Set<String> fieldNames) {
        if (tree instanceof StandardSQLParser.ColumnContext) {
            final String name = tree.getText();
            if (name.startsWith("\"")) {
                return !fieldNames.contains(name.substring(1, name.length() - 1).replace("\"\"", "\""));
            }
            return fieldNames.stream().noneMatch(name::equalsIgnoreCase);
        }
        for (int i = 0; i < tree.getChildCount(); i++) {
            if (hasUnknownColumn(tree.getChild(i), fieldNames)) {
                return true;
            }
        }
        return false;
    }
}
