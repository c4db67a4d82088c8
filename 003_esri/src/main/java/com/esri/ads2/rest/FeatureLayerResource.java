/*
 * Serves feature layer requests given as string parameter maps and returns JSON. Each public
 * instance method parses its parameters into a parameter object and opens the layer's
 * IFeatureLayerSupport from DialectRegistry in a try-with-resources block. It then runs one
 * operation on that support and formats the result through ResultJsonUtil or RendererUtil. query()
 * picks the operation from the request's return flags and, for SAP HANA layers, first clips the
 * input geometry to the layer's area of use. The deprecated static methods each wrap one instance
 * call and pass ADSExceptions through handleADSExceptionForTenFiveONe.
 */
package com.esri.ads2.rest;

import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;
import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.ads.dialect.logging.ADSLogger;
import com.esri.ads.dialect.logging.ADSLoggerFactory;
import com.esri.ads.dialect.results.Count;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.logging.Timer;
import com.esri.ads.util.ADSUtil;
import com.esri.ads.util.WebUtil;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.FeatureLayerInfoFactory;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.arcgis.InsightsParameterBuilder;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.arcgis.SummaryBinsParameters;
import com.esri.ads2.dialect.impl.hana.SAPHANASupportImpl;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.RendererResultProvider;
import com.esri.ads2.utils.ResultJsonUtil;
import com.esri.common.renderer.RendererUtil;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class FeatureLayerResource {
    
    /**
     * Keys of the request parameter map. checkExtent reads and writes the first two, and query and
     * bins look up the same strings as literals.
     */
    public static final String SPATIAL_REL = "spatialRel";
    public static final String GEOMETRY = "geometry";
    public static final String WHERE = "where";
    public static final String OUT_SR = "outSR";
    
    /**
     * Geometry operators are fetched once and shared by every instance and call; checkExtent uses
     * all four.
     */
    static OperatorFactory operatorFactory  = OperatorFactoryLocal.getInstance();
    static OperatorImportFromJson importJson = (OperatorImportFromJson)operatorFactory.getOperator(Operator.Type.ImportFromJson);
    static OperatorProject projector = (OperatorProject)operatorFactory.getOperator(Operator.Type.Project);
    static OperatorIntersection intersect = (OperatorIntersection)operatorFactory.getOperator(Operator.Type.Intersection);
    static OperatorExportToJson operatorExport = (OperatorExportToJson) operatorFactory.getOperator(Operator.Type.ExportToJson);    
    
    private final static ADSLogger LOGGER = ADSLoggerFactory.getLogger(FeatureLayerResource.class);
    private final static DialectRegistry registry = DialectRegistry.getInstance();
    
    private final FeatureLayerInfo featureLayer;

    /**
     * Leaves the layer null; every instance method reads featureLayer directly.
     */
    @Deprecated
    public FeatureLayerResource() {
        this.featureLayer = null;
    }
    
    public FeatureLayerResource(FeatureLayerInfo featureLayer) {
        this.featureLayer = featureLayer;
    }

    /**
     * Casts the catalog info and delegates to the typed overload, so a non-RelationalCatalogInfo
     * argument fails with ClassCastException.
     */
    @Deprecated
    public static FeatureLayerInfo createFeatureLayerInfo(Object relationalCatalogInfo,
                                                          JSONObject featureServiceJson) throws Exception {
        try {
            return createFeatureLayerInfo((RelationalCatalogInfo) relationalCatalogInfo, featureServiceJson);
        } catch (ADSException e) {
            throw handleADSExceptionForTenFiveONe(e);
        }
    }

    /**
     * Creates feature layer info from the relational catalog info and the
     * feature server service descriptor JSON.
     */
    public static FeatureLayerInfo createFeatureLayerInfo(RelationalCatalogInfo relationalCatalogInfo,
                                                          JSONObject featureServiceJson) throws Exception {
        // Java allows a null resource here and skips close() for it, so a registry with no catalog
        // support for this info yields null rather than an exception.
        try (IRelationalCatalogSupport rcSupport = registry.getIRelationalCatalogSupport(relationalCatalogInfo)) {
            if (rcSupport == null) {
                return null;
            }
            return FeatureLayerInfoFactory.create(featureServiceJson,
                    rcSupport,
                    relationalCatalogInfo);
        }
    }

    /**
     * Returns the exception itself if its log code applies to all services or
     * to feature layers only; otherwise wraps it in a RuntimeException.
     */
    private static RuntimeException handleADSExceptionForTenFiveONe(ADSException e) {
        // Returning e as a RuntimeException means ADSException is itself unchecked, so the
        // callers' throw compiles either way.
        ADSLogCode errorCode = e.getLogCode();

        ADSLogCode.ServiceLogability serviceLogability = errorCode.appliesToService();
        if (serviceLogability == ADSLogCode.ServiceLogability.ALL
                || serviceLogability == ADSLogCode.ServiceLogability.FL_ONLY) {
            return e;
        } else {
            return new RuntimeException(e);
        }
    }

    /**
     * Only the exact string INSIGHTS selects the Insights builder; null or any other mode,
     * including a different case, gets the plain builder.
     */
    private static FeatureLayerParameterBuilder getParameterBulder(final String queryMode,
                                                                       final FeatureLayerInfo featureLayerInfo) {
        if ("INSIGHTS".equals(queryMode)) {
            return new InsightsParameterBuilder(featureLayerInfo);
        }
        else {
            return new FeatureLayerParameterBuilder(featureLayerInfo);
        }
    }

    @Deprecated
    public static JSONObject query(Object featureLayer, HashMap<String, String> params) throws Exception {
        try {
         return (new FeatureLayerResource((FeatureLayerInfo) featureLayer)).query(params);
        }
        catch( ADSException e ){
            throw handleADSExceptionForTenFiveONe( e );
        }
    }

    @Deprecated
    public static JSONObject bins(Object featureLayer, HashMap<String, String> params) throws Exception {
        try {
            return (new FeatureLayerResource((FeatureLayerInfo) featureLayer)).bins(params);
        }
        catch( ADSException e ){
            throw handleADSExceptionForTenFiveONe( e );
        }
    }

    @Deprecated
    public static JSONObject generateRenderer(Object featureLayer,
                                              HashMap<String, String> params) throws Exception {
        try {
            return (new FeatureLayerResource((FeatureLayerInfo) featureLayer)).generateRenderer(params);
        }
        catch( ADSException e ){
            throw handleADSExceptionForTenFiveONe( e );
        }
    }

    @Deprecated
    public static JSONObject feature(Object featureLayer, HashMap<String, String> params) throws Exception {
        try {
            return (new FeatureLayerResource((FeatureLayerInfo) featureLayer)).feature(params);
        }
        catch( ADSException e ){
            throw handleADSExceptionForTenFiveONe( e );
        }
    }

    @Deprecated
    public static JSONObject describeService(Object info, HashMap<String, String> params)
            throws Exception {
        try {
            return (new FeatureLayerResource((FeatureLayerInfo) info)).describeService( params );
        }
        catch( ADSException e ){
            throw handleADSExceptionForTenFiveONe( e );
        }
    }

    public JSONObject describeService(Map<String, String> params) throws Exception {

        FeatureServiceJSONSerializer serializer =
            new FeatureServiceJSONSerializer(featureLayer, params.get("extensionName"));

        return serializer.toJSON();
    }

    /**
     * Returns a copy of params in which the geometry is intersected with the layer's area of use,
     * projected into the request's inSR. If geometry or spatialRel is blank, the copy holds the
     * same values; an absent key now maps to null, which get() reads the same way. The original
     * map comes back unchanged in two cases: the area of use projects to an empty geometry, or any
     * step throws.
     */
    private Map<String, String> checkExtent(Map<String, String> params,
            FeatureLayerInfo featureLayerInfo) {
        Map<String, String> newParams = new HashMap<>(params);
        String outSpatialRel = params.get(FeatureLayerResource.SPATIAL_REL);
        String outGeometry = params.get(FeatureLayerResource.GEOMETRY);
        if (!WebUtil.isBlank(outGeometry) && !WebUtil.isBlank(outSpatialRel)) {
            try {
                SpatialReference sourceSpatialRef = featureLayerInfo.getGeometryField().getSpatialReference();
                MapGeometry maxMapExtent = sourceSpatialRef.getAreaOfUse();
                Geometry maxExtent = maxMapExtent.getGeometry();
                Geometry res = null;
                SpatialReference inSR = ADSUtil.jsonToSpatialReference(params.get("inSR"));
                // The area of use is expressed in its own spatial reference, so it is projected
                // into inSR before being compared with the request geometry, which is read in
                // inSR.
                ProjectionTransformation transform = ProjectionTransformation.create(maxMapExtent.getSpatialReference(), inSR);
                res = importJson.execute(Geometry.Type.Unknown, outGeometry).getGeometry();
                maxExtent = projector.execute(maxExtent, transform, null);
                if (maxExtent.isEmpty()) {
                    return params;// the data is outside of the input spatial reference
                }
                // Clipping happens in inSR, and the result is exported back to JSON in that same
                // reference so later geometry parsing still pairs it with inSR.
                res = intersect.execute(res, maxExtent, inSR, null);
                outGeometry = operatorExport.execute(inSR, res);
            } catch (Exception e) {
                LOGGER.debug("Error projecting input extent");
                return params; //return original extent if there was a problem
            }
        }
        newParams.put(FeatureLayerResource.SPATIAL_REL, outSpatialRel);
        newParams.put(FeatureLayerResource.GEOMETRY, outGeometry);
        return newParams;
    }

    public JSONObject query(Map<String, String> params) throws Exception {
        Timer timer = new Timer();

        final FeatureLayerParameterBuilder builder = getParameterBulder(params.getOrDefault("queryMode", null),
                                                                        this.featureLayer);
        Map<String, String> newParams = params;
        // The support is opened only for the instanceof test and closed at once; the query itself
        // opens a fresh one in the helper chosen below.
        try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(this.featureLayer)) {
            if (dialect instanceof SAPHANASupportImpl) {
                newParams = checkExtent(params, this.featureLayer);
            }
        }

        IFeatureLayerParameters parameters = builder.setWhere(newParams.get("where"))
                                                    .setObjectIds(newParams.get("objectIds"))
                                                    .setTime(newParams.get("time"))
                                                    .setGeometryFilter(newParams.get("geometry"),
                                                                       newParams.get("geometryType"),
                                                                       newParams.get("inSR"))
                                                    .setReturnGeometry(newParams.get("returnGeometry"))
                                                    .setOutFields(newParams.get("outFields"))
                                                    .setSpatialRel(newParams.get("spatialRel"))
                                                    .setMaxAllowableOffset(newParams.get("maxAllowableOffset"))
                                                    .setGeometryPrecision(newParams.get("geometryPrecision"))
                                                    .setOutSR(newParams.get("outSR"))
                                                    .setReturnDistinctValues(newParams.get("returnDistinctValues"))
                                                    .setReturnIdsOnly(newParams.get("returnIdsOnly"))
                                                    .setReturnCountOnly(newParams.get("returnCountOnly"))
                                                    .setReturnExtentOnly(newParams.get("returnExtentOnly"))
                                                    .setOrderByFields(newParams.get("orderByFields"))
                                                    .setGroupByForStatistics(newParams.get("groupByFieldsForStatistics"))
                                                    .setOutStatistics(newParams.get("outStatistics"))
                                                    .setResultOffset(newParams.get("resultOffset"))
                                                    .setResultRecordCount(newParams.get("resultRecordCount"))
                                                    .build();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("parameters - duration {} ms", timer.durationInMillis());
        }

        JSONObject result = null;

        // Order matters because the flags can overlap. Example: returnCountOnly=true,
        // returnDistinctValues=true, returnExtentOnly=false takes the count-only path with its own
        // count parameters. Setting returnExtentOnly=true as well drops to countOrExtent, and ids,
        // statistics and distinct are tried only when neither count nor extent is asked for.
        if (!parameters.isReturnExtentOnly() && parameters.isReturnCountOnly()
                && parameters.isReturnDistinctValues()) {
            ICountParameters countParameters = builder.buildCountParameters();
            result = countOnly(countParameters);

        } else if (parameters.isReturnExtentOnly() || parameters.isReturnCountOnly()) {
            result = countOrExtent(parameters);
        } else if (parameters.isReturnIdsOnly()) {
          result = objectIds(parameters);
        } else if (parameters.getOutStatistics() != null && !parameters.getOutStatistics().isEmpty()) {
          result = outStatistics(parameters);
        } else if (parameters.isReturnDistinctValues()) {
            // Distinct values with returnGeometry true leaves result null, which is reported as
            // UnsupportedOperationException below.
            if (parameters.isReturnGeometry() == false) {
                result = queryDistinct(parameters);
            }
        } else {
          result = query(parameters);
        }

        if (result == null) {
          throw new UnsupportedOperationException();
        }

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("query total - duration {} ms", timer.durationInMillis());
        }

        return result;
    }

    public JSONObject bins(Map<String, String> params) throws Exception {
        Timer timer = new Timer();

        // This builder is given only outSR; its parameters serve to format the bins as a feature
        // set, while the bins themselves come from SummaryBinsParameters.
        FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder(featureLayer);
        ISummaryBinsParameters parameters = new SummaryBinsParameters().setWhere(params.get("where"))
                                                                       .setGeometry(params.get("geometry"))
                                                                       .setGeometryType(params.get("geometryType"))
                                                                       .setInSR(params.get("inSR"))
                                                                       .setSpatialRel(params.get("spatialRel"))
                                                                       .setOutSR(params.get("outSR"))
                                                                       .setOutStatistics(params.get("outStatistics"))
                                                                       .setBoxSize(params.get("boxSize"));

        // The bins geometry and statistics are read from the raw params by SummaryBinsParameters,
        // not taken through this builder.
        IFeatureLayerParameters flparameters = builder.setOutSR(params.get("outSR")).build();

        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(featureLayer)) {
            Iterator<Feature> featureList = flSupport.generateBins(featureLayer, parameters);
            // The bin iterator is turned into JSON here, before the try block closes the support
            // object.
            JSONObject result = ResultJsonUtil.binsQueryToFeatureSet(featureList, featureLayer, flparameters);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("bins - duration {} ms", timer.durationInMillis());
            }
            return result;
        }
    }

    public JSONObject generateRenderer(Map<String, String> params) throws Exception {

        Timer timer = new Timer();
        final FeatureLayerParameterBuilder builder;
        // Same builder choice as getParameterBulder, written inline.
        if (params.containsKey("queryMode") && params.get("queryMode").equals("INSIGHTS")) {
            builder = new InsightsParameterBuilder(featureLayer);
        } else {
            builder = new FeatureLayerParameterBuilder(featureLayer);
        }
        // The classification definition is given both to the builder and, as the raw string, to
        // RendererUtil.generateRenderer below.
        IFeatureLayerParameters parameters = builder.setClassificationDefinition(params.get("classificationDef"))
                                                    .setWhere(params.get("where"))
                                                    .build();
        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(featureLayer)) {
            RendererUtil rutil = new RendererUtil();
            // The cast relies on the builder returning parameters that also implement
            // IClassificationParameters; a failure here lands in the catch below.
            RendererResultProvider rp = new RendererResultProvider(flSupport,
                    (IClassificationParameters) parameters,
                    featureLayer);

            JSONObject retVal = rutil.generateRenderer(rp, params.get("classificationDef"));

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("generateRenderer - duration {} ms", timer.durationInMillis());
            }
            return retVal;
        } catch (Exception e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e, "");
        }
    }

    public JSONObject feature(Map<String, String> params) throws Exception {
        
        // parseBoolean yields false for a missing value or anything but true in any case, while a
        // missing or non-numeric featureId throws NumberFormatException.
        boolean asHtml = Boolean.parseBoolean(params.get("asHTML"));
        long id = Long.parseLong(params.get("featureId"));

        // An HTML request on a layer whose popup type is not the HTML-text type gets an empty JSON
        // object without touching the database.
        if(asHtml && !"esriServerHTMLPopupTypeAsHTMLText".equals(this.featureLayer.getHtmlPopupType())) {
            return new JSONObject();
        }

        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(featureLayer)) {

            Feature feature  = flSupport.feature(featureLayer, id);
            return ResultJsonUtil.featureAsJSON(feature, featureLayer, asHtml, featureLayer.getDisplayFieldName(), id);
        }
    }

    private JSONObject query(IFeatureLayerParameters parameters) throws Exception {

        // Each helper below opens its own support object and converts the result to JSON inside
        // the block, so the iterator or result is fully read while the support is still open.
        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(featureLayer)) {
            Iterator<Feature> featureList = flSupport.query(featureLayer, parameters);
            return ResultJsonUtil.queryToFeatureSet(featureList, featureLayer, parameters);
        }
    }
    
    private JSONObject queryDistinct(IFeatureLayerParameters parameters) throws Exception {

        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(featureLayer)) {
            Iterator<Feature> featureList = flSupport.queryDistinct(featureLayer, parameters);
            return ResultJsonUtil.queryToFeatureSet(featureList, featureLayer, parameters);
        }
    }    

    private JSONObject objectIds(IFeatureLayerParameters parameters) throws Exception {

        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(featureLayer)) {
            Iterator<Integer> objectIds = flSupport.objectIds(featureLayer, parameters);
          // Object ids are written under the OID field name of the layer's view.
          return ResultJsonUtil.objectIds(objectIds, featureLayer.getView().getOIDFieldName());
        }
    }

    private JSONObject outStatistics(IFeatureLayerParameters parameters) throws Exception {

        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(featureLayer)) {
            Iterator<Feature> features = flSupport.outStatistics(featureLayer, parameters);
          return ResultJsonUtil.outStatisticsAsJSON(features, parameters, featureLayer);
        }
    }

    private JSONObject countOrExtent(IFeatureLayerParameters parameters) throws Exception {

        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(featureLayer)) {
          CountOrExtent countOrExtent = flSupport.countOrExtent(featureLayer, parameters);
          return ResultJsonUtil.countOrExtent(countOrExtent, this.featureLayer, parameters);
        }
    }

    private JSONObject countOnly(ICountParameters parameters) throws Exception {

        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(featureLayer)) {
          // Uses the separate count parameters built in query() for the count-only distinct case,
          // not the general feature layer parameters.
          Count count = flSupport.countOnly(featureLayer, parameters);
          return ResultJsonUtil.countOnly(count);
        }
    }
}
