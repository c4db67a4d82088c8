/*
 * Runs a spatial filter as a GeoAnalytics JoinFeatures job. The dataset being filtered is the
 * target layer. The join layer is either a one-feature dataset built from a JSON geometry or a
 * lookup dataset. The constructor picks that join source and its geometry field. submit builds
 * both input layers. runSpatialFilterGA turns the attribute filters in the parameters into an
 * AND-joined join condition and submits a one-to-one join using the spatial operator. The
 * remaining overrides describe the result using the source dataset's name, fields, key and
 * geometry field. Negated operators, and compound filters other than AND, are rejected with
 * exceptions.
 */
package com.esri.insights.tools.filter;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.client.GPService;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.client.geoanalytics.GAContext;
import com.esri.insights.client.geoanalytics.JoinFeatures;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.MultiDataset;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.GAServiceTool;
import com.esri.insights.tools.adddata.AddFeatureSet;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.utils.AGSUtils;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SpatialFilterToolBDS extends GAServiceTool<FilterParameters> {

    private final Dataset dataset;
    /**
     * Source of the join layer: either the hosted dataset generated from a filter geometry or the
     * filter's target dataset.
     */
    private final Dataset filterDataset;
    private final String geometryField;
    /**
     * Geometry field name passed with filterDataset to createInputLayer: an internal name for a
     * generated dataset, or the target dataset's stored geometryField as is.
     */
    private final String filterGeometryField;
    private FilterParameters.SpatialOp op;
    private final String serviceUrlGA;

    public SpatialFilterToolBDS(
            String serviceUrlGA,
            FilterParameters parameters,
            ArcGISServerRelationalDataStoreContext context,
            Dataset dataset,
            FilterParameters.SpatialFilter spatialFilter
    ) {
        super(parameters, context);
        this.dataset = dataset;
        this.serviceUrlGA = serviceUrlGA;
        this.geometryField = spatialFilter.field;
        this.op = spatialFilter.op;
        // The negated check comes before generateDataset, so a rejected operator never creates a
        // hosted dataset.
        if (op.isNegated()) {
            throw new InsightsException(LogCode.GA_NOT_CONTAINS_WITHIN_UNSUPPORTED);
        }
        // A geometry filter whose geometry is null does not take this branch and falls through to
        // the checks below.
        if (spatialFilter instanceof FilterParameters.SpatialFilterGeometry &&
                ((FilterParameters.SpatialFilterGeometry) spatialFilter).geometry != null) {
            // filter defined a simple Json Geometry
            // create a filter dataset from it and run the GA spatial join to get all the records that match the given geometry
            HostedDataset.Simple hostedDataset = generateDataset((FilterParameters.SpatialFilterGeometry) spatialFilter);
            this.filterDataset = hostedDataset;
            // The generated dataset stores its geometry under the field "shape", and the join
            // layer must reference that field's internal name; the cast expects that field to be a
            // GeometryField.
            Dataset.GeometryField filterDatasetGeometry = (Dataset.GeometryField) hostedDataset.getField("shape");
            filterGeometryField = filterDatasetGeometry.getInternalName();
        } else if (spatialFilter instanceof FilterParameters.SpatialFilterDataset &&
                ((FilterParameters.SpatialFilterDataset) spatialFilter).getTargetDataset().geometryField != null) {

            // filter defined another dataset ("lookup dataset")
            this.filterDataset = ((FilterParameters.SpatialFilterDataset) spatialFilter).targetDataset;

            this.filterGeometryField = ((FilterParameters.SpatialFilterDataset) spatialFilter).getTargetDataset().geometryField;
        } else {
            throw new RuntimeException("invalid filter definition");
        }

    }

    /**
     * Wraps the filter geometry in one feature whose only attribute field is an OID named
     * objectid, then stores it as a new hosted dataset with a freshly generated id. The geometry
     * type comes from the JSON keys: "rings" gives polygon, "paths" gives polyline, and "x" plus
     * "y" gives point; for example {"x":1,"y":2} becomes a point. When none of these keys match,
     * geometryType keeps the FeatureSet's default.
     */
    private HostedDataset.Simple generateDataset(FilterParameters.SpatialFilterGeometry spatialFilter) {
        JsonNode geometryJson = spatialFilter.geometry;
        final FeatureClass.Field objectId = new FeatureClass.Field("objectid", "objectid", esriFieldType.esriFieldTypeOID);
        final List<FeatureClass.Field> fields = new ArrayList<>();
        fields.add(objectId);

        FeatureSet fs = new FeatureSet();
        fs.objectIdFieldName = "objectid";
        if (geometryJson.has("rings")) {
            fs.geometryType = esriGeometryType.esriGeometryPolygon;
        } else if (geometryJson.has("paths")) {
            fs.geometryType = esriGeometryType.esriGeometryPolyline;
        } else if (geometryJson.has("x") && geometryJson.has("y")) {
            fs.geometryType = esriGeometryType.esriGeometryPoint;
        }

        JsonNode sref = geometryJson.get("spatialReference");
        // Only a wkid is read, so a spatialReference without a "wkid" key leaves the spatial
        // reference null.
        fs.spatialReference =
                (sref != null && sref.has("wkid") && sref.get("wkid") != null) ?
                        new FeatureClass.SpatialReference.Builder().wkid(sref.get("wkid").asInt()).build() :
                        null;

        FeatureLayer.Feature filterFeature = new FeatureLayer.Feature();
        filterFeature.setGeometry(geometryJson);
        filterFeature.attributes = new HashMap<>();

        // The single feature gets objectid 1, matching the OID field declared above.
        filterFeature.attributes.put("objectid", 1);
        List<FeatureLayer.Feature> features = new ArrayList<>();
        features.add(filterFeature);
        fs.fields = fields;
        fs.features = features;

        // generate dataset
        String outDataset = Utils.generateId();
        // The FeatureSet only gathers these values; each one is passed to createDataset
        // separately.
        return AddFeatureSet.createDataset(
                outDataset,
                features,
                fields,
                fs.geometryType,
                fs.spatialReference,
                fs.objectIdFieldName,
                workspace,
                relationalDataStoreService,
                (FeatureServiceServiceAGS) featureServiceService,
                false
        );
    }

    @Override
    protected ServiceItem submit(String outDataset) {
        // Target and join layers are built the same way, each from its dataset plus that dataset's
        // geometry field.
        GPService.GPFeatureRecordSetLayer targetLayer = createInputLayer(dataset, geometryField);
        GPService.GPFeatureRecordSetLayer joinLayer = createInputLayer(filterDataset, filterGeometryField);
        return runSpatialFilterGA(outDataset, targetLayer, joinLayer);
    }

    private ServiceItem runSpatialFilterGA(String outDataset, GPService.GPFeatureRecordSetLayer targetLayer,
                                           GPService.GPFeatureRecordSetLayer joinLayer) {
        FeatureLayerClient featureLayer;

        // Layer info comes from the source's own feature layer, so the attribute where clauses
        // follow its query settings (standardized queries, time info, date time reference). A
        // SimpleDataset uses its query URL. Any other dataset is treated as a MultiDataset, and
        // the entity holding the geometry field is used.
        if (dataset instanceof SimpleDataset) {
            FeatureLayerQuery featureLayerQuery = new FeatureLayerQuery(((SimpleDataset) dataset).getFeatureLayerQuery());
            featureLayer = new FeatureLayerClient(serviceUrlProvider.constructUrl(featureLayerQuery.url));
        } else {
            Entity entity = ((MultiDataset) dataset).getEntityForGeometry((Dataset.Field.Multi) ((MultiDataset) dataset).getField(geometryField));
            featureLayer = new FeatureLayerClient(serviceUrlProvider.constructUrl(entity.getFeatureLayer().url));
        }
        FeatureLayer featureLayerInfo = featureLayer.getInfo();

        // attribute filters become the join condition of the spatial join
        List<String> filters = new ArrayList<>();
        // Spatial filters are dropped here; only attribute filters become part of the join
        // condition.
        List<FilterParameters.AttributeFilter> attrFilters = getNonSpatialFilters(params.filter).collect(Collectors.toList());
        for (FilterParameters.AttributeFilter attr : attrFilters) {
            Dataset.Field field = dataset.getField(attr.field);
            // Prefixing with "target." points the expression at the target layer's field; for
            // example, internal name pop becomes target.pop.
            String fieldName = String.format("target.%s", field.getInternalName());
            FilterUtilsArcade filterUtilsArcade = new FilterUtilsArcade();
            filters.add(filterUtilsArcade.getWhere(
                    field, fieldName, attr, featureLayerInfo.useStandardizedQueries,
                    featureLayerInfo.timeInfo, featureLayerInfo.dateFieldsTimeReference));
        }

        // With no attribute filters this is the empty string; clauses a and b give "a AND b".
        String joinCondition = filters.stream().collect(Collectors.joining(" AND "));

        final ServiceEndPoint url = serviceUrlProvider.constructUrl(serviceUrlGA + "/JoinFeatures");

        // The same bigDataType test also chooses the result dataset class, spatiotemporal pairing
        // with BDSDataset and relational pairing with HostedDataset.
        JoinFeatures service = new JoinFeatures(
                url, portal, workspace, featureServiceService,
                AGSUtils.bigDataType(dataset) ? GAContext.DataStore.spatiotemporal : GAContext.DataStore.relational
        );

        // Each target feature is joined at most once ("JoinOneToOne"), and op.toString() is sent
        // as the spatial relationship name.
        return service.submit(outDataset,
                targetLayer,
                joinLayer,
                "JoinOneToOne",
                op.toString(),
                null,
                null,
                null,
                joinCondition);

    }

    /**
     * Walks the filter tree recursively, flattening nested AND compounds into their attribute
     * filters and dropping every other leaf, such as spatial filters. For example, AND(a,
     * AND(spatial, b)) yields a then b. An OR or any other non-AND compound at any depth throws,
     * even when nested under an AND.
     */
    private Stream<FilterParameters.AttributeFilter> getNonSpatialFilters(Filter filter) {
        if (filter instanceof FilterParameters.CompoundFilter) {
            if (((FilterParameters.CompoundFilter) filter).op != FilterParameters.CompoundFilter.Op.AND) {
                throw new RuntimeException("Only AND filter operators are allowed with Spatial Filter BDS");
            }
            return ((FilterParameters.CompoundFilter) filter).filters.stream().flatMap(this::getNonSpatialFilters);
        } else if ((Object) filter instanceof FilterParameters.AttributeFilter) {
            return Stream.of((FilterParameters.AttributeFilter) (Object) filter);
        } else {
            return Stream.empty();
        }
    }

    @Override
    protected String getGeometryOutField() {
        return dataset.getField(geometryField).getName();
    }

    @Override
    protected String getGeometryOutFieldAlias() {
        return dataset.getField(geometryField).getAlias();
    }

    @Override
    protected String getResultDatasetName() {
        return dataset.getName();
    }

    @Override
    protected Dataset getSourceDataset() {
        return dataset;
    }

    @Override
    protected Map<String, Dataset.Field> getResultFields() {
        return getDatasetAdjustedFields(dataset);
    }

    @Override
    protected String getSourceKeyField() {
        // The result key is derived from the source dataset together with its geometry field.
        return getGeometryKeyField(dataset, geometryField);
    }

    @Override
    protected Class getResultDatasetClass() {
        return AGSUtils.bigDataType(dataset) ? BDSDataset.Simple.class : HostedDataset.Simple.class;
    }
}
