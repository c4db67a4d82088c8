/*
 * Publishes a Postgres-backed dataset as a hosted feature service. It creates a portal service
 * item, registers layer or table definitions through the service's admin addToDefinition endpoint,
 * and then fills each one with a single INSERT ... SELECT run through the SQL runner. publish adds
 * one definition per entity type, or one per geometry field, and copies rows into the tables the
 * service reports. publishForGP instead materializes the dataset into a new keyed table and
 * registers one layer over it with a signed request. The static helpers build the layer JSON and
 * record each unique alias against its dataset field; copy later reads the created layer back and
 * matches fields by that alias, so the alias map filled during createLayerInfo must be passed
 * unchanged to copy.
 */
package com.esri.insights.connectors.enterprise.hosted.tools.toolutils;

import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.PublishedDatasetDetails;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.featurelayer.CodedValueDomain;
import com.esri.insights.api.featurelayer.Subtype;
import com.esri.insights.api.http.Request;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.FieldNameService;
import com.esri.insights.connectors.enterprise.hosted.tools.featurelayer.OIDFieldGenerator;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.FeatureLayerUtils;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.portal.ServiceNameSanitizer;
import com.esri.insights.sde.SpatialReferenceSde;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

public final class PublishAsSDSFeatureLayerService {

    /**
     * Constant holding the number of milliseconds to wait before retrying add to definition (5 seconds).
     */
    private static final int SLEEP_BEFORE_ADD_TO_DEFINITION = 5000;
    /**
     * Maximum identifier length handed to the field name sanitizer in createValidIdentifiers, so
     * every generated column identifier is limited to 31 characters.
     */
    private static final int SDS_MAX_IDENTIFIER = 31;
    /**
     * Prefix that copy puts directly before an enquoted TIME column, producing for example
     * '1970-01-01 00:00:00'::timestamp without time zone +"start_time", so a time-of-day value is
     * inserted as a timestamp on the epoch date; the trailing plus sign means a column expression
     * must always follow.
     */
    private static final String DEFAULT_DATE = "'1970-01-01 00:00:00'::timestamp without time zone +";

    /**
     * Executes every SQL statement issued here: the CREATE TABLE and ALTER TABLE in
     * createTempTable and the INSERT in copy, each with the caller's CancellationService.
     */
    private final SQLRunner managedUserSqlRunner;
    /**
     * Used for portal calls (self, createService, item update) and for service calls
     * (addToDefinition, reading a layer's admin info).
     */
    private final RequestService requestService;

    public PublishAsSDSFeatureLayerService(
            SQLRunner sqlRunner,
            RequestService requestService) {
        this.requestService = requestService;
        this.managedUserSqlRunner = sqlRunner;
    }

    /**
     * Create a map from each given field name to a valid, unique SDE identifier.
     */
    public static Map<String, String> createValidIdentifiers(Iterable<PostgresField> fields) {
        // Each name is lowercased and passed through two sanitizers in turn, and both receive the
        // set of identifiers already issued so they can avoid reusing one. The map is keyed by the
        // original, not lowercased, name; a repeated original name overwrites its earlier entry.
        Map<String, String> nameToIdentifier = new HashMap<>();
        Set<String> identifiers = new HashSet<>();
        for (PostgresField field : fields) {
            String sanitizedName = FieldNameService.getValidUnescapedFieldName(field.getName().toLowerCase(Locale.ENGLISH), identifiers);
            String validUnescapedFieldName = FieldUtils.ArcGISNameSanitizer.getValidUnescapedFieldName(sanitizedName, identifiers, SDS_MAX_IDENTIFIER);

            // Adding the identifier before the next field is processed is what makes it visible as
            // taken to every later field.
            identifiers.add(validUnescapedFieldName);
            nameToIdentifier.put(field.getName(), validUnescapedFieldName);
        }
        return nameToIdentifier;
    }

    /**
     * Builds the definition of one layer or table for addToDefinition. Hidden fields and geometry
     * fields are left out of "fields"; a geometry field instead decides the type, drawing info and
     * extent. As a side effect each listed field's final alias is recorded in
     * featureLayerAliasesToDatasetFields, which the caller must keep for copy. With
     * appendEntityIdLayerName a layer named "Sales" with id 2 becomes "Sales - 2".
     */
    static Json createLayerInfo(List<PostgresField> layerFields, String layerName, int layerId,
                                PostgresField oidField, boolean changeGlobalIDType, boolean appendEntityIdLayerName,
                                Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides,
                                Map<String, String> columnNames, Map<String,
            PostgresField> featureLayerAliasesToDatasetFields, SpatialReferenceSde spatialReference,
                                EntityType<PostgresField> sourceEntityType) {
        Json layer = new Json().put("id", layerId)
                .put("objectIdField", columnNames.get(oidField.getName()))
                .put("name", appendEntityIdLayerName ? layerName + " - " + layerId : layerName)
                .put("hasAttachments", false)
                .put("fields", layerFields.stream().filter(f -> {
                    // A field counts as hidden only when it has an override whose isHide is true;
                    // fields without an override are always listed.
                    boolean hide = fieldOverrides.containsKey(f.getName()) && fieldOverrides.get(f.getName()).isHide();
                    return !hide && f.getType() != FieldType.GEOMETRY;
                }).map(layerField -> getFieldJson(oidField, changeGlobalIDType, fieldOverrides, columnNames, featureLayerAliasesToDatasetFields, layerField))
                        .collect(Collectors.toList()));
        addSubtypes(sourceEntityType, layer);

        // Callers build layerFields with at most one geometry field; publishEntityType adds
        // exactly one per list, and the reduction uses StreamUtils.onlyOne.
        Optional<PostgresField> geometryField = layerFields.stream().filter(f -> f.getType() == FieldType.GEOMETRY).reduce(StreamUtils.onlyOne());
        if (geometryField.isPresent()) {
            PostgresField field = geometryField.get();
            FeatureServicePublisher.FieldOverride fieldOverride = fieldOverrides.get(field.getName());
            // Hiding the geometry turns the definition into a plain Table even though a geometry
            // field is present, so no extent or geometry type is written.
            if (fieldOverride != null && fieldOverride.isHide()) {
                layer.put("type", "Table");
            } else {
                // Drawing info from the override takes precedence over the field's own; if neither
                // has any, no drawingInfo key is written.
                if (fieldOverride != null && fieldOverride.getDrawingInfo() != null) {
                    layer.put("drawingInfo", fieldOverride.getDrawingInfo());
                } else if (field.getDrawingInfo() != null) {
                    layer.put("drawingInfo", JsonUtils.toJsonNode(field.getDrawingInfo()));
                }
                // The extent comes from this geometry field, but the spatial reference is the one
                // passed in; publish passes the reference of the first geometry field in the whole
                // dataset, so every layer shares it.
                layer.put("geometryType", field.getGeometryType().toString())
                        .put("displayField", columnNames.get(field.getDisplayField()))
                        .put("extent", new Json().put("xmin", field.getExtent().getXmin())
                                .put("ymin", field.getExtent().getYmin())
                                .put("xmax", field.getExtent().getXmax())
                                .put("ymax", field.getExtent().getYmax())
                                .put("spatialReference",
                                        new Json().put("wkid", spatialReference.getWkid())
                                                .put("latestWkid", spatialReference.getLatestWkid())
                                                .put("wkt", spatialReference.getWkt())));
                layer.put("type", "Feature Layer");
            }
        } else {
            layer.put("type", "Table");
        }
        return layer;
    }

    /**
     * Turns one dataset field into field JSON: the column name comes from columnNames, the type
     * from getFieldType, and the alias from getAlias made unique against the aliases already
     * recorded for this layer. If two fields both carry the alias "Date", the second gets a
     * different name from FieldUtils.getUniqueName, and each unique alias is stored against its
     * field for copy.
     */
    private static Json getFieldJson(PostgresField oidField, boolean changeGlobalIDType, Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides, Map<String, String> columnNames, Map<String, PostgresField> featureLayerAliasesToDatasetFields, PostgresField field) {
        FieldType type = getFieldType(oidField, field, changeGlobalIDType);
        String alias = getAlias(fieldOverrides, field);
        alias = FieldUtils.getUniqueName(alias, featureLayerAliasesToDatasetFields.keySet());
        // This entry is the only link copy has between a field on the created layer and its source
        // column, so it must be made for every listed field.
        featureLayerAliasesToDatasetFields.put(alias, field);
        // A geodatabase domain on the field is re-wrapped as a CodedValueDomain; without one the
        // "domain" key is written with a null value.
        JsonNode domain = field.getGdbDomain() != null ?
                JsonUtils.toJsonNode(new CodedValueDomain(field.getGdbDomain().getName(), field.getGdbDomain().getCodedValues())) : null;
        Json json = new Json()
                .put("name", columnNames.get(field.getName()))
                .put("alias", alias)
                .put("type", type.toEsriFieldType().toString())
                .put("domain", domain);
        if (field.getType() == FieldType.STRING) {
            // String fields of unknown length are given 32767; other types get no length key.
            json.put("length", field.getLength() != null ? field.getLength() : 32767);
        }
        return json;
    }

    /**
     * Writes typeIdField and types only when the entity type has both a type id field and a type
     * list; otherwise the layer has no subtypes. Each subtype's domain map keeps its keys while
     * each value is re-wrapped as a CodedValueDomain.
     */
    private static void addSubtypes(EntityType<PostgresField> sourceEntityType, Json layer) {
        if (sourceEntityType.getGdbTypeIdField() != null && sourceEntityType.getGdbTypes() != null) {
            Collection<Subtype> subtypes = sourceEntityType.getGdbTypes()
                    .stream()
                    .map(s -> {
                        Map<String, CodedValueDomain> domains = s.getGdbDomains().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new CodedValueDomain(e.getValue().getName(), e.getValue().getCodedValues())));
                        return new Subtype(s.getId(), s.getName(), domains);
                    })
                    .collect(Collectors.toList());
            layer.put("typeIdField", sourceEntityType.getGdbTypeIdField())
                    .put("types", JsonUtils.toJsonNode(subtypes));
        }
    }

    /**
     * The chosen object id field is matched by reference with ==, so only that exact instance
     * becomes OID. Any other OID-typed field is downgraded to INT so the layer has a single object
     * id, and GLOBALID becomes STRING when changeGlobalIDType is set, which both callers do when
     * the dataset has more than one entity type.
     */
    private static FieldType getFieldType(PostgresField oidField, PostgresField field, boolean changeGlobalIDType) {
        FieldType type;
        if (field == oidField) {
            type = FieldType.OID;
        } else if (field.getType() == FieldType.OID) {
            type = FieldType.INT;
        } else if (changeGlobalIDType && field.getType() == FieldType.GLOBALID) {
            type = FieldType.STRING;
        } else {
            type = field.getType();
        }
        return type;
    }

    /**
     * An override's alias wins when it is non-null; when both the override alias and the field
     * alias are null, Guava's firstNonNull throws NullPointerException.
     */
    private static String getAlias(Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides, PostgresField field) {
        FeatureServicePublisher.FieldOverride fieldOverride = fieldOverrides.get(field.getName());
        if (fieldOverride != null) {
            return MoreObjects.firstNonNull(fieldOverride.getAlias(), field.getAlias());
        }
        return field.getAlias();
    }

    /**
     * Builds the adminLayerInfo that points a layer at an existing table, written as schema.name,
     * for the publishForGP path. The geometry column is looked up by the field's internal name,
     * and the spatial reference also carries sdesrid, which copy reads back on the other path.
     */
    private static Json createAdminLayerInfo(PostgresField geometryField, Map<String, String> sanitizedColumnNames,
                                             Table qualifiedTableView) {
        Json tableExtent = new Json()
                .put("xmin", geometryField.getExtent().getXmin())
                .put("ymin", geometryField.getExtent().getYmin())
                .put("xmax", geometryField.getExtent().getXmax())
                .put("ymax", geometryField.getExtent().getYmax())
                .put("spatialReference", new Json().put("wkid", geometryField.getExtent().getSpatialReference().getWkid())
                        .put("latestWkid", geometryField.getExtent().getSpatialReference().getLatestWkid())
                        .put("wkt", geometryField.getExtent().getSpatialReference().getWkt())
                        .put("sdesrid", geometryField.getExtent().getSpatialReference().getSdesrid()));

        return new Json()
                .put("geometryField", new Json().put("name", sanitizedColumnNames.get(geometryField.getInternalName())))
                .put("tableName", String.format("%s.%s", qualifiedTableView.getSchema(), qualifiedTableView.getName()))
                .put("tableExtent", tableExtent);
    }

    /**
     * The interrupt flag is restored rather than swallowed, and the caller still goes on to retry
     * after an interrupted wait.
     */
    private static void sleepSome() {
        try {
            Thread.sleep(SLEEP_BEFORE_ADD_TO_DEFINITION);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Fields whose role is a date part are left out of published layers; a field without a role is
     * kept.
     */
    private static boolean isDatePartField(PostgresField f) {
        return (f.getRole() != null && f.getRole().isDatePart());
    }

    /**
     * Creates the service, then publishes each entity type in order, using the caller's list or,
     * when it is null, the dataset's own. Any exception, including runtime ones, is rethrown as
     * PUBLISH_FAILED carrying only the original message.
     */
    public PublishedDatasetDetails publish(PostgresDataset dataset,
                                           String layerName,
                                           Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides,
                                           List<EntityType<PostgresField>> entityTypes,
                                           CancellationService cancellationService) {
        try {
            String serviceNameSanitized = ServiceNameSanitizer.sanitize(layerName);
            ServiceItem service = createService(serviceNameSanitized, layerName);
            // Case-insensitive rewrite from the public to the admin path, for example
            // .../rest/services/Roads/FeatureServer becomes
            // .../rest/admin/services/Roads/FeatureServer.
            String adminServiceUrl = service.getUrl().replaceAll("(?i)/rest/services/", "/rest/admin/services/");

            if (entityTypes == null) {
                entityTypes = dataset.getEntityTypes();
            }

            int layerId = 0;
            // With more than one entity type every layer name gets its id appended, so the names
            // stay distinct.
            boolean multiEntity = entityTypes.size() > 1;

            // Taken once from the first geometry field in the dataset, or null when there is none,
            // and then used for all layers.
            SpatialReferenceSde spatialReference = dataset.getFields()
                    .stream()
                    .filter(f -> f.getType() == FieldType.GEOMETRY)
                    .map(f -> f.getExtent().getSpatialReference())
                    .findFirst()
                    .orElse(null);

            // The layer id is threaded through: each call returns the next free id. An entity with
            // two geometry fields takes ids 0 and 1, and a following entity without geometry takes
            // id 2.
            for (EntityType<PostgresField> entityType : entityTypes) {
                layerId = publishEntityType(dataset, layerName, fieldOverrides, adminServiceUrl, layerId, multiEntity, entityType, spatialReference, cancellationService);
            }
            return new PublishedDatasetDetails(service.getItemId(), service.getUrl());
        } catch (Exception e) {
            throw Errors.PUBLISH_FAILED.exception(e.getLocalizedMessage());
        }
    }

    private int publishEntityType(PostgresDataset dataset, String layerName, Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides, String adminServiceUrl, int layerId, boolean multiEntity, EntityType<PostgresField> entityType, SpatialReferenceSde spatialReference, CancellationService cancellationService) throws RequestException {
        // Geometry fields come from the entity type itself, while attribute fields come from
        // dataset.getRelatedFields, so one layer is made per geometry field and each layer repeats
        // the same attribute fields.
        List<PostgresField> geometryFields = entityType.getFields().stream().filter(f -> f.getType() == FieldType.GEOMETRY).collect(Collectors.toList());
        List<PostgresField> alphanumericFields = dataset.getRelatedFields(entityType).stream().filter(f -> f.getType() != FieldType.GEOMETRY && !isDatePartField(f) && !FeatureLayerUtils.excludeWhenPublish(f)).collect(Collectors.toList());
        if (geometryFields.isEmpty()) {
            addEntity(dataset, layerName, layerId, entityType, adminServiceUrl, multiEntity, fieldOverrides, alphanumericFields, null, cancellationService);
            layerId++;
        } else {
            for (PostgresField geometryField : geometryFields) {
                String displayField = geometryField.getDisplayField();
                // When a geometry field's display field has an override, that override is replaced
                // by a copy with hide set to false, so the display field is always listed. The
                // replacement goes into the caller's map and therefore also applies to later
                // layers and entity types.
                if (StringUtils.isNotBlank(displayField) && fieldOverrides.containsKey(displayField)) {
                    FeatureServicePublisher.FieldOverride fo = fieldOverrides.get(displayField);
                    fieldOverrides.put(displayField, new FeatureServicePublisher.FieldOverride(false, fo.getAlias(), fo.getDrawingInfo(), fo.getField()));
                }
                // A new list is built for each geometry field, because addEntity may append the
                // object id field to the list it receives.
                addEntity(dataset, layerName, layerId, entityType, adminServiceUrl, multiEntity, fieldOverrides, Stream.concat(alphanumericFields.stream(), Stream.of(geometryField)).collect(Collectors.toList()), spatialReference, cancellationService);
                layerId++;
            }
        }
        return layerId;
    }

    /**
     * Publishes exactly one layer over a table created from the dataset query. Only
     * RequestException is converted to PUBLISH_FAILED; an IllegalStateException from
     * addEntityWithView, for example when there is no geometry field, propagates unchanged.
     */
    public PublishedDatasetDetails publishForGP(
            PostgresDataset dataset,
            EntityType<PostgresField> sourceEntityType,
            String layerName,
            Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides,
            Table qualifiedTableView,
            Map<String, String> sanitizedColumnNames,
            List<PostgresField> layerFields,
            CancellationService cancellationService) {
        try {
            String serviceNameSanitized = ServiceNameSanitizer.sanitize(layerName);
            ServiceItem service = createService(serviceNameSanitized, layerName);
            String adminServiceUrl = service.getUrl().replaceAll("(?i)/rest/services/", "/rest/admin/services/");
            addEntityWithView(dataset, sourceEntityType, layerName, adminServiceUrl, fieldOverrides, qualifiedTableView, sanitizedColumnNames, layerFields, cancellationService);
            return new PublishedDatasetDetails(service.getItemId(), service.getUrl());
        } catch (RequestException e) {
            throw Errors.PUBLISH_FAILED.exception(e.getLocalizedMessage());
        }
    }

    private ServiceItem createService(String serviceNameSanitized, String layerName) throws RequestException {
        // The username comes from the cached portals/self response and is needed to build both
        // content URLs that follow; without it nothing is created.
        String username = getSelf().at("/user/username").asText(null);
        if (username == null) {
            throw new IllegalStateException("username not found in self call");
        }

        JsonNode createServiceResp = requestService.portal()
                .post(String.format("/content/users/%s/createService", username))
                .param("targetType", "featureService")
                .param("createParameters", new Json().put("name", serviceNameSanitized).toJsonNode())
                .send();
        String itemId = createServiceResp.at("/serviceItemId").asText();
        String serviceUrl = createServiceResp.at("/encodedServiceURL").asText();

        // The service name is the sanitized form, but the item title is then set to the
        // unsanitized layerName, so a title such as "My Layer!" keeps its original form.
        requestService.portal().post(String.format("/content/users/%s/items/%s/update", username, itemId))
                .param("title", layerName)
                .send();

        return new ServiceItem(itemId, serviceUrl);
    }


    private void addEntity(PostgresDataset dataset, String layerName, int layerId,
                           EntityType<PostgresField> sourceEntityType, String adminServiceUrl,
                           boolean appendEntityIdLayerName, Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides,
                           List<PostgresField> layerFields, SpatialReferenceSde spatialReference,
                           CancellationService cancellationService) throws RequestException {
        // OIDFieldGenerator picks or builds the object id from the layer fields and the entity's
        // key fields; its field is appended when it is not already there, so it receives an
        // identifier and a field entry like the others.
        OIDFieldGenerator.ObjectId objectId = OIDFieldGenerator.get(layerFields, sourceEntityType.getKeyFields(dataset.getFields()));
        PostgresField oidField = objectId.getField();
        if (!layerFields.contains(oidField)) {
            layerFields.add(oidField);
        }

        boolean changeGlobalIDType = dataset.getEntityTypes().size() > 1;

        // Identifiers are computed after the object id field is added, so it also gets a unique
        // column name.
        Map<String, String> columnNames = createValidIdentifiers(layerFields);
        Map<String, PostgresField> featureLayerAliasesToDatasetFields = new HashMap<>();
        Json layer = createLayerInfo(layerFields, layerName, layerId, oidField, changeGlobalIDType, appendEntityIdLayerName, fieldOverrides, columnNames, featureLayerAliasesToDatasetFields, spatialReference, sourceEntityType);

        Optional<PostgresField> geometryField = layerFields.stream().filter(f -> f.getType() == FieldType.GEOMETRY).reduce(StreamUtils.onlyOne());
        if (geometryField.isPresent()) {
            // The id is read from the addToDefinition response rather than assumed to be layerId,
            // and copy fetches the admin info of exactly that layer.
            JsonNode resp = addToDefinition(new Json().put("layers", Collections.singletonList(layer)).toJsonNode(), adminServiceUrl);
            copy(dataset, sourceEntityType, resp.at("/layers/0/id").asInt(), layerFields, adminServiceUrl, featureLayerAliasesToDatasetFields, objectId, cancellationService);
        } else {
            // Without a geometry field the definition is sent under "tables", and the new id is
            // read back from that array.
            JsonNode resp = addToDefinition(new Json().put("tables", Collections.singletonList(layer)).toJsonNode(), adminServiceUrl);
            copy(dataset, sourceEntityType, resp.at("/tables/0/id").asInt(), layerFields, adminServiceUrl, featureLayerAliasesToDatasetFields, objectId, cancellationService);
        }

    }

    /**
     * Publishes a feature layer on top of a table created from the dataset query.
     */
    private void addEntityWithView(PostgresDataset dataset, EntityType<PostgresField> sourceEntityType,
                                   String layerName, String adminServiceUrl,
                                   Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides,
                                   Table qualifiedTableView, Map<String, String> sanitizedColumnNames,
                                   List<PostgresField> layerFields, CancellationService cancellationService) {

        // The object id alias is numbered one past the dataset's field count, for example "f_13"
        // for a dataset with 12 fields; putIfAbsent keeps any mapping the caller already supplied
        // for that field.
        final String oidAlias = "f_" + (dataset.getFields().size() + 1);
        OIDFieldGenerator.ObjectId objectId = OIDFieldGenerator.get(layerFields, sourceEntityType.getKeyFields(dataset.getFields()), oidAlias);
        PostgresField oidField = objectId.getField();
        if (!layerFields.contains(oidField)) {
            layerFields.add(oidField);
        }

        sanitizedColumnNames.putIfAbsent(oidField.getName(), oidAlias);

        // The table must exist with its primary key before the layer definition that points at it
        // is sent.
        createTempTable(dataset, sanitizedColumnNames, qualifiedTableView, objectId, cancellationService);

        Map<String, PostgresField> featureLayerAliasesToDatasetFields = new HashMap<>();
        PostgresField geometryField = layerFields.stream()
                .filter(f -> f.getType() == FieldType.GEOMETRY)
                .reduce(StreamUtils.onlyOne())
                .orElse(null);

        boolean changeGlobalIDType = dataset.getEntityTypes().size() > 1;

        // The spatial reference here is taken from this layer's own geometry field, not from the
        // first one in the dataset.
        Json layer = createLayerInfo(layerFields, layerName, 0, oidField, changeGlobalIDType, false, fieldOverrides, sanitizedColumnNames, featureLayerAliasesToDatasetFields, geometryField != null ? geometryField.getExtent().getSpatialReference() : null, sourceEntityType);
        layer.put("id", 0);

        if (geometryField != null) {
            layer.put("adminLayerInfo", createAdminLayerInfo(geometryField, sanitizedColumnNames, qualifiedTableView));
            // signed request
            addToDefinitionInsights(new Json().put("layers", Collections.singletonList(layer)).toJsonNode(), adminServiceUrl);
        } else {
            // only feature layers are supported here
            throw new IllegalStateException("Dataset does not have a geometry field");
        }
    }

    /**
     * Creates the table as a SELECT over the dataset's table source, renaming each mapped key that
     * is a dataset field to its sanitized name, for example "Population" as "population". Keys
     * that are not dataset fields, such as a generated object id, are filtered out; a non-natural
     * object id is added through its expression instead. A primary key is then added on the object
     * id's mapped name.
     */
    private void createTempTable(PostgresDataset dataset, Map<String, String> fieldMapping, Table qualifiedTableView, OIDFieldGenerator.ObjectId objectId, CancellationService cancellationService) {

        String fields = fieldMapping.keySet().stream()
                .filter(dataset::hasField)
                .map(key -> IdentifierEnquoterPostgres.ENQUOTER.enquote(key) + " as " + IdentifierEnquoterPostgres.ENQUOTER.enquote(fieldMapping.get(key)))
                .collect(Collectors.joining(","));
        String sourceQuery;
        if (objectId.getType() != OIDFieldGenerator.ObjectId.Type.NATURAL) {
            sourceQuery = String.format("SELECT %s, %s from (%s) d", fields, objectId.getExpression(), dataset.getQuerySpec().getTableSource());
        } else {
            sourceQuery = String.format("SELECT %s from (%s) d", fields, dataset.getQuerySpec().getTableSource());
        }
        String createViewSQL = String.format("CREATE TABLE %s as %s", IdentifierEnquoterPostgres.ENQUOTER.enquote(qualifiedTableView), sourceQuery);
        managedUserSqlRunner.execute(createViewSQL, cancellationService);

        String createPrimaryKeySQL = "ALTER TABLE %s ADD PRIMARY KEY (%s)";
        String oidName = fieldMapping.get(objectId.getField().getName());
        managedUserSqlRunner.execute(String.format(createPrimaryKeySQL, IdentifierEnquoterPostgres.ENQUOTER.enquote(qualifiedTableView), IdentifierEnquoterPostgres.ENQUOTER.enquote(oidName)), cancellationService);

    }

    /**
     * Reads the created layer or table back from the admin endpoint and pairs each recorded alias
     * with the column the service actually created, building matching target and source lists. The
     * geometry column is appended last, then a single INSERT ... SELECT copies all rows from the
     * entity's query. Collectors.toMap throws IllegalStateException if the service returns two
     * fields with the same alias.
     */
    private void copy(PostgresDataset dataset, EntityType<PostgresField> sourceEntityType, int layerOrTableId,
                      Collection<PostgresField> fields, String adminServiceUrl,
                      Map<String, PostgresField> featureLayerAliasesToDatasetFields, OIDFieldGenerator.ObjectId oid,
                      CancellationService cancellationService) throws RequestException {
        JsonNode adminLayerInfoResp = requestService.service()
                .get(String.format("%s/%s", adminServiceUrl, layerOrTableId))
                .send();

        // field alias to field json node mapping
        Map<String, JsonNode> featureLayerAliasesToFeatureLayerFields =
                StreamSupport.stream(adminLayerInfoResp.at("/fields").spliterator(), false)
                        .collect(Collectors.toMap(fieldNode -> fieldNode.get("alias").asText(), fieldNode -> fieldNode));

        StringJoiner targetFields = new StringJoiner(",");
        StringJoiner sourceFields = new StringJoiner(",");

        for (Map.Entry<String, PostgresField> featureLayerAliasToDatasetField : featureLayerAliasesToDatasetFields.entrySet()) {
            // computeIfAbsent with a throwing function acts as a required lookup: an alias missing
            // from the service aborts the copy before any SQL runs.
            JsonNode featureLayerField = featureLayerAliasesToFeatureLayerFields
                    .computeIfAbsent(featureLayerAliasToDatasetField.getKey(),
                            k -> {
                                throw new IllegalStateException("Expected to find Feature Layer field with alias " + k);
                            });
            PostgresField postgresField = featureLayerAliasToDatasetField.getValue();

            // A generated object id has no source column, so its expression is selected; a natural
            // one is copied like any other column.
            if (postgresField.getType() == FieldType.OID && oid.getType() != OIDFieldGenerator.ObjectId.Type.NATURAL) {
                // a generated object id is filled from its expression
                sourceFields.add(oid.getExpression());
            } else if (postgresField.getType() == FieldType.TIME) {
                sourceFields.add(DEFAULT_DATE + IdentifierEnquoterPostgres.ENQUOTER.enquote(postgresField.getInternalName()));
            } else {
                sourceFields.add(IdentifierEnquoterPostgres.ENQUOTER.enquote(postgresField.getInternalName()));
            }

            targetFields.add(IdentifierEnquoterPostgres.ENQUOTER.enquote(featureLayerField.at("/name").asText()));
        }

        // The target table's sdesrid and geometry column name come from the service's admin info,
        // not from the definition that was sent.
        int targetSDESrid = adminLayerInfoResp.at("/adminLayerInfo/tableExtent/spatialReference/sdesrid").asInt();
        String targetGeometryField = adminLayerInfoResp.at("/adminLayerInfo/geometryField/name").asText();

        PostgresField sourceGeometryField = StreamUtils.getOnlyOne(fields, f -> f.getType() == FieldType.GEOMETRY).orElse(null);

        if (targetGeometryField != null && sourceGeometryField != null) {
            // When the target sdesrid differs from the source field's, the geometry is reprojected
            // in SQL, for example sde.st_transform("shape",3,-1) for a target sdesrid of 3;
            // otherwise the column is copied as is.
            if (targetSDESrid != sourceGeometryField.getExtent().getSpatialReference().getSdesrid()) {
                sourceFields.add(String.format("sde.st_transform(%s,%s,-1)", IdentifierEnquoterPostgres.ENQUOTER.enquote(sourceGeometryField.getInternalName()), targetSDESrid));
            } else {
                sourceFields.add(IdentifierEnquoterPostgres.ENQUOTER.enquote(sourceGeometryField.getInternalName()));
            }
            targetFields.add(IdentifierEnquoterPostgres.ENQUOTER.enquote(targetGeometryField));
        }

        String sourceQuery = dataset.getQuery(sourceEntityType, Collections.emptyList());
        String tableName = adminLayerInfoResp.at("/adminLayerInfo/tableName").asText();

        // search_path is set in the same statement string, so the sde functions and insights
        // objects resolve when the INSERT runs.
        String sql = StringTemplate.format("" +
                "set search_path to sde, insights; " +
                "INSERT INTO ${targetTable} (${targetFields}) " +
                "SELECT ${sourceFields} " +
                "FROM (${sourceQuery}) t")
                .put("targetTable", tableName)
                .put("targetFields", targetFields.toString())
                .put("sourceFields", sourceFields.toString())
                .put("sourceQuery", sourceQuery)
                .build();

        managedUserSqlRunner.execute(sql, cancellationService);
    }

    private JsonNode addToDefinitionInsights(JsonNode definition, String adminServiceUrl) {
        return addToDefinition(definition, adminServiceUrl, true, 0);
    }

    private JsonNode addToDefinition(JsonNode definition, String adminServiceUrl) {
        return addToDefinition(definition, adminServiceUrl, false, 0);
    }

    /**
     * Retries only errors whose message contains "ownership needed", at most 3 times with a 5
     * second wait before each, so there are at most 4 attempts and about 15 seconds of waiting.
     * Any other error, or the fourth failure, is rethrown through InsightsException.propagate.
     */
    private JsonNode addToDefinition(JsonNode definition, String adminServiceUrl, boolean signed, int retry) {
        try {
            Request request = requestService.service().post(String.format("%s/addToDefinition", adminServiceUrl))
                    .param("addToDefinition", definition);
            if (signed) {
                request.signed();
            }
            return request.send();
        } catch (RequestException e) {
            if (retry < 3 && e.getMessage().toLowerCase(Locale.ENGLISH).contains("ownership needed")) {
                // Table ownership not yet in place, wait and retry
                retry++;
                sleepSome();
                return addToDefinition(definition, adminServiceUrl, signed, retry);
            }
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Cached, so repeated createService calls reuse one portals/self response.
     */
    private JsonNode getSelf() throws RequestException {
        return requestService.portal()
                .get("/portals/self")
                .cache()
                .send();
    }

    /**
     * Holds the portal item id and the public, non-admin service URL returned by createService.
     */
    private static class ServiceItem {
        private final String itemId;
        private final String url;

        ServiceItem(String itemId, String url) {
            this.itemId = itemId;
            this.url = url;
        }

        public String getItemId() {
            return itemId;
        }

        public String getUrl() {
            return url;
        }
    }
}
