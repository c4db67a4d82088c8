/*
 * Converts query results read from the database into feature-service JSON: features, bins, grouped
 * statistics, object ids, counts and extents. Each static method takes the result along with the
 * FeatureLayerInfo that describes the layer. Field descriptions come either from the layer's
 * fields or from the statistic definitions. Each feature is passed through FeatureDetailsUpdate,
 * which supplies its geometry and attribute JSON. The spatial reference written into a set comes
 * from outSpatialReference, which prefers the requested outSR and otherwise uses the layer's own.
 */
package com.esri.ads2.utils;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.results.Count;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.util.JSONUtil;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.FeatureLayerParameters;
import com.esri.ads2.queries.config.CountOrExtentConfig;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the results of feature layer requests as the JSON a feature service answers with.
 */
public final class ResultJsonUtil {

    private ResultJsonUtil() {
    }

    /**
     * A feature set: the layer's object id field, geometry type and output spatial reference,
     * the fields of the attributes returned, and the features, their geometries projected into
     * outSR. exceededTransferLimit tells that the layer's record limit cut the result short.
     */
    public static JSONObject queryToFeatureSet(Iterator<Feature> features, FeatureLayerInfo featureLayer,
                                               IFeatureLayerParameters parameters) {
        JSONObject featureSet = new JSONObject();
        // objectIdFieldName is omitted when the layer has no object id field.
        if (featureLayer.getObjectIdField() != null) {
            featureSet.put("objectIdFieldName", featureLayer.getObjectIdField().getName());
        }
        IGeometryField geometryField = featureLayer.getGeometryField();
        // outSR is resolved once for the whole set, and is null when neither the request nor the
        // layer supplies one.
        SpatialReference outSR = outSpatialReference(featureLayer, parameters);
        // geometryType and spatialReference are written only when the layer has geometry and
        // isReturnGeometry is exactly TRUE; a null flag counts as false here.
        if (geometryField != null && Boolean.TRUE.equals(parameters.isReturnGeometry())) {
            featureSet.put("geometryType", String.valueOf(geometryField.getGeometryType()));
            featureSet.put("spatialReference", JSONUtil.toJSONObject(outSR));
        }
        JSONArray featureArray = new JSONArray();
        JSONArray fields = null;
        ProjectionTransformation transformation = null;
        while (features.hasNext()) {
            Feature feature = features.next();
            // The field list is built from the first feature's attribute names only, so later
            // features are assumed to carry the same attributes. With no features, fields stays
            // null.
            if (fields == null) {
                fields = fields(featureLayer, feature.attributes);
            }
            // The ProjectionTransformation read back from one feature's FeatureDetailsUpdate is
            // handed to the next one, so what is built for one feature is available to the rest.
            // The second argument tells whether an outSR was explicitly requested.
            FeatureDetailsUpdate details = new FeatureDetailsUpdate(transformation, parameters.getOutSR() != null)
                    .addGeometry(feature, parameters, featureLayer.getView(), outSR)
                    .addAttributes(feature);
            transformation = details.getProjectionTransformation();
            featureArray.put(details.getUpdatedFeatureJson());
        }
        // An empty result still gets an empty fields array rather than a missing key.
        featureSet.put("fields", fields == null ? new JSONArray() : fields);
        featureSet.put("features", featureArray);
        Integer max = featureLayer.getMaxRecordCount();
        // For example, with a max record count of 1000, exactly 1000 features set the flag.
        // Without a max record count the flag is never written.
        if (max != null && featureArray.length() >= max) {
            featureSet.put("exceededTransferLimit", true);
        }
        return featureSet;
    }

    /**
     * The bins as a feature set of polygons in outSR, the spatial reference of the layer by
     * default; the count is an integer and the statistics are doubles.
     */
    public static JSONObject binsQueryToFeatureSet(Iterator<Feature> features, FeatureLayerInfo featureLayer,
                                                   IFeatureLayerParameters parameters) {
        JSONObject featureSet = new JSONObject();
        SpatialReference outSR = outSpatialReference(featureLayer, parameters);
        // Bins are always polygons, so the geometry type is fixed whatever the layer's own type.
        featureSet.put("geometryType", "esriGeometryPolygon");
        featureSet.put("spatialReference", JSONUtil.toJSONObject(outSR));
        JSONArray featureArray = new JSONArray();
        JSONArray fields = new JSONArray();
        ProjectionTransformation transformation = null;
        while (features.hasNext()) {
            Feature feature = features.next();
            // The fields are taken once, from the first bin's attribute names: the count column is
            // typed integer and every other column double. An empty iterator leaves fields empty.
            if (fields.length() == 0) {
                feature.attributes.keySet().forEach(name -> fields.put(field(name, CountOrExtentConfig.COUNT.equals(name)
                        ? esriFieldType.esriFieldTypeInteger : esriFieldType.esriFieldTypeDouble, name)));
            }
            FeatureDetailsUpdate details = new FeatureDetailsUpdate(transformation, parameters.getOutSR() != null)
                    .addGeometry(feature, parameters, featureLayer.getView(), outSR)
                    .addAttributes(feature);
            transformation = details.getProjectionTransformation();
            featureArray.put(details.getUpdatedFeatureJson());
        }
        featureSet.put("fields", fields);
        featureSet.put("features", featureArray);
        return featureSet;
    }

    /**
     * One feature with all its attributes and its geometry; as HTML, a table of its attributes
     * titled by the display field's value.
     */
    public static JSONObject featureAsJSON(Feature feature, FeatureLayerInfo featureLayer, boolean asHtml,
                                           String displayFieldName, long id) {
        JSONObject result = new JSONObject();
        if (asHtml) {
            StringBuilder html = new StringBuilder("<html><body>");
            // The title is the display field's value, or the id when no display field name is
            // given. A display field missing from the attributes gives the text "null" through
            // String.valueOf.
            Object title = displayFieldName == null ? id : feature.attributes.get(displayFieldName);
            // Title, names and values all pass through escapeHtml4, so attribute text cannot be
            // read as markup.
            html.append("<h3>").append(StringEscapeUtils.escapeHtml4(String.valueOf(title))).append("</h3><table>");
            feature.attributes.forEach((name, value) -> html.append("<tr><td>").append(StringEscapeUtils.escapeHtml4(name))
                    .append("</td><td>").append(StringEscapeUtils.escapeHtml4(String.valueOf(value))).append("</td></tr>"));
            result.put("content", html.append("</table></body></html>").toString());
            return result;
        }
        // The non-HTML path uses default FeatureLayerParameters, a null outSR and no earlier
        // transformation.
        JSONObject featureJson = new FeatureDetailsUpdate(null, false)
                .addGeometry(feature, new FeatureLayerParameters(), featureLayer.getView(), null)
                .addAttributes(feature)
                .getUpdatedFeatureJson();
        result.put("feature", featureJson);
        return result;
    }

    public static JSONObject objectIds(Iterator<Integer> objectIds, String objectIdFieldName) {
        JSONArray ids = new JSONArray();
        // Ids keep the iterator's order, and the iterator is fully consumed.
        objectIds.forEachRemaining(ids::put);
        return new JSONObject().put("objectIdFieldName", objectIdFieldName).put("objectIds", ids);
    }

    /**
     * One feature of attributes per group: the group-by fields and the statistics, counts typed
     * integer and other statistics double.
     */
    public static JSONObject outStatisticsAsJSON(Iterator<Feature> features, IFeatureLayerParameters parameters,
                                                 FeatureLayerInfo featureLayer) {
        JSONArray fields = new JSONArray();
        // Group-by fields come first, in request order, described from the layer's fields; a name
        // the layer does not have gets no entry.
        if (parameters.getGroupByForStatistics() != null) {
            for (String name : parameters.getGroupByForStatistics()) {
                IField field = ViewUtil.getFieldByName(featureLayer.getFields(), name);
                if (field != null) {
                    fields.put(field(field.getName(), field.getType(), field.getAlias()));
                }
            }
        }
        for (IOutStatistic statistic : parameters.getOutStatistics()) {
            // Both count and count_distinct are typed integer. Every statistic field uses its
            // output name as its alias.
            boolean count = statistic.getStatisticType() == esriStatisticType.count
                    || statistic.getStatisticType() == esriStatisticType.count_distinct;
            fields.put(field(statistic.getOutStatisticFieldName(),
                    count ? esriFieldType.esriFieldTypeInteger : esriFieldType.esriFieldTypeDouble, statistic.getOutStatisticFieldName()));
        }
        JSONArray featureArray = new JSONArray();
        // Statistic features go through addAttributes only; no geometry step runs for them.
        features.forEachRemaining(feature -> featureArray.put(new FeatureDetailsUpdate(null, false).addAttributes(feature).getUpdatedFeatureJson()));
        // displayFieldName is always the empty string here.
        return new JSONObject().put("displayFieldName", "").put("fields", fields).put("features", featureArray);
    }

    /**
     * The count, the extent in the layer's spatial reference, or both.
     */
    public static JSONObject countOrExtent(CountOrExtent countOrExtent, FeatureLayerInfo featureLayer,
                                           IFeatureLayerParameters parameters) {
        JSONObject result = new JSONObject();
        // The mode decides the keys: count is written unless the mode is EXTENT_ONLY, and extent
        // unless it is COUNT_ONLY, so any other mode writes both.
        if (countOrExtent.mode != CountOrExtent.Mode.EXTENT_ONLY) {
            result.put("count", countOrExtent.count);
        }
        if (countOrExtent.mode != CountOrExtent.Mode.COUNT_ONLY) {
            Envelope extent = countOrExtent.extent;
            JSONObject extentJson = new JSONObject();
            // A null or empty extent still produces an extent object, with all four bounds set to
            // JSON null.
            if (extent == null || extent.isEmpty()) {
                extentJson.put("xmin", JSONObject.NULL).put("ymin", JSONObject.NULL).put("xmax", JSONObject.NULL).put("ymax", JSONObject.NULL);
            } else {
                extentJson.put("xmin", extent.getXMin()).put("ymin", extent.getYMin())
                        .put("xmax", extent.getXMax()).put("ymax", extent.getYMax());
            }
            // The extent is labelled with the geometry field's spatial reference; the request's
            // outSR is not consulted here.
            if (featureLayer.getGeometryField() != null) {
                extentJson.put("spatialReference", JSONUtil.toJSONObject(featureLayer.getGeometryField().getSpatialReference()));
            }
            result.put("extent", extentJson);
        }
        return result;
    }

    public static JSONObject countOnly(Count count) {
        return new JSONObject().put("count", count.count);
    }

    /**
     * The requested outSR takes precedence; otherwise the geometry field's spatial reference is
     * used, or null for a table.
     */
    private static SpatialReference outSpatialReference(FeatureLayerInfo featureLayer, IFeatureLayerParameters parameters) {
        if (parameters.getOutSR() != null) {
            return parameters.getOutSR();
        }
        return featureLayer.getGeometryField() == null ? null : featureLayer.getGeometryField().getSpatialReference();
    }

    /**
     * The fields of the returned attributes, described by the layer's field of that name.
     */
    private static JSONArray fields(FeatureLayerInfo featureLayer, Map<String, Object> attributes) {
        JSONArray fields = new JSONArray();
        List<IField> layerFields = featureLayer.getFields();
        // Field order follows the attribute map's order. An attribute with no layer field of that
        // name is left out of fields.
        for (String name : attributes.keySet()) {
            IField field = ViewUtil.getFieldByName(layerFields, name);
            if (field != null) {
                JSONObject fieldJson = field(name, field.getType(), field.getAlias());
                if (field.getLength() != null) {
                    fieldJson.put("length", field.getLength());
                }
                fields.put(fieldJson);
            }
        }
        return fields;
    }

    /**
     * The alias defaults to the name when null.
     */
    private static JSONObject field(String name, esriFieldType type, String alias) {
        return new JSONObject().put("name", name).put("type", String.valueOf(type)).put("alias", alias == null ? name : alias);
    }
}
