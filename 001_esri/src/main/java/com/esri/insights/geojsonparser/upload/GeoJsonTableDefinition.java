/*
 * Scans a GeoJSON file, or every GeoJSON file in a zip, in one streaming pass and turns each
 * FeatureCollection into table definitions. parseJsonFile walks the top-level members and hands
 * off to parseFeatureCollection. That method relies on getFeatureCollectionMap and parseFeatures
 * to read each feature as a tree and group it by geometry type into a GeoJsonMetaData. For each
 * feature, parseProperties merges field types and parseGeometry widens the geometry field's
 * extent. After the array ends, groups lacking a spatial reference get the default one, and each
 * group becomes a GeoJsonFileTable.
 */
package com.esri.insights.geojsonparser.upload;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.ogc.OGCGeometry;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.GeoJsonFileUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.geojsonparser.model.GeoJsonFileTable;
import com.esri.insights.geojsonparser.model.GeoJsonGeometryType;
import com.esri.insights.geojsonparser.model.GeoJsonMetaData;
import com.esri.insights.geojsonparser.utils.FieldTypeHandler;
import com.esri.insights.geojsonparser.utils.UnzipFileUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

final class GeoJsonTableDefinition {

    private static final Logger LOG = LoggerFactory.getLogger(GeoJsonTableDefinition.class);

    private static final String FEATURE_COLLECTION = "FeatureCollection";

    private static final String FIELD_TYPE_FEATURES = "features";

    private static final String FIELD_TYPE_PROPERTIES = "properties";

    private static final String FIELD_TYPE_PATH = "type";

    private static final String FIELD_TYPE_GEOMETRY = "geometry";

    /**
     * Well-known id given to geometry fields whose features carried no spatial reference.
     */
    private static final int DEFAULT_SRID = 4326;

    private GeoJsonTableDefinition() {

    }

    /**
     * Unzips the archive, visits its contents in pre-order and adds the tables of each file that
     * GeoJsonFileUtils accepts, named from that file's own name. The unzip handle is closed when
     * the method returns or throws.
     */
    static List<CommonTable> getTablesFromZipFile(File zipFile) {
        List<CommonTable> tableNames = Lists.newArrayList();
        try (final UnzipFileUtils.UnzipFile unzipFile = UnzipFileUtils.unzip(zipFile)) {
            File unZipDir = unzipFile.getTempFile();
            for (final File file : Files.fileTreeTraverser().preOrderTraversal(unZipDir)) {
                if (GeoJsonFileUtils.isValidGeoJsonFile(file.getPath())) {
                    tableNames.addAll(extractTables(file, file.getName()));
                }
            }
        }

        return tableNames;
    }

    /**
     * Streams the file with Jackson, with the shared mapper as codec so features can be read as
     * trees. Table names use fileName without directory or extension: "data/roads.geojson" gives
     * "roads". InsightsException is rethrown through Throwables.propagate; other I/O failures are
     * logged and reported as an invalid GeoJSON file.
     */
    static List<CommonTable> extractTables(File file, String fileName) {
        JsonFactory jsonFactory = new JsonFactory();
        try (FileInputStream fileInputStream = new FileInputStream(file);
             JsonParser jsonParser = jsonFactory.createParser(fileInputStream)) {
            jsonParser.setCodec(JsonUtils.INSTANCE.getMapper());
            return parseJsonFile(jsonParser, FilenameUtils.getBaseName(fileName));
        } catch (InsightsException ex) {
            throw Throwables.propagate(ex);
        } catch (IOException ex) {
            LOG.error("error in parsing the file contents ", ex);
            throw Errors.INVALID_GEO_JSON_FILE.exception();
        }
    }

    /**
     * Expects an object root and reads only its top-level members, skipping any other member
     * together with its children. If no type member ever appears, the result is empty even when
     * features were parsed: {"features":[...]} alone yields no tables.
     */
    private static List<CommonTable> parseJsonFile(JsonParser jsonParser, String fileName) throws IOException {
        List<CommonTable> geoJsonFeatureList = Lists.newLinkedList();
        String collectionType = null;
        boolean featuresRead = false;
        // Removes BEGIN OBJECT and moves to next token in the string
        jsonParser.nextToken();
        while (jsonParser.nextToken() == JsonToken.FIELD_NAME) {
            String name = jsonParser.getCurrentName();
            // A "type" member, or a "features" member seen before it, starts collection parsing.
            // The type value must be "FeatureCollection" or an error is thrown.
            if (name.equals(FIELD_TYPE_PATH)) {
                jsonParser.nextToken();
                collectionType = jsonParser.getText();
                // When type comes first, parseFeatureCollection validates it and then scans ahead
                // to the features member itself. When features came first, only the value is
                // checked here.
                if (!featuresRead) {
                    parseFeatureCollection(jsonParser, fileName, geoJsonFeatureList, collectionType);
                    featuresRead = true;
                } else if (!FEATURE_COLLECTION.equals(collectionType)) {
                    throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
                }
            } else if (name.equals(FIELD_TYPE_FEATURES) && collectionType == null) {
                parseFeatureCollection(jsonParser, fileName, geoJsonFeatureList, FEATURE_COLLECTION);
                featuresRead = true;
            } else {
                jsonParser.nextToken();
                jsonParser.skipChildren();
            }
        }
        return collectionType == null ? Lists.<CommonTable>newLinkedList() : geoJsonFeatureList;
    }

    /**
     * A single group is named after the file. With several groups, each name gets its geometry
     * name as a suffix: "cities" with points and lines gives "cities_Point" and
     * "cities_LineString". The group with null geometry keeps the plain name.
     */
    private static void parseFeatureCollection(JsonParser jsonParser, String fileName, List<CommonTable> geoJsonFeatureList, String collectionType) {
        if (FEATURE_COLLECTION.equals(collectionType)) {
            Map<GeoJsonGeometryType, GeoJsonMetaData> featureMap = getFeatureCollectionMap(jsonParser);
            for (Map.Entry<GeoJsonGeometryType, GeoJsonMetaData> entry : featureMap.entrySet()) {

                GeoJsonGeometryType geometryType = entry.getKey();
                String tableName;
                if (featureMap.size() <= 1) {
                    tableName = fileName;
                } else if (geometryType != null) {
                    tableName = String.format("%s_%s", fileName, geometryType.toString());
                } else {
                    tableName = fileName;
                }

                // Fields come from the group's map in first-seen order, and the group's feature
                // count travels with the table.
                GeoJsonFileTable fileTable = (new GeoJsonFileTable.Builder().withTableName(tableName)
                    .withRequiredFileName(fileName).withTableFields(ListUtils.newList(entry.getValue().getFieldMap().values()))).withFeatureCount(entry.getValue().getTotalFeatureCount()).build();
                geoJsonFeatureList.add(fileTable);
            }
        } else {
            throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
        }
    }

    /**
     * Leaves the parser inside the features array. When called after a type member, it steps
     * forward until the current name is features and fails if input ends first. The member must
     * hold an array; an empty array gives an empty map.
     */
    private static Map<GeoJsonGeometryType, GeoJsonMetaData> getFeatureCollectionMap(JsonParser jsonParser) {
        Map<GeoJsonGeometryType, GeoJsonMetaData> featureMap = Maps.newHashMap();
        try {
            while (!FIELD_TYPE_FEATURES.equals(jsonParser.getCurrentName())) {
                if (jsonParser.nextToken() == null) {
                    throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
                }
            }

            jsonParser.nextToken();

            if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY) {
                throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
            }

            if (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                parseFeatures(jsonParser, featureMap);
            }
        } catch (IOException exception) {
            // Throwables.propagate itself throws, wrapping the checked exception as unchecked.
            Throwables.propagate(exception);
        }
        return featureMap;
    }

    /**
     * Runs to the array's closing bracket. All features of one geometry type, null included, share
     * one GeoJsonMetaData: getOrDefault returns the stored one or a fresh one, and the put at the
     * end stores it. Spatial references are defaulted only after the last feature, since any
     * feature may supply one.
     */
    private static void parseFeatures(JsonParser jsonParser, Map<GeoJsonGeometryType, GeoJsonMetaData> featureMap) throws IOException {
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            TreeNode featureNode = jsonParser.readValueAsTree();
            GeoJsonGeometryType geometryType = GeoJsonGeometryType.getGeometryType(featureNode);
            GeoJsonMetaData geoJsonMetaData = featureMap.getOrDefault(geometryType, new GeoJsonMetaData(geometryType));
            geoJsonMetaData.incrementFeatureCount();
            parseProperties(geoJsonMetaData, featureNode);
            if (geometryType != null) {
                parseGeometry(geoJsonMetaData, featureNode);
            }

            featureMap.put(geometryType, geoJsonMetaData);
        }
        updateSpatialReference(featureMap);
    }

    /**
     * Every feature needs a properties member. Values whose type FieldTypeHandler reports as null
     * add no field. A name seen with a new type is replaced by the type getAdjustedType derives
     * from the old and new ones, keeping its place in the linked map.
     */
    private static void parseProperties(GeoJsonMetaData geoJsonMetaData, TreeNode featureNode) {
        TreeNode properties = featureNode.get(FIELD_TYPE_PROPERTIES);
        if (properties == null) {
            throw new IllegalArgumentException("Missing property field in feature collection");
        }

        Map<String, TableField> fieldMap = geoJsonMetaData.getFieldMap();
        Iterator<String> stringIterator = properties.fieldNames();

        while (stringIterator.hasNext()) {
            String fieldName = stringIterator.next();
            FieldType newType = FieldTypeHandler.getFieldType(properties.get(fieldName));
            if (newType != null) {
                fieldMap.computeIfAbsent(fieldName, t -> (new TableField.TableFieldBuilder(fieldName, newType)).build());
                TableField oldField = fieldMap.get(fieldName);
                if (!oldField.getFieldType().equals(newType)) {
                    fieldMap.put(fieldName, (new TableField.TableFieldBuilder(fieldName, FieldTypeHandler.getAdjustedType(oldField.getFieldType(), newType))).build());
                }
            }
        }

    }

    /**
     * Keeps one geometry field per group, stored under the GeoJSON type name such as "Polygon".
     * The geometry is reparsed from its JSON text, and any failure is rethrown unchecked.
     */
    private static void parseGeometry(GeoJsonMetaData geoJsonMetaData, TreeNode featureNode) {
        try {
            TreeNode geometryNode = featureNode.get(FIELD_TYPE_GEOMETRY);
            String geometryType = geoJsonMetaData.getGeometryType().toString();
            Map<String, TableField> fieldMap = geoJsonMetaData.getFieldMap();
            OGCGeometry geometry = OGCGeometry.fromGeoJson(geometryNode.toString());
            TableField currentTableField = fieldMap.get(geometryType);
            TableField newTableField = updateGeometryField(currentTableField, geometry);
            fieldMap.put(geometryType, newTableField);
        } catch (Exception exception) {
            Throwables.propagate(exception);
        }
    }

    /**
     * The new field replaces the old one whole. Its name is the OGC type name of the latest
     * geometry and its geometry type follows that geometry; only the extent accumulates.
     */
    private static TableField updateGeometryField(TableField currentGeometricField, OGCGeometry newGeometry) {
        GeometryType geometryType = GeometryType.fromEsri(newGeometry.getEsriGeometry().getType());
        return (new TableField.TableFieldBuilder(newGeometry.geometryType(), FieldType.GEOMETRY))
            .withExtent(adjustExtent(newGeometry, currentGeometricField))
            .withGeometryType(geometryType)
            .build();
    }

    /**
     * Grows the stored extent to cover the new geometry by keeping the smaller minimums and larger
     * maximums: current (0,0,5,5) and new (-1,2,3,8) give (-1,0,5,8).
     */
    private static Extent adjustExtent(OGCGeometry newGeometry, TableField currentGeometricField) {
        if (currentGeometricField == null) {
            return getExtent(newGeometry);
        } else {
            Extent newExtent = getExtent(newGeometry);
            Extent currentExtent = currentGeometricField.getExtent();
            double xmin = currentExtent.getXmin() < newExtent.getXmin() ? currentExtent.getXmin() : newExtent.getXmin();
            double ymin = currentExtent.getYmin() < newExtent.getYmin() ? currentExtent.getYmin() : newExtent.getYmin();
            double xmax = currentExtent.getXmax() > newExtent.getXmax() ? currentExtent.getXmax() : newExtent.getXmax();
            double ymax = currentExtent.getYmax() > newExtent.getYmax() ? currentExtent.getYmax() : newExtent.getYmax();
            return new Extent(xmin, ymin, xmax, ymax, getSpatialReference(currentExtent, newExtent));
        }
    }

    /**
     * A missing reference on either side yields the other. Two references must agree on wkid,
     * latest wkid and WKT; otherwise one group mixes spatial references and parsing fails.
     */
    private static SpatialReference getSpatialReference(Extent currentExtent, Extent newExtent) {
        SpatialReference currentSr = currentExtent.getSpatialReference();
        SpatialReference newSr = newExtent.getSpatialReference();
        if (currentSr == null) {
            return newSr;
        } else if (newSr == null) {
            return currentSr;
        } else if (currentSr.getWkid().equals(newSr.getWkid()) &&
            currentSr.getLatestWkid().equals(newSr.getLatestWkid()) &&
            StringUtils.equals(currentSr.getWkt(), newSr.getWkt())) {
            return newSr;
        } else {
            throw Errors.MULTI_SPATIAL_REFERENCE_ID_FOUND.exception();
        }
    }

    /**
     * Bounding box of the geometry, with its spatial reference converted when the geometry has
     * one.
     */
    private static Extent getExtent(OGCGeometry geometry) {
        Envelope envelope = new Envelope();
        geometry.getEsriGeometry().queryEnvelope(envelope);
        com.esri.core.geometry.SpatialReference esriSpatialReference = geometry.getEsriSpatialReference();
        SpatialReference spatialReference = esriSpatialReference == null ? null : new SpatialReference(esriSpatialReference.getID(), esriSpatialReference.getLatestID(), esriSpatialReference.getText());
        return new Extent(envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax(), spatialReference);
    }

    private static void updateSpatialReference(Map<GeoJsonGeometryType, GeoJsonMetaData> featureMap) {
        featureMap.values().stream().filter(f -> f.getGeometryType() != null).forEach(geoJsonMetaData -> {
            String geometryFieldName = geoJsonMetaData.getGeometryType().toString();
            Map<String, TableField> fieldMap = geoJsonMetaData.getFieldMap();
            fieldMap.computeIfPresent(geometryFieldName, (k, geometry) -> adjustSrid(geometry));
        });
    }

    /**
     * Only a field without a spatial reference changes. It is rebuilt with the same name, type,
     * geometry type and bounds, using the default id as both wkid and latest wkid.
     */
    private static TableField adjustSrid(TableField geometry) {
        Extent geometryExtent = geometry.getExtent();
        if (geometryExtent.getSpatialReference() == null) {
            return (new TableField.TableFieldBuilder(geometry.getFieldName(), geometry.getFieldType()))
                .withGeometryType(geometry.getGeometryType())
                .withExtent(new Extent(geometryExtent.getXmin(), geometryExtent.getYmin(),
                    geometryExtent.getXmax(), geometryExtent.getYmax(),
                    new SpatialReference(DEFAULT_SRID, DEFAULT_SRID,
                        null)))
                .build();
        }
        return geometry;
    }

}
