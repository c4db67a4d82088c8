/*
 * Turns GeoJSON text, from one stream or from each qualifying entry of a ZIP archive, into table
 * definitions describing fields, feature counts and extents before any rows are imported. A
 * streaming Jackson parser locates the collection's type and features members. Each feature is
 * read as a tree and folded into a GeoJsonMetaData chosen by its property key and geometry type,
 * which accumulates field types, a feature count and the geometry field's merged extent. After the
 * features array, missing spatial references get a default, and each group becomes
 * GeoJsonFileTable objects with a leading object id field and a name unique within the collection.
 */
package com.esri.insights.geojsonparser.upload;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.ogc.OGCGeometry;
import com.esri.insights.SafeZipFile;
import com.esri.insights.api.CancellationService;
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
import com.esri.insights.api.fileoperations.TableField.TableFieldBuilder;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.GeoJsonFileUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.geojsonparser.model.GeoJsonFileTable;
import com.esri.insights.geojsonparser.model.GeoJsonGeometryType;
import com.esri.insights.geojsonparser.model.GeoJsonMetaData;
import com.esri.insights.geojsonparser.utils.FieldTypeHandler;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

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
     * Applied as both wkid and latest wkid to geometry fields whose merged extent has no spatial
     * reference.
     */
    private static final int DEFAULT_SRID = 4326;

    private GeoJsonTableDefinition() {
    }

    /**
     * Each entry passing isValidEntry is parsed separately, with its file name minus folder and
     * extension as dataset name, so data/parcels.geojson gives parcels. Closing the archive is
     * subscribed to cancellation so that a cancel interrupts reading.
     */
    static List<CommonTable> getTablesFromZipFile(File zipPath, CancellationService cancellationService) throws IOException {
        List<CommonTable> tables = Lists.newArrayList();
        try (SafeZipFile zipFile = new SafeZipFile(zipPath)) {
            cancellationService.subscribe(zipFile::close);
            for (ZipEntry entry : zipFile) {
                if (GeoJsonFileUtils.isValidEntry(entry)) {
                    List<CommonTable> entryTables = extractTables(zipFile.getInputStream(entry),
                            FilenameUtils.getBaseName(entry.getName()));
                    tables.addAll(entryTables);
                }
            }
        }
        return tables;
    }

    static List<CommonTable> extractTables(InputStream geoJsonContents, String datasetName) {
        JsonFactory jsonfactory = new JsonFactory();
        try (JsonParser jsonParser = jsonfactory.createParser(geoJsonContents)) {
            // The codec lets readValueAsTree build a tree for each feature; Jackson cannot do that
            // on a parser without one.
            jsonParser.setCodec(JsonUtils.INSTANCE.getMapper());
            return parseJsonFile(jsonParser, datasetName);
        } catch (InsightsException ex) {
            throw InsightsException.propagate(ex);
        } catch (IOException ex) {
            LOG.error("error in parsing the file contents ", ex);
            throw Errors.INVALID_GEO_JSON_FILE.exception();
        }
    }

    private static List<CommonTable> parseJsonFile(JsonParser jsonParser, String datasetName) throws IOException {
        List<CommonTable> geoJsonFeatureList = Lists.newLinkedList();
        String collectionType = null;
        boolean featuresRead = false;
        // Steps onto the root's opening token so the loop sees the root's members; the loop ends
        // at the first token that is not a member name.
        jsonParser.nextToken();
        while (jsonParser.nextToken() == JsonToken.FIELD_NAME) {
            String name = jsonParser.getCurrentName();
            // Parsing of the collection starts at the "type" member, or at a "features" member
            // placed before it. Other top-level members are skipped whole.
            if (name.equals(FIELD_TYPE_PATH)) {
                // When type comes first, parseFeatureCollection checks it and then scans forward
                // to features itself, so members between the two are consumed there rather than by
                // this loop.
                jsonParser.nextToken();
                collectionType = jsonParser.getText();
                if (!featuresRead) {
                    parseFeatureCollection(jsonParser, datasetName, geoJsonFeatureList, collectionType);
                    featuresRead = true;
                } else if (!FEATURE_COLLECTION.equals(collectionType)) {
                    // Features already read under an assumed FeatureCollection must be confirmed
                    // by a later type, so {"features":[...],"type":"Topology"} throws here.
                    throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
                }
            } else if (name.equals(FIELD_TYPE_FEATURES) && collectionType == null) {
                // A features member before any type is parsed as a FeatureCollection and checked
                // when type arrives, or after the loop if type never does.
                parseFeatureCollection(jsonParser, datasetName, geoJsonFeatureList, FEATURE_COLLECTION);
                featuresRead = true;
            } else {
                // nextToken moves onto the value and skipChildren passes over a whole object or
                // array; a scalar value is already consumed by nextToken.
                jsonParser.nextToken();
                jsonParser.skipChildren();
            }
        }
        // A missing type member is rejected, as it is when the features are read.
        if (collectionType == null) {
            throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
        }
        return geoJsonFeatureList;
    }

    private static void parseFeatureCollection(JsonParser jsonParser, String datasetName, List<CommonTable> geoJsonFeatureList, String collectionType) {
        if (FEATURE_COLLECTION.equals(collectionType)) {
            Map<String, Map<GeoJsonGeometryType, GeoJsonMetaData>> featureMap = getFeatureCollectionMap(jsonParser);
            // Geometry types are gathered over every property-key group, so if one group has
            // points and another polygons, every table with a geometry type gets a suffix in
            // getTableName.
            Set<GeoJsonGeometryType> geometryTypes = featureMap.values().stream().map(Map::values)
                    .flatMap(Collection::stream)
                    .filter(f -> f.getGeometryType() != null)
                    .map(GeoJsonMetaData::getGeometryType)
                    .collect(Collectors.toSet());
            // One name set is shared by all groups of the collection so that later tables are
            // given distinct names.
            HashSet<String> uniqueTableNames = Sets.newHashSet();
            featureMap.values().forEach(map ->
                    geoJsonFeatureList.addAll(getGeoJsonFeatures(map, datasetName, uniqueTableNames, geometryTypes)));
        } else {
            throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
        }
    }

    private static Collection<GeoJsonFileTable> getGeoJsonFeatures(Map<GeoJsonGeometryType, GeoJsonMetaData> metaDataMap,
                                                                   String datasetName,
                                                                   Set<String> uniqueTableNames,
                                                                   Set<GeoJsonGeometryType> geometrySet) {
        // A null key holds features whose geometry type is null. With one entry, or no null entry,
        // each entry becomes its own table: {POINT, POLYGON} gives two tables, and {null} alone
        // gives one table built from properties only.
        if (metaDataMap.size() == 1 || !metaDataMap.containsKey(null)) {
            //Creates separate table for each entry without GeometryType or GeometryType key
            return metaDataMap.values().stream()
                    .map(geoJsonMetaData -> new GeoJsonFileTable.Builder()
                            .withBaseName(datasetName)
                            .withTableName(getTableName(geometrySet, geoJsonMetaData.getGeometryType(), datasetName, uniqueTableNames))
                            .withTableFields(addObjectIdField(ListUtils.newList(geoJsonMetaData.getFieldMap().values())))
                            .withFeatureCount(geoJsonMetaData.getTotalFeatureCount())
                            .withPropertyKey(geoJsonMetaData.getPropertyKey())
                            .build())
                    .collect(Collectors.toList());
        }

        // Otherwise geometry-less features join every geometry table: {POINT: 3, POLYGON: 4, null:
        // 2} gives a POINT table counting 5 and a POLYGON table counting 6, each with the null
        // entry's fields added.
        return metaDataMap.entrySet().stream()
                .filter(e -> e.getKey() != null)
                .map(entry -> mergeTables(entry.getValue(),
                        metaDataMap.get(null),
                        uniqueTableNames,
                        geometrySet,
                        datasetName))
                .collect(Collectors.toList());
    }

    /**
     * Fields are combined by name; on a clash the field is rebuilt from the name and
     * getAdjustedType of both types only, so other settings such as an extent are dropped. Field
     * order follows the HashMap that toMap builds. Counts add up and the geometry group's property
     * key is kept.
     */
    private static GeoJsonFileTable mergeTables(GeoJsonMetaData geometryMetadata, GeoJsonMetaData noGeometryMetaData, Set<String> uniqueTableNames, Set<GeoJsonGeometryType> geometrySet, String datasetName) {
        return new GeoJsonFileTable.Builder()
                .withBaseName(datasetName)
                .withTableName(getTableName(geometrySet, geometryMetadata.getGeometryType(), datasetName, uniqueTableNames))
                .withTableFields(addObjectIdField(Lists.newArrayList(ListUtils.merge(geometryMetadata.getFieldMap().values(),
                        noGeometryMetaData.getFieldMap().values()).stream()
                        .collect(Collectors.toMap(TableField::getFieldName,
                                f -> f,
                                (oldField, newField) -> new TableFieldBuilder(oldField.getFieldName(),
                                        FieldTypeHandler.getAdjustedType(oldField.getFieldType(), newField.getFieldType()))
                                        .build()))
                        .values())))
                .withFeatureCount(geometryMetadata.getTotalFeatureCount() + noGeometryMetaData.getTotalFeatureCount())
                .withPropertyKey(geometryMetadata.getPropertyKey())
                .build();
    }

    /**
     * The OID field goes first, its name made unique against existing names compared in lower
     * case, so a property called ObjectID counts as a clash and getUniqueName chooses another
     * name.
     */
    private static List<TableField> addObjectIdField(List<TableField> tableFields) {
        final String OBJECT_ID_FIELD_NAME = "objectid";
        TableField objectId = new TableFieldBuilder(FieldUtils.getUniqueName(OBJECT_ID_FIELD_NAME.toLowerCase(Locale.getDefault()),
                tableFields.stream()
                        .map(TableField::getFieldName)
                        .map(String::toLowerCase)
                        .collect(Collectors.toSet())), FieldType.OID)
                .build();

        return Lists.newArrayList(Iterables.concat(Collections.singletonList(objectId), tableFields));
    }

    /**
     * A geometry suffix is added only when the whole collection has more than one geometry type
     * and this table has one: for dataset roads with POINT and LINESTRING present, a point table
     * asks for roads_ plus the type's string form. Recording the result keeps later tables from
     * reusing it.
     */
    private static String getTableName(Set<GeoJsonGeometryType> geometrySet, GeoJsonGeometryType geometryType, String datasetName, Set<String> uniqueTableNames) {
        String tableName;
        if (geometrySet.size() > 1) {
            if (geometryType != null) {
                tableName = FieldUtils.getUniqueName(String.format("%s_%s", datasetName, geometryType.toString()), uniqueTableNames);
            } else {
                tableName = FieldUtils.getUniqueName(datasetName, uniqueTableNames);
            }
        } else {
            tableName = FieldUtils.getUniqueName(datasetName, uniqueTableNames);
        }

        uniqueTableNames.add(tableName);
        return tableName;
    }

    private static Map<String, Map<GeoJsonGeometryType, GeoJsonMetaData>> getFeatureCollectionMap(JsonParser jsonParser) {
        Map<String, Map<GeoJsonGeometryType, GeoJsonMetaData>> featureMap = Maps.newHashMap();
        try {
            // Coming from the type member, this loop walks tokens until the current name is
            // features; coming from the features member it already matches. End of input first, or
            // a non-array value, is reported as an invalid collection type, and an empty array
            // gives an empty map.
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
            InsightsException.propagate(exception);
        }
        return featureMap;
    }

    private static void parseFeatures(JsonParser jsonParser, Map<String, Map<GeoJsonGeometryType, GeoJsonMetaData>> featureMap) throws IOException {
        // Reads each element of the features array as a tree until the array closes. Metadata is
        // created on first use per property key and geometry type, the latter null for features
        // without one.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            //parse properties and update metadata
            TreeNode featureNode = jsonParser.readValueAsTree();
            GeoJsonGeometryType geometryType = GeoJsonGeometryType.getGeometryType(featureNode);
            String propertyKey = com.esri.insights.geojsonparser.utils.GeoJsonFileUtils.computePropertyKey(featureNode);
            GeoJsonMetaData geoJsonMetaData = featureMap.computeIfAbsent(propertyKey, t -> Maps.newHashMap())
                    .computeIfAbsent(geometryType, t -> new GeoJsonMetaData(geometryType, propertyKey));
            geoJsonMetaData.incrementFeatureCount();
            parseProperties(geoJsonMetaData, featureNode);
            // Features without a geometry type contribute only their properties, no extent.
            if (geometryType != null) {
                parseGeometry(geoJsonMetaData, featureNode);
            }
            featureMap.get(propertyKey).put(geometryType, geoJsonMetaData);
        }
        // Runs after the whole array so that defaults apply to the final merged extents, not to
        // single features.
        updateSpatialReference(featureMap);
    }

    /**
     * A feature without properties aborts parsing. The first non-null type of a property creates
     * its field; a later different type replaces it with getAdjustedType(old, new), so a field
     * seen with two types across features keeps the adjusted one.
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
            //when null fields for feature collection does not have field type, ignoring the null value as fields types does not change the result;
            FieldType newType = FieldTypeHandler.getFieldType(properties.get(fieldName));
            if (newType != null) {
                fieldMap.computeIfAbsent(fieldName, t -> new TableFieldBuilder(fieldName, newType).build());
                TableField oldField = fieldMap.get(fieldName);
                if (oldField.getFieldType() != newType) {
                    fieldMap.put(fieldName,
                            new TableFieldBuilder(fieldName, FieldTypeHandler.getAdjustedType(oldField.getFieldType(), newType)).build());
                }
            }
        }
    }

    /**
     * The geometry field is keyed by the group's geometry type string; each feature's geometry is
     * parsed from its JSON text into an OGC geometry and folded in, widening the extent.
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
            InsightsException.propagate(exception);
        }
    }

    /**
     * The field is rebuilt for every feature, its name taken from this geometry's OGC type and its
     * geometry type from its Esri type, so the last feature decides both while the extent
     * accumulates.
     */
    private static TableField updateGeometryField(TableField currentGeometricField, OGCGeometry newGeometry) {
        GeometryType geometryType = GeometryType.fromEsri(newGeometry.getEsriGeometry().getType());
        return new TableFieldBuilder(newGeometry.geometryType(), FieldType.GEOMETRY)
                .withExtent(adjustExtent(newGeometry, currentGeometricField))
                .withGeometryType(geometryType)

                .build();
    }

    /**
     * Returns the union of both boxes: a current (0,0,10,5) and a new geometry spanning (-2,3) to
     * (4,8) give (-2,0,10,8). A field's first geometry just uses its own extent.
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

    private static SpatialReference getSpatialReference(Extent currentExtent, Extent newExtent) {
        SpatialReference currentSr = currentExtent.getSpatialReference();
        SpatialReference newSr = newExtent.getSpatialReference();
        // if one of them is null return other
        if (currentSr == null) {
            return newSr;
        } else if (newSr == null) {
            return currentSr;
        } else if (!(currentSr.getWkid().equals(newSr.getWkid())
                && currentSr.getLatestWkid().equals(newSr.getLatestWkid())
                && StringUtils.equals(currentSr.getWkt(), newSr.getWkt()))) {
            throw Errors.MULTI_SPATIAL_REFERENCE_ID_FOUND.exception();
        }
        return newSr;
    }

    private static Extent getExtent(OGCGeometry geometry) {
        Envelope envelope = new Envelope();
        geometry.getEsriGeometry().queryEnvelope(envelope);
        com.esri.core.geometry.SpatialReference esriSpatialReference = geometry.getEsriSpatialReference();
        // A geometry without an Esri spatial reference yields a null reference, which adjustSrid
        // may later replace.
        SpatialReference spatialReference = esriSpatialReference == null ? null :
                new SpatialReference(esriSpatialReference.getID(), esriSpatialReference.getLatestID(), esriSpatialReference.getText());
        return new Extent(envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax(), spatialReference);
    }

    private static void updateSpatialReference(Map<String, Map<GeoJsonGeometryType, GeoJsonMetaData>> featureMap) {
        // computeIfPresent leaves a group untouched when it has no field under its geometry type
        // key.
        featureMap.values().stream().map(Map::values).flatMap(Collection::stream)
                .filter(f -> f.getGeometryType() != null)
                .forEach(geoJsonMetaData -> geoJsonMetaData.getFieldMap().computeIfPresent(geoJsonMetaData.getGeometryType().toString(),
                        (k, geometry) -> adjustSrid(geometry)));
    }

    private static TableField adjustSrid(TableField geometry) {
        Extent geometryExtent = geometry.getExtent();
        // A field that already has a reference is returned unchanged; otherwise only the reference
        // is swapped in, with name, type, geometry type and bounds kept.
        if (geometryExtent.getSpatialReference() == null) {
            return new TableFieldBuilder(geometry.getFieldName(), geometry.getFieldType())
                    .withGeometryType(geometry.getGeometryType())
                    .withExtent(new Extent(geometryExtent.getXmin(), geometryExtent.getYmin(),
                            geometryExtent.getXmax(), geometryExtent.getYmax(),
                            new SpatialReference(DEFAULT_SRID, DEFAULT_SRID, null)))
                    .build();
        }
        return geometry;
    }
}
