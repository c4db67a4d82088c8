/*
 * Serves feature-layer requests (describe, query, bins, renderer) against an analytic dataset by
 * rebuilding a FeatureLayerInfo on each call and passing a parameter map to FeatureLayerResource.
 * Each public method goes through getFeatureLayer, fills a HashMap of request parameters, tags
 * most requests with the INSIGHTS query mode, and converts ADS errors through rethrowADSException.
 * Queries carrying a geometry and spatial relation are first clipped by checkExtent to the layer
 * spatial reference's area of use, projected into the query's input spatial reference. The
 * geometry operators are static and shared by every instance.
 */
package com.esri.insights;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.esriQueryMode;
import com.esri.ads.util.WebUtil;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.rest.FeatureLayerResource;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorImportFromJson;
import com.esri.core.geometry.OperatorIntersection;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.ads.FeatureServiceDefinition;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Optional;

import org.json.JSONObject;

public class ADSFeatureLayer extends WorkspaceFeatureLayer {

    /**
     * Dataset whose source catalog, geometry field and definition are used to build the feature
     * layer on every request.
     */
    AnalyticDataset ads;
    /**
     * Looked up by service name in getFeatureLayer to get the dataset extent.
     */
    private Workspace workspace;

    private static final String RESOURCES = "resources";
    private static final String WHERE = "where";
    private static final String GEOMETRY = "geometry";
    private static final String SPATIAL_REL = "spatialRel";
    private static final String QUERY_MODE = "queryMode";

    /**
     * Geometry operators obtained once from the local factory and reused by checkExtent.
     */
    static OperatorFactory operatorFactory = OperatorFactoryLocal.getInstance();
    static OperatorImportFromJson importJson = (OperatorImportFromJson) operatorFactory.getOperator(Operator.Type.ImportFromJson);
    static OperatorProject projector = (OperatorProject) operatorFactory.getOperator(Operator.Type.Project);
    static OperatorIntersection intersect = (OperatorIntersection) operatorFactory.getOperator(Operator.Type.Intersection);
    static OperatorExportToJson operatorExport = (OperatorExportToJson) operatorFactory.getOperator(Operator.Type.ExportToJson);

    private static final Logger logger = InsightsLoggerFactory.getLogger(ADSFeatureLayer.class);

    public ADSFeatureLayer(Workspace workspace, AnalyticDataset ads, String datasetId, int layerId){
        super(datasetId, layerId);
        this.ads = ads;
        this.workspace = workspace;
    }

    @Override
    public JSONObject describe(String tid, String featureServiceName, int layerId, Boolean returnUpdates) throws Exception {
        try {
            FeatureLayerInfo fl = getFeatureLayer();
            HashMap<String, String> params = new HashMap<>();
            params.put("extensionName", featureServiceName);
            JSONObject describe = FeatureLayerResource.describeService(fl, params);
            if (ads.geometryField != null) {
                JSONObject layer = describe.getJSONArray(RESOURCES).getJSONObject(0).getJSONArray
                        (RESOURCES).getJSONObject(0).getJSONObject("contents");
                // drawingInfo comes back as a JSON string, so it is parsed and put back as an
                // object; an absent or empty value is left as it is.
                String drawingInfo = layer.optString("drawingInfo");
                if (drawingInfo != null && !drawingInfo.equals("")) {
                    layer.put("drawingInfo", new JSONObject(drawingInfo));
                }
                return layer;
            } else {
                return describe.getJSONArray(RESOURCES).getJSONObject
                        (1).getJSONArray(RESOURCES).getJSONObject(0).getJSONObject("contents");
            }
        } catch (ADSException e) {
            throw rethrowADSException(e);
        }
    }

    @Override
    public JSONObject query(String tid, String featureServiceName, int layerId,
                                   String userName, Boolean adminOrOwner, String objectIds,
                                   String where, String sqlFormat, String time,
                                   String geometry, String geometryType, String inSR,
                                   String spatialRel, String outFields, Boolean returnGeometry,
                                   String maxAllowableOffset, String geometryPrecision, String outSR,
                                   String gdbVersion, Boolean returnDistinctValues, Boolean returnIdsOnly,
                                   Boolean returnCountOnly, String orderByFields, String groupByFieldsForStatistics,
                                   String outStatistics, Boolean returnZ,
                                   Boolean returnM, String resultOffset, String resultRecordCount,
                                   Boolean returnExtentOnly, String distance, String units,
                                   String inputGeohash, Integer lod, String lodType,
                                   Boolean returnClusters, String clusterParameters,
                                   String resultType, String format) throws Exception {
        try {
            FeatureLayerInfo featureLayerInfo = getFeatureLayer();
            HashMap<String, String> params = new HashMap<>();
            params.put(WHERE, where);
            params.put("objectIds", objectIds);
            params.put("time", time);
            params.put(GEOMETRY,geometry);
            params.put("geometryType", geometryType);
            // When a geometry is given without inSR, the wkid is read from the geometry's own
            // spatialReference, so checkExtent and the service get an input spatial reference; a
            // geometry without one fails with INVALID_PARAMETER.
            params.put("inSR", !WebUtil.isBlank(geometry) && WebUtil.isBlank(inSR) ? getGeometryWkid(geometry): inSR);
            // The Boolean flags are turned into strings with toString, so returnGeometry,
            // returnDistinctValues, returnIdsOnly, returnCountOnly and returnExtentOnly must not
            // be null.
            params.put("returnGeometry", returnGeometry.toString()); 
            params.put("outFields", outFields);
            params.put(SPATIAL_REL, spatialRel);
            params.put("maxAllowableOffset", maxAllowableOffset);
            params.put("geometryPrecision", geometryPrecision);
            params.put("outSR", outSR);
            params.put("returnDistinctValues", returnDistinctValues.toString());
            params.put("returnIdsOnly", returnIdsOnly.toString());
            params.put("returnCountOnly", returnCountOnly.toString());
            params.put("returnExtentOnly", returnExtentOnly.toString());
            params.put("orderByFields", orderByFields);
            params.put("groupByFieldsForStatistics", groupByFieldsForStatistics);
            params.put("outStatistics", outStatistics);
            params.put("resultOffset", resultOffset);
            params.put("resultRecordCount",resultRecordCount);
            params.put(QUERY_MODE, esriQueryMode.INSIGHTS.name());
            // Must run after geometry, spatialRel and inSR are in the map, since it reads them and
            // may replace the geometry with a clipped one.
            checkExtent(params, featureLayerInfo);
            return FeatureLayerResource.query(featureLayerInfo, params);
        } catch (ADSException e) {
            throw rethrowADSException(e);
        }
    }

    @Override
    public JSONObject generateBins(String tid, String featureServiceName, int layerId, String userName,
                                   Boolean adminOrOwner, String where, String sqlFormat, String geometry, String geometryType,
                                   String inSR, String spatialRel, String outSR, double boxSize,
                                   String outStatistics) throws Exception {
        try {
            FeatureLayerInfo featureLayerInfo = getFeatureLayer();
            HashMap<String, String> params = new HashMap<>();
            params.put(WHERE, where);
            params.put(QUERY_MODE, esriQueryMode.INSIGHTS.name());
            // boxSize is sent as its decimal text, for example 0.5 becomes "0.5".
            params.put("boxSize", String.valueOf(boxSize));
            params.put(WHERE, where);
            params.put(GEOMETRY, geometry);
            params.put("geometryType", geometryType);
            params.put("inSR", inSR);
            params.put("outSR", outSR);
            params.put(SPATIAL_REL, spatialRel);
            params.put("outStatistics", outStatistics);

            return FeatureLayerResource.bins(featureLayerInfo, params);
        } catch (ADSException e) {
            throw rethrowADSException(e);
        }
    }

    /**
     * Returns rather than throws the exception so callers can write throw and keep the compiler's
     * flow checks; an ADS error code with a known Insights mapping becomes an InsightsException,
     * any other code returns the original ADSException.
     */
    private Exception rethrowADSException(ADSException e) {
        int value = e.getErrorCode().value();
        Optional<LogCode> code = LogCode.adsToInsightsCode(value);
        if (code.isPresent()) {
            return new InsightsException(code.get());
        }
        return e;
    }

    /**
     * Clips the query geometry to the area of use of the layer's spatial reference, with both in
     * the query's inSR. The clip happens only when both geometry and spatialRel are non-blank; any
     * failure, or an area that projects to empty, leaves the map unchanged so the request goes out
     * with the original geometry.
     */
    private void checkExtent(HashMap<String, String> params, FeatureLayerInfo featureLayerInfo) {
        String outSpatialRel = params.get(SPATIAL_REL);
        String outGeometry = params.get(GEOMETRY);
        if (!WebUtil.isBlank(outGeometry) && !WebUtil.isBlank(outSpatialRel)) {
            try {
                SpatialReference sourceSpatialRef = featureLayerInfo.getGeometryField().getSpatialReference();
                MapGeometry maxMapExtent = sourceSpatialRef.getAreaOfUse();
                Geometry maxExtent = maxMapExtent.getGeometry();
                Geometry res = null;
                SpatialReference inSR = sanitizeSR(params.get("inSR"));
                // The area of use comes in its own spatial reference, so it is projected into inSR
                // before the intersection.
                ProjectionTransformation transform = ProjectionTransformation.create(maxMapExtent.getSpatialReference(), inSR);
                res = importJson.execute(Geometry.Type.Unknown, outGeometry).getGeometry();
                maxExtent = projector.execute(maxExtent, transform, null);
                if (maxExtent.isEmpty()) {
                    return;
                }
                // Intersection and export both use inSR, so the clipped geometry is written back
                // as JSON in the same reference the service is told about.
                res = intersect.execute(res, maxExtent, inSR, null);
                outGeometry = operatorExport.execute(inSR, res);
            } catch (Exception e) {
                logger.debug("Error projecting input extent");
                return;
            }
        }
        // Writes the spatial relation back unchanged and the geometry either clipped or, when the
        // clip was skipped for a blank value, as it was.
        params.put(SPATIAL_REL, outSpatialRel);
        params.put(GEOMETRY, outGeometry);
    }

    @Override
    public JSONObject generateRenderer(String tid, String featureServiceName, int layerId, String classificationDef,
                                       String gdbVersion, String where) throws Exception {
        try {
            FeatureLayerInfo fl = getFeatureLayer();
            HashMap<String, String> params = new HashMap<>();
            params.put("classificationDef", classificationDef);
            params.put(WHERE, where);
            params.put(QUERY_MODE, esriQueryMode.INSIGHTS.name());
            return FeatureLayerResource.generateRenderer(fl, params);
        } catch (ADSException e) {
            throw rethrowADSException(e);
        }
    }

    /**
     * Accepts either a spatial reference JSON object, recognised by a leading brace, or a bare
     * numeric wkid such as "4326"; any other text throws NumberFormatException, which checkExtent
     * catches.
     */
    private SpatialReference sanitizeSR(String inSR) throws IOException {
        if (inSR.startsWith("{")) {
            ObjectMapper mapper = new ObjectMapper();
            FeatureClass.SpatialReference sref = mapper.readerFor(FeatureClass.SpatialReference.class).readValue(inSR);
            return sref.toCoreSpatialReference();
        } else {
            return com.esri.core.geometry.SpatialReference.create(Integer.parseInt(inSR));
        }
    }

    /**
     * Builds a new FeatureLayerInfo on every call: the relational catalog comes from the dataset's
     * source catalog, the extent from the workspace dataset registered under serviceName, and the
     * service definition is wrapped under jsonProperties as createFeatureLayerInfo expects.
     */
    private FeatureLayerInfo getFeatureLayer() throws Exception {
        RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(ads.sourceCatalog);
        ADSDataset adsDataset = (ADSDataset) workspace.getDataset(serviceName);
        FeatureLayer.Extent extent = ADSConfigManager.getExtent(adsDataset, adsDataset.getAnalyticDataset().geometryField);
        FeatureServiceDefinition fsd = new FeatureServiceDefinition(ads, serviceName, extent);
        JSONObject fsJson = new JSONObject("{}");
        fsJson.put("jsonProperties", fsd.toJSONObject());
        return FeatureLayerResource.createFeatureLayerInfo(relationalCatalogInfo, fsJson);
    }

    /**
     * For {"x":1,"y":2,"spatialReference":{"wkid":4326}} this returns "4326"; a geometry with no
     * spatialReference, or one without wkid, throws INVALID_PARAMETER naming the geometry.
     * Malformed JSON fails in the JSONObject constructor.
     */
    private String getGeometryWkid(String geometry){
        JSONObject obj = new JSONObject(geometry);
        if (obj.has("spatialReference")){
            obj = obj.getJSONObject("spatialReference");
            if (obj.has("wkid")){
                return String.valueOf(obj.get("wkid"));
            }
        }
        throw new InsightsException(LogCode.INVALID_PARAMETER, ImmutableMap.of("geometry", "Missing wkid in " + geometry));
    }
}
