/*
 * Static helpers that resolve relational catalog services and reshape analytic dataset definitions
 * (AnalyticDataset) for feature-layer queries. getRCS turns a "folder/service" path into a
 * RelationalCatalogInfo, decrypts password properties and caches the result, and getDialect and
 * getRelationalCatalogSupport build on it to look up dialect support. Dataset definitions are
 * converted to and from JSON, cloned by that round-trip, and rebuilt around a location definition
 * in createADSFromLocDef. The cache and the RCS provider are static state shared by all callers,
 * and they must be installed through setCache and setRCSProvider before getRCS runs.
 */
package com.esri.insights.tools.ads;

import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads2.arcgis.CacheKeyGenerator;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.rest.FeatureLayerResource;
import com.esri.insights.FeatureLayer;
import com.esri.insights.RCSProvider;
import com.esri.insights.RelationalCatalogService;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.View;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.tools.aggregate.AggregateToolADS;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSConfigManager {

    /**
     * Number of segments in a path that names both a folder and a service, e.g. "Sales/Orders".
     */
    private static final int MAX_FOLDER_LENGTH = 2;

    private static final Logger logger = InsightsLoggerFactory.getLogger(ADSConfigManager.class);

    /**
     * Shared cache of resolved catalog info, installed through setCache; getRCS dereferences it
     * without a null check.
     */
    private static ICacheFactory cache;

    /**
     * Source of catalog services and password decryption; getRCS throws LogCode.UNKNOWN while it
     * is unset.
     */
    private static RCSProvider rcsProvider;

    public static RelationalCatalogInfo getRCS(String rcsPath) throws Exception {
        if (rcsProvider == null) {
            throw new InsightsException(LogCode.UNKNOWN);
        }
        // Exactly two segments mean folder/service, so "Sales/Orders" gives folder "Sales" and
        // service "Orders". Any other count takes the first segment as the service with an empty
        // folder: "Orders" gives folder "" and key input "/Orders", and "a/b/c" gives service "a".
        String[] serviceAndFolder = rcsPath.split("/");
        String serviceName = serviceAndFolder.length == MAX_FOLDER_LENGTH ? serviceAndFolder[1] : serviceAndFolder[0];
        String folderName = serviceAndFolder.length == MAX_FOLDER_LENGTH ? serviceAndFolder[0] : "";

        String cacheKey = CacheKeyGenerator.relationalCatalogServerKey(folderName + "/" + serviceName);
        Object rcs = getCache().get(cacheKey);
        // The instanceof test already rejects null. An entry of another type under this key is
        // treated as a miss and is overwritten below.
        if (rcs != null && rcs instanceof RelationalCatalogInfo) {
            return (RelationalCatalogInfo) rcs;
        } else {
            RelationalCatalogService service = rcsProvider.getService(folderName, serviceName);
            if (service == null) {
                throw new InsightsException(LogCode.RCS_NOT_EXISTS);
            }
            JSONObject rcServiceJson = new JSONObject(service.toJson());
            // Password values are decrypted in place before the info is built, so the cached
            // object holds the decrypted values.
            rcServiceJson = cleanUserProperties(rcServiceJson);
            // Reparsing the string gives the info its own JSONObject tree, separate from
            // rcServiceJson.
            RelationalCatalogInfo relationalCatalogInfo = new RelationalCatalogInfo(new JSONObject(rcServiceJson.toString()));
            getCache().put(cacheKey, relationalCatalogInfo);
            return relationalCatalogInfo;
        }
    }

    /**
     * Walks jsonProperties.connectionProperties.userDefinedProperties and decrypts each entry
     * named "password". If any level is missing, the input comes back unchanged. The object is
     * modified in place and the same instance is returned.
     */
    public static JSONObject cleanUserProperties(JSONObject service) {
        JSONObject jsonProperties = service.optJSONObject("jsonProperties");
        if (jsonProperties != null) {
            JSONObject connectionProperties = jsonProperties.optJSONObject("connectionProperties");
            if (connectionProperties != null) {
                JSONArray userParameters = connectionProperties.optJSONArray("userDefinedProperties");
                if (userParameters != null) {
                    setUserProps(userParameters);
                }
            }
        }
        return service;
    }

    /**
     * Each array element must be a JSONObject with a string "name", or getString throws
     * JSONException. A password entry also needs a string "value". rcsProvider must be set.
     */
    private static void setUserProps(JSONArray userParameters) {
        for (int ix = 0; ix < userParameters.length(); ix++) {
            JSONObject parameter = (JSONObject) userParameters.get(ix);
            if ("password".equals(parameter.getString("name"))) {
                parameter.put("value", rcsProvider.decryptKey(parameter.getString("value")));
            }
        }
    }

    /**
     * Serializes with the given view class, then, for the public view, strips geometry fields from
     * the top level and from nested view definitions. When advancedViewInfo is set, the output has
     * an empty fields array and no uniqueIdFields; this also holds for copies made through
     * cloneAnalyticDataset.
     */
    public static JSONObject analyticDatasetToJSON(AnalyticDataset analyticDataset, Class view) {

        JSONObject ads = new JSONObject(analyticDataset.serialize(view));

        if (view == View.Public.class) {
            removeSpatialFields(ads);
        }

        if (analyticDataset.advancedViewInfo != null) {
            ads.put("fields", new JSONArray());
            ads.remove("uniqueIdFields");
        }
        return ads;
    }

    /**
     * Creates a new ObjectMapper on each call; malformed JSON surfaces as IOException.
     */
    public static AnalyticDataset analyticDatasetFromJSON(String json) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(json, AnalyticDataset.class);
    }

    /**
     * Deep copy by a JSON round-trip through the internal view, so the copy holds only what that
     * serialization writes. Any failure is rethrown as an unchecked exception.
     */
    public static AnalyticDataset cloneAnalyticDataset(AnalyticDataset in) {
        try {
            return analyticDatasetFromJSON(analyticDatasetToJSON(in, View.Internal.class).toString());
        } catch (Exception e) {
            throw new RuntimeException("Error cloning dataset", e);
        }
    }

    private static void removeSpatialFields(JSONObject ads) {
        JSONArray fields = ads.optJSONArray("fields");
        if (fields != null) {
            // Iterating from the end keeps the indexes of entries not yet visited stable while
            // entries are removed. A field counts as spatial when its geometryType is a non-empty
            // string.
            for (int i = fields.length() - 1; i >= 0; i--) {
                JSONObject field = fields.getJSONObject(i);
                if (field.optString("geometryType").length() > 0) {
                    fields.remove(i);
                }
            }

            // Reached only when "fields" exists. A "views" array is then required, and each
            // element needs a "definition" object, which is cleaned recursively in the same way.
            JSONArray views = ads.getJSONArray("views");
            for (int i = 0; i < views.length(); i++) {
                removeSpatialFields(views.getJSONObject(i).getJSONObject("definition"));
            }
        }

    }

    /**
     * Wraps the public JSON of the dataset as layer "0" of a minimal service object, then lets
     * FeatureLayerResource build the layer info against the given catalog. A null maxRecordCount
     * leaves whatever value the serialized dataset carries.
     */
    public static FeatureLayerInfo getFeatureLayer(RelationalCatalogInfo relationalCatalogInfo, AnalyticDataset analyticDataset, Integer maxRecordCount) throws Exception {

        JSONObject layer = analyticDatasetToJSON(analyticDataset, View.Public.class);

        if (maxRecordCount != null) {
            layer.put("maxRecordCount", maxRecordCount);
        }
        // org.json accepts the unquoted keys, which gives {"jsonProperties":{"layers":{}}}.
        JSONObject service = new JSONObject("{jsonProperties:{layers:{}}}");

        service.getJSONObject("jsonProperties").getJSONObject("layers").put("0", layer);

        return FeatureLayerResource.createFeatureLayerInfo(relationalCatalogInfo, service);
    }

    public static ICacheFactory getCache() {
        return cache;
    }

    public static void setCache(ICacheFactory cache) {
        ADSConfigManager.cache = cache;
    }

    /**
     * Any field that is not a CatalogField is cast to CalculatedField, so any other Field subtype
     * throws ClassCastException. The same holds for getFieldKeyField and setFieldType.
     */
    public static String getFieldType(AnalyticDataset.Field field) {
        if (field instanceof AnalyticDataset.CatalogField) {
            return ((AnalyticDataset.CatalogField) field).type;
        } else {
            return ((AnalyticDataset.CalculatedField) field).type;
        }
    }

    public static String getFieldKeyField(AnalyticDataset.Field field) {
        if (field instanceof AnalyticDataset.CatalogField) {
            return ((AnalyticDataset.CatalogField) field).keyField;
        } else {
            return ((AnalyticDataset.CalculatedField) field).keyField;
        }
    }

    /**
     * Stores type.name(), the enum constant's identifier, as the field's string type.
     */
    public static void setFieldType(AnalyticDataset.Field field, esriFieldType type) {
        if (field instanceof AnalyticDataset.CatalogField) {
            ((AnalyticDataset.CatalogField) field).type = type.name();
        } else {
            ((AnalyticDataset.CalculatedField) field).type = type.name();
        }
    }

    /**
     * Returns a lazy stream over the list that filters and casts in one pass and keeps list order.
     */
    public static Stream<AnalyticDataset.CatalogField> getCatalogFields(List<AnalyticDataset.Field> fields) {
        return fields.stream()
                .filter(f -> f instanceof AnalyticDataset.CatalogField)
                .map(AnalyticDataset.CatalogField.class::cast);
    }

    public static Stream<AnalyticDataset.CalculatedField> getCalculatedFields(List<AnalyticDataset.Field> fields) {
        return fields.stream()
                .filter(f -> f instanceof AnalyticDataset.CalculatedField)
                .map(AnalyticDataset.CalculatedField.class::cast);
    }

    /**
     * True when every dataset in the list has the same sourceCatalog as dataset, and true for an
     * empty list. Every entry is checked, even after a mismatch.
     */
    public static boolean datasetCatalogsMatch(ADSDataset<? extends Dataset.Field> dataset, List<ADSDataset<? extends Dataset.Field>> datasets) {
        boolean match = true;
        for (ADSDataset rDataset : datasets) {
            if (!datasetCatalogsMatch(dataset, rDataset)) {
                match = false;
            }
        }
        return match;
    }

    /**
     * A Simple dataset reports its own extent. A Multi dataset needs the geometry field's name to
     * pick one, so a null geometryField gives null, as does any other dataset type.
     */
    public static FeatureLayer.Extent getExtent(ADSDataset dataset, AnalyticDataset.GeometryField geometryField) {
        if (dataset instanceof ADSDataset.Simple) {
            return ((ADSDataset.Simple) dataset).getExistingExtent();
        }
        if (dataset instanceof ADSDataset.Multi && geometryField != null) {
            return ((ADSDataset.Multi) dataset).getExistingExtent(geometryField.name);
        }
        return null;
    }

    /**
     * Spatial references are compared only when both fields have a geometryType; if either lacks
     * one, the pair counts as matching. When both are geometric, the left spatialReference must be
     * non-null.
     */
    public static boolean datasetSRIDsMatch(AnalyticDataset.Field leftField, AnalyticDataset.Field rightField) {
        if (leftField.geometryType != null && rightField.geometryType != null) {
            if (!leftField.spatialReference.equals(rightField.spatialReference)) {
                return false;
            }
        }
        return true;
    }

    public static boolean datasetCatalogsMatch(ADSDataset left, ADSDataset right) {
        // Calls equals on the left sourceCatalog, which must therefore be non-null.
        return left.getAnalyticDataset().sourceCatalog.equals(right.getAnalyticDataset().sourceCatalog);
    }

    /**
     * Builds a new field of the same kind as the first field named name and copies its attributes;
     * a non-null type overrides the source type. Throws when no field matches. statistic,
     * spatialReference and extent are assigned by reference, so those objects are shared with the
     * source.
     */
    public static AnalyticDataset.Field cloneInField(AnalyticDataset adsDataset, String name, @Nullable String type) {

        AnalyticDataset.Field analyticField = adsDataset.fields.stream().filter(field -> field.name.equals(name)).findFirst().orElse(null);

        AnalyticDataset.Field outField;

        if (analyticField == null) {
            throw new RuntimeException("Error: field not found: " + name);
        }

        if (analyticField instanceof AnalyticDataset.CatalogField) {
            outField = new AnalyticDataset.CatalogField();
            AnalyticDataset.CatalogField inField = (AnalyticDataset.CatalogField) analyticField;
            AnalyticDataset.CatalogField outCField = (AnalyticDataset.CatalogField) outField;
            outCField.catalogId = inField.catalogId;
            outCField.fieldId = inField.fieldId;
            outCField.entityName = inField.entityName;
            outCField.type = type == null ? inField.type : type;
            outCField.keyField = inField.keyField;
        } else {
            outField = new AnalyticDataset.CalculatedField();
            AnalyticDataset.CalculatedField inField = (AnalyticDataset.CalculatedField) analyticField;
            AnalyticDataset.CalculatedField outCField = (AnalyticDataset.CalculatedField) outField;
            outCField.expression = inField.expression;
            outCField.type = type == null ? inField.type : type;
            outCField.keyField = inField.keyField;
        }
        outField.name = analyticField.name;
        outField.alias = analyticField.alias;
        outField.statistic = analyticField.statistic;
        outField.geometryType = analyticField.geometryType;
        outField.spatialReference = analyticField.spatialReference;
        outField.extent = analyticField.extent;

        return outField;

    }

    /**
     * Always installs on adsDataset a geometry field built from locDef and geo. Returns locDef
     * when geo carries a catalogId and null otherwise; createADSFromLocDef takes null as the
     * signal to fall back to AggregateToolADS.complexSetGeo.
     */
    public static AnalyticDataset.LocationDefinition setGeo(AnalyticDataset adsDataset, AnalyticDataset.LocationDefinition locDef, AnalyticDataset.CatalogField geo) {
        AnalyticDataset.GeometryField geoField = createGeoField(locDef, geo);
        adsDataset.geometryField = geoField;
        if (geoField.catalogId != null) {
            return locDef;
        }
        return null;
    }

    public static AnalyticDataset.GeometryField createGeoField(AnalyticDataset.LocationDefinition locDef, AnalyticDataset.CatalogField sourceField) {
        AnalyticDataset.GeometryField geoField = new AnalyticDataset.GeometryField();
        geoField.name = sourceField.name;
        geoField.catalogId = sourceField.catalogId;
        geoField.fieldId = sourceField.fieldId;
        geoField.entityName = sourceField.entityName;
        // The key and extent field lists are locDef's own list objects, not copies.
        geoField.keyFields = locDef.keyFields;
        geoField.extentFields = locDef.extentFields;
        return geoField;
    }

    /**
     * Maps each key source name to the name of the catalog field that reads it. "esri_oid" matches
     * on source alone across entities, and if no such field exists, dereferencing the null result
     * throws NullPointerException. Every other key must match both source and entity, or a
     * RuntimeException is thrown. Example: keys ["esri_oid","REGION_ID"] with entity "Sales"
     * yield, in key order, the name of the esri_oid field and the name of the Sales field sourced
     * from REGION_ID.
     */
    public static List<String> getLocDefKeyFields(List<String> keyFields, List<AnalyticDataset.Field> fields, String entity) {
        return keyFields.stream().map(
                key -> {
                    if (key.equals("esri_oid")) {
                        return getCatalogFields(fields).filter(f -> f.getSource().equals("esri_oid")).findFirst().orElse(null).name;
                    }
                    AnalyticDataset.Field fieldImpl = getCatalogFields(fields).filter(
                            (AnalyticDataset.CatalogField f) -> f.getSource().equals(key) && f.entityName.equals(entity)
                    ).findFirst().orElse(null);

                    if (fieldImpl == null) {
                        throw new RuntimeException("Error: Key field not found");
                    }
                    return fieldImpl.name;
                }
        ).collect(Collectors.toList());
    }


    /**
     * Resolves the dataset's sourceCatalog through getRCS, so the cache and provider must be set,
     * then asks the registry for feature-layer support. A null from the registry becomes a
     * RuntimeException.
     */
    public static IFeatureLayerSupport getDialect(AnalyticDataset analyticDataset) throws Exception {
        RelationalCatalogInfo relationalCatalogInfo = getRCS(analyticDataset.sourceCatalog);
        IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(relationalCatalogInfo);

        if (dialect == null) {
            throw new RuntimeException("Error: dialect not found");
        }
        return dialect;
    }

    /**
     * Same lookup as getDialect, but for relational-catalog support.
     */
    public static IRelationalCatalogSupport getRelationalCatalogSupport(AnalyticDataset analyticDataset) throws Exception {
        RelationalCatalogInfo relationalCatalogInfo = getRCS(analyticDataset.sourceCatalog);
        IRelationalCatalogSupport dialect = DialectRegistry.getInstance().getIRelationalCatalogSupport(relationalCatalogInfo);

        if (dialect == null) {
            throw new RuntimeException("Error: dialect not found");
        }
        return dialect;
    }

    /**
     * Renames an entity everywhere rAds refers to it: in catalog fields, in quoted names inside
     * calculated expressions, and in the geometry field.
     */
    public static void renameEntity(AnalyticDataset.EntityDefinition ed, AnalyticDataset rAds, String newName) {
        getCatalogFields(rAds.fields).forEach(f -> {
            if (f.entityName.equals(ed.name)) {
                f.entityName = newName;
            }
        });

        // Only the double-quoted form is replaced. Renaming Orders to Sales turns "Orders".amount
        // into "Sales".amount, while unquoted occurrences stay as they are.
        getCalculatedFields(rAds.fields).forEach(f -> f.expression = f.expression.replace("\"" + ed.name + "\"", "\"" + newName + "\""));

        if (rAds.geometryField != null) {
            if (rAds.geometryField.entityName.equals(ed.name)) {
                rAds.geometryField.entityName = newName;
            }
        }

        // Renamed last because every comparison above reads ed.name as the old name.
        ed.name = newName;
    }

    /**
     * Falls back to the name itself when no field matches; a matching field with no alias yields
     * null.
     */
    public static String getFieldAlias(String fieldName, List<AnalyticDataset.Field> fields) {
        AnalyticDataset.Field field = fields.stream().filter(f -> f.name.equals(fieldName)).findFirst().orElse(null);
        if (field == null) {
            return fieldName;
        } else {
            return field.alias;
        }
    }

    /**
     * Must be called before getRCS, getDialect or getRelationalCatalogSupport. It replaces the
     * provider for all callers.
     */
    public static void setRCSProvider(RCSProvider provider) {
        rcsProvider = provider;
    }

    /**
     * An empty keep list selects the location definition's key fields.
     */
    public static AnalyticDataset createADSFromLocDef(AnalyticDataset analyticDataset, AnalyticDataset.LocationDefinition locDef) {
        return createADSFromLocDef(analyticDataset, locDef, new ArrayList<>());
    }

    /**
     * Builds a copy of analyticDataset reduced to one location. Its fields are either the key
     * fields of the geo field's entity, cloned with their source type, or, when keepFields is
     * non-empty, the fields named there. The geo field itself is added, and uniqueIdFields and a
     * single location definition are set to match.
     */
    public static AnalyticDataset createADSFromLocDef(AnalyticDataset analyticDataset, AnalyticDataset.LocationDefinition locDef, List<String> keepFields) {

        AnalyticDataset ads = ADSConfigManager.cloneAnalyticDataset(analyticDataset);
        // The geo field is looked up in the input dataset, and that same instance is appended to
        // the copy's field list below.
        AnalyticDataset.CatalogField geoField = getCatalogFields(analyticDataset.fields).filter(f -> f.name.equals(locDef.geoField)).findFirst().orElseThrow(() -> new RuntimeException("Field not found"));

        if (keepFields.isEmpty()) {
            ads.fields = locDef.keyFields.stream().map(keyField -> {

                AnalyticDataset.CatalogField inKeyField = getCatalogFields(analyticDataset.fields).filter(f -> f.getSource().equals(keyField) && f.entityName.equals(geoField.entityName)).findFirst().orElseThrow(() -> new RuntimeException("Key field not found"));

                return ADSConfigManager.cloneInField(analyticDataset, inKeyField.name, getFieldType(inKeyField));
            }).collect(Collectors.toList());
        } else {
            // These are the input dataset's own field objects, not clones.
            ads.fields = analyticDataset.fields.stream().filter(f -> keepFields.contains(f.name)).collect(Collectors.toList());
        }
        // Computed against the new field list, so every key other than esri_oid must still be
        // present there for the geo field's entity, or this throws.
        ads.uniqueIdFields = ADSConfigManager.getLocDefKeyFields(locDef.keyFields, ads.fields, geoField.entityName);
        // The views list is shared with the input and replaces the cloned one.
        ads.views = analyticDataset.views;

        ads.fields.add(geoField);
        // ads carries locDef while setGeo or complexSetGeo runs; the definition they return
        // replaces it afterwards.
        ads.locationDefinitions = Lists.newArrayList(locDef);

        AnalyticDataset.LocationDefinition outLocDef = ADSConfigManager.setGeo(ads, locDef, geoField);
        if (outLocDef == null) {
            outLocDef = AggregateToolADS.complexSetGeo(ads.fields, locDef, geoField, ads);
            if (outLocDef == null) {
                throw new RuntimeException("Location definition not found");
            }
        }

        ads.locationDefinitions = Lists.newArrayList(outLocDef);
        return ads;
    }

    /**
     * Never returns normally, because every path throws. An error code that LogCode knows becomes
     * an InsightsException; otherwise an ADSException cause is tried recursively, and that call
     * always throws too. A message containing "Socket closed" maps to SQL_TIMEOUT. Anything else
     * goes through Throwables.propagate, which wraps a checked exception in RuntimeException.
     */
    public static void rethrowADSException(ADSException e) {
        int value = e.getErrorCode().value();
        Optional<LogCode> code = LogCode.adsToInsightsCode(value);
        if (!code.isPresent()) {
            if (e.getCause() instanceof ADSException) {
                rethrowADSException((ADSException) e.getCause());
            }
        }
        if (code.isPresent()) {
            throw new InsightsException(code.get());
        }

        if (e.getMessage().contains("Socket closed")) {
            throw new InsightsException(LogCode.SQL_TIMEOUT);
        }
        throw Throwables.propagate(e);
    }

    /**
     * Finds the catalog field named probeField and returns the entity definition whose name
     * matches that field's entityName. Throws when no catalog field has that name.
     */
    public static AnalyticDataset.EntityDefinition getEntityDefinition(AnalyticDataset leftAnalyticDataset, String probeField) {
        AnalyticDataset.CatalogField fd = getCatalogFields(leftAnalyticDataset.fields).filter(
                field -> field.name.equals(probeField)).findFirst().orElse(null);
        if (fd != null) {
            return leftAnalyticDataset.entity.find(e -> e.name.equals(fd.entityName));
        }
        throw new RuntimeException("Error: entity not found");
    }
}
