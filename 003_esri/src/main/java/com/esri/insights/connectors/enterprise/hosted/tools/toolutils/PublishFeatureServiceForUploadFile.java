/*
 * Publishes uploaded data files into an existing hosted feature service. For each file, rows are
 * first written to a temporary database table through UploadFile. A layer or table definition is
 * then derived from that table's fields and added to the service through the admin addToDefinition
 * endpoint. The service's own table is filled by one INSERT ... SELECT from the temporary table,
 * run on the shared DataSource. Field aliases link the two sides: createLayerInfo records each
 * alias it publishes against its source field, and copy matches those aliases to the names the
 * service reports. The temporary table is dropped after each file, whether or not publishing
 * succeeded.
 */
package com.esri.insights.connectors.enterprise.hosted.tools.toolutils;

import com.esri.insights.FeatureServicePublisherForFile;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.FeatureLayerUtils;
import com.esri.insights.connectors.postgresql.base.tools.upload.UploadFile;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.sql.DataSource;

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;

public class PublishFeatureServiceForUploadFile  implements FeatureServicePublisherForFile {

    private static final Logger LOG = LoggerFactory.getLogger(PublishFeatureServiceForUploadFile.class);
    /**
     * Maximum length handed to the field-name sanitizer for published field names.
     */
    private static  final  int SDS_MAX_IDENTIFIER=31;
    private final DataSource datasource;
    private final InsertService<PostgresDataset> insertService;
    private final RequestService requestService;
	private final SpatialType spatialType;
    private final SpatialReferenceService spatialReferenceService;

	public PublishFeatureServiceForUploadFile(RequestService requestService, InsertService<PostgresDataset> insertService, DataSource dataSource, SpatialType spatialType, SpatialReferenceService spatialReferenceService) {

        this.requestService = requestService;
        this.insertService = insertService;
		this.datasource = dataSource;
		this.spatialType = spatialType;
        this.spatialReferenceService = spatialReferenceService;
    }

    /**
     * Builds the definition of one layer or table. As a side effect it fills
     * featureLayerAliasesToLayerFields, which must be mutable and is later read by copy.
     */
    private static Json createLayerInfo(List<PostgresField> layerFields, String layerName, PostgresField oidField, Map<String, PostgresField> featureLayerAliasesToLayerFields) {

        Set<String> identifiers = new HashSet<>();
        Json layer = new Json()
                .put("name", layerName)
                .put("objectIdField", oidField.getInternalName())
                .put("hasAttachments", false).put("fields",
                        layerFields.stream()
                                .filter(f -> f.getType() != FieldType.GEOMETRY)
                                .map(layerField -> {
                                    // Aliases are made unique against those already recorded, so
                                    // two source fields with the same alias still get distinct
                                    // published aliases and separate map entries.
                                    String alias = FieldUtils.getUniqueName(layerField.getAlias(), featureLayerAliasesToLayerFields.keySet());
                                    featureLayerAliasesToLayerFields.put(alias, layerField);

                                    // Published names come from internal names, are cut to
                                    // SDS_MAX_IDENTIFIER characters and are kept unique among
                                    // names chosen in this call.
                                    String name = FieldUtils.ArcGISNameSanitizer.getValidUnescapedFieldName(layerField.getInternalName(), identifiers, PublishFeatureServiceForUploadFile.SDS_MAX_IDENTIFIER);
                                    identifiers.add(name);
                                    Json fieldJson = new Json()
                                            .put("name", name)
                                            .put("alias", alias)
                                            .put("type", layerField.getType().toEsriFieldType().toString());
                                    // TIME fields are published as string fields of length 15.
                                    if (layerField.getType() == FieldType.TIME) {
                                        fieldJson.put("type", FieldType.STRING.toEsriFieldType().toString());
                                        fieldJson.put("length", 15);
                                    }
                                    if (layerField.getType() == FieldType.STRING) {
                                        // string fields without a known length are published with length 32767
                                        fieldJson.put("length", layerField.getLength() != null ? layerField.getLength(): 32767);
                                    }
                                    return fieldJson;
                                }).collect(Collectors.toList())
                );
        Optional<PostgresField> geometryField = layerFields.stream()
                .filter(f -> f.getType() == FieldType.GEOMETRY)
                .reduce(StreamUtils.onlyOne());
        // A geometry field makes this a Feature Layer whose geometry type and extent come from
        // that field; without one the entry is a Table.
        if (geometryField.isPresent()) {
            PostgresField field = geometryField.get();
            SpatialReference spatialReference = field.getExtent().getSpatialReference();
            layer.put("geometryType", field.getGeometryType().toString());
            layer.put("extent", new Json()
                    .put("xmin", field.getExtent().getXmin())
                    .put("ymin", field.getExtent().getYmin())
                    .put("xmax", field.getExtent().getXmax())
                    .put("ymax", field.getExtent().getYmax())
                    .put("spatialReference", new Json()
                            .put("wkid", spatialReference.getWkid())
                            .put("latestWkid", spatialReference.getLatestWkid())
                            .put("wkt", spatialReference.getWkt())));
            layer.put("type", "Feature Layer");
        } else {
            layer.put("type", "Table");
        }
        return layer;
    }

    @Override
    public void publish(List<DataFile> dataFiles,String featureServiceUrl, CancellationService cancellationService) {
        // convert the feature service URL (.../rest/services/...) to its admin URL (.../rest/admin/services/...)
        String adminServiceUrl = featureServiceUrl.replaceAll("(?i)/rest/services/", "/rest/admin/services/");
        try {
            // Files are published in list order; an exception from one stops the rest, and files
            // already published stay in the service.
            dataFiles.forEach(f -> publishFileAsFeatureService(adminServiceUrl, f, cancellationService));
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    private void publishFileAsFeatureService(String adminServiceUrl, DataFile data, CancellationService cancellationService) {

        // A new upload handler is created for each file.
        UploadFile uploadHandler = new UploadFile(datasource, spatialReferenceService, spatialType, "arcgis-relational-datastore");

        // The temporary table is created outside the try, so if this call fails, the finally block
        // that drops the table is never reached.
        UploadFile.Result tempTableResult = uploadHandler.insertValuesToDatabase(insertService, data.getTable(), data.getGeometryFormat(),data.values().iterator(), cancellationService);

        try {
            // Collects the names of all child fields; fields whose internal name appears here are
            // left out, as are those FeatureLayerUtils excludes.
            Set<String> filterChildFields = tempTableResult.dataset.getFields().stream().flatMap(f -> f.getChildFields().stream())
                    .collect(Collectors.toSet());
            List<PostgresField> layerFields = tempTableResult.dataset.getFields().stream()
                    .filter(f -> !filterChildFields.contains(f.getInternalName()) &&
                            !FeatureLayerUtils.excludeWhenPublish(f))
                    .collect(Collectors.toList());

            // Exactly one OID field is required; it becomes the layer's objectIdField.
            PostgresField objectIdField = layerFields
                    .stream()
                    .filter(f -> f.getType() == FieldType.OID)
                    .collect(StreamUtils.exactlyOne());

            Optional<PostgresField> geometryField = layerFields.stream()
                    .filter(f -> f.getType() == FieldType.GEOMETRY)
                    .reduce(StreamUtils.onlyOne());

            Map<String, PostgresField> featureLayerAliasesToLayerFields = new HashMap<>();
            // Fills the alias map that copy uses to pair source and published fields.
            Json layer = createLayerInfo(layerFields, tempTableResult.layerName, objectIdField, featureLayerAliasesToLayerFields);

            if (geometryField.isPresent()) {

                // Whether a geometry field exists decides if the definition goes under "layers" or
                // "tables", and so which response path holds the new id.
                JsonNode resp = addToDefinition(new Json().put("layers", Collections.singletonList(layer)).toJsonNode(), adminServiceUrl);

                copy(resp.at("/layers/0/id").asInt(), adminServiceUrl, tempTableResult.tableId, layerFields, featureLayerAliasesToLayerFields);

            } else {
                JsonNode resp = addToDefinition(new Json().put("tables", Collections.singletonList(layer)).toJsonNode(), adminServiceUrl);

                copy(resp.at("/tables/0/id").asInt(), adminServiceUrl, tempTableResult.tableId, layerFields, featureLayerAliasesToLayerFields);
            }


        } catch (Exception e) {
            throw InsightsException.propagate(e);
        } finally {
            // Runs on success and on failure, so each file's temporary table is dropped once
            // publishing ends.
            deleteTempTable(tempTableResult.tableId);

        }
    }

    /**
     * Looks up the published layer's admin info and builds matching column lists for an INSERT ...
     * SELECT from the temporary table into the service's table.
     */
    private void copy(int layerOrTableId, String adminServiceUrl, String sourceTable, List<PostgresField> layerFields, Map<String, PostgresField> featureLayerAliasesToLayerFields) throws RequestException {
        JsonNode adminLayerInfoResp = requestService.service().get(String.format("%s/%s", adminServiceUrl, layerOrTableId)).send();
        // Collectors.toMap throws if the service reports two fields with the same alias.
        Map<String, JsonNode> featureLayerAliasesToPublishedLayerFields = StreamSupport.stream(adminLayerInfoResp.at("/fields").spliterator(), false)
                .collect(Collectors.toMap(fieldNode -> fieldNode.get("alias").asText(), fieldNode -> fieldNode));

        StringJoiner targetFields = new StringJoiner(",");
        StringJoiner sourceFields = new StringJoiner(",");
        for (Map.Entry<String, PostgresField> featureLayerAliasToLayerField : featureLayerAliasesToLayerFields.entrySet()) {
            // The throwing function makes a missing alias abort the copy instead of adding an
            // entry to the map.
            JsonNode featureLayerField = featureLayerAliasesToPublishedLayerFields.computeIfAbsent(featureLayerAliasToLayerField.getKey(), k -> {
                throw new IllegalStateException("Expected to find Feature Layer field with alias " + k);
            });
            PostgresField postgresField = featureLayerAliasToLayerField.getValue();
            // Source columns use the sanitized field name and target columns use the published
            // name; both lists grow in the same iteration, so positions line up.
            sourceFields.add(ENQUOTER.enquote(PostgresIdentifierUtils.getSanitizedFieldName(postgresField.getName())));
            targetFields.add(ENQUOTER.enquote(featureLayerField.at("/name").asText()));
        }

        int targetSDESrid = adminLayerInfoResp.at("/adminLayerInfo/tableExtent/spatialReference/sdesrid").asInt();
        String targetGeometryField = adminLayerInfoResp.at("/adminLayerInfo/geometryField/name").asText();
        PostgresField sourceGeometryField = StreamUtils.getOnlyOne(layerFields, f -> f.getType() == FieldType.GEOMETRY).orElse(null);
        // Geometry is appended last to both lists. If the target's sdesrid differs from the
        // source's, the source column is wrapped in sde.st_transform with the target sdesrid.
        if (targetGeometryField != null && sourceGeometryField != null) {
            if (targetSDESrid != sourceGeometryField.getExtent().getSpatialReference().getSdesrid()) {
                sourceFields.add(String.format("sde.st_transform(%s,%s,-1)", ENQUOTER.enquote(sourceGeometryField.getInternalName()), targetSDESrid));
            } else {
                sourceFields.add(ENQUOTER.enquote(sourceGeometryField.getInternalName()));
            }
            targetFields.add(ENQUOTER.enquote(targetGeometryField));
        }

        String insertSql = "INSERT INTO ${targetTable} (${targetFields}) SELECT ${sourceFields} FROM ${sourceTable}";
        // The target table name can be dotted; enquoteDots quotes each part separately.
        String targetTable = adminLayerInfoResp.at("/adminLayerInfo/tableName").asText();
        String copySql = new StringTemplate(insertSql)
                .put("targetTable", ENQUOTER.enquoteDots(targetTable))
                .put("sourceTable", ENQUOTER.enquoteDots(sourceTable))
                .put("targetFields", targetFields.toString())
                .put("sourceFields", sourceFields.toString())
                .build();
        sqlExecute(copySql);
    }

    private void sqlExecute(String sql) {

        try (Connection connection = datasource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            // A JDBC query timeout of 0 means no time limit for the copy.
            ps.setQueryTimeout(0);
            ps.execute();
        } catch (SQLException e) {
            LOG.error("Uploading file data failed", e);
            // The PostgreSQL column-limit message maps to its own error; every other SQL failure
            // becomes UPLOAD_FAILED.
            if (e.getMessage().contains("ERROR: tables can have at most 1600 columns")) {
                throw Errors.UPLOAD_TABLE_MAX_COLUMNS.exception();

            }
            LOG.error("creating/altering temp table or copy to target table failed", e);
            throw Errors.UPLOAD_FAILED.exception();
        }
    }

    private void deleteTempTable(String tableName) {
        // Each dotted part of the table name is quoted separately.
        String deleteSql = "DROP TABLE " + ENQUOTER.enquoteDots(tableName);
        try (Connection connection = datasource.getConnection();
             PreparedStatement ps = connection.prepareStatement(deleteSql)) {
            ps.execute();

        } catch (SQLException e) {
            // Drop failures are only logged, so cleanup never replaces the publishing outcome.
            LOG.error("Failed to delete temp table", e);
        }
    }

    /**
     * Posts the definition to the admin endpoint; the response carries the ids assigned to new
     * layers and tables.
     */
    private JsonNode addToDefinition(JsonNode definition, String adminServiceUrl) throws RequestException {
        return requestService.service()
                .post(String.format("%s/addToDefinition", adminServiceUrl))
                .param("addToDefinition", definition)
                .send();
    }
}
