/*
 * Runs the points-in-polygons summary as a remote GeoAnalytics SummarizeWithin job. With a polygon
 * dataset, points are summarized into those polygons. Without one, they are summarized into bins
 * set by binType, binSize and binSizeUnit. Statistics with a null field are dropped once, in the
 * constructor. When polygons are given, the result name, geometry field, key field and field list
 * follow the polygon dataset. Whether the job runs against the spatiotemporal or the relational
 * data store, and which result dataset class is used, both depend on AGSUtils.bigDataType for the
 * polygon dataset.
 */
package com.esri.insights.tools.spatialaggregate;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.Portal;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.client.geoanalytics.GAContext;
import com.esri.insights.client.geoanalytics.SummarizeWithin;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.tools.GAServiceTool;
import com.esri.insights.tools.Statistic;
import com.esri.insights.utils.AGSUtils;
import com.esri.insights.utils.GAUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SpatialAggregateGA extends GAServiceTool<SpatialAggregateParameters> {

    private final Dataset dataset;
    private final Dataset polygonDataset;
    private final List<Statistic> validStatistics;
    private final Portal portal;
    private final String serviceUrlGA;

    public SpatialAggregateGA(String serviceUrlGA, SpatialAggregateParameters params, ArcGISServerRelationalDataStoreContext context,
                       Dataset pointDataset, Dataset polygonDataset) {
        super(params, context);
        this.dataset = pointDataset;
        this.polygonDataset = polygonDataset;
        // The filtered list holds the same Statistic objects as params.statistics, so renaming a
        // field through validStatistics also changes the entries in params. It is null when
        // params.statistics is null, which is why later uses check params.statistics first.
        this.validStatistics = params.statistics != null ?
                params.statistics.stream().filter(s -> s.field != null).collect(Collectors.toList()) :
                null;
        this.portal = context.portal;
        this.serviceUrlGA = serviceUrlGA;
    }

    @Override
    protected ServiceItem submit(String outDataset) {
        ServiceEndPoint url = serviceUrlProvider.constructUrl(serviceUrlGA + "/SummarizeWithin");
        SummarizeWithin service = new SummarizeWithin(url, portal, workspace, featureServiceService,
                AGSUtils.bigDataType(polygonDataset) ? GAContext.DataStore.spatiotemporal : GAContext.DataStore.relational);
        // In the polygon branch the bin arguments are passed as null. In the binning branch the
        // polygon layer is null and the target layer gets no geometry field name.
        if (polygonDataset != null) {
            GPService.GPFeatureRecordSetLayer targetLayer = createInputLayer(dataset, params.geometry);
            GPService.GPFeatureRecordSetLayer polygonLayer = createInputLayer(polygonDataset, params.polygonGeometry);
            return service.submit(outDataset, targetLayer, polygonLayer, null, null, null, validStatistics, params.extent, params.processSR);
        } else {
            GPService.GPFeatureRecordSetLayer targetLayer = createInputLayer(dataset, null);
            return service.submit(outDataset, targetLayer, null, params.binType, params.binSize, params.binSizeUnit, validStatistics, params.extent, params.processSR);
        }
    }

    @Override
    protected void updateParameterFieldNames() {
        if (params.statistics != null && dataset instanceof HostedDataset) {
            // For hosted input, each kept statistic's field is replaced by the name returned by
            // getUpdatedFieldName for that field.
            validStatistics.forEach(s -> s.field = getUpdatedFieldName(dataset, dataset.getField(s.field)));
        }
    }

    @Override
    protected String getGeometryOutField() {
        // Null when binning, since there is then no polygon geometry field to name; the alias
        // getter below follows the same rule.
        return polygonDataset == null ? null : polygonDataset.getField(params.polygonGeometry).getName();
    }

    @Override
    protected String getGeometryOutFieldAlias() {
        return polygonDataset == null ? null : polygonDataset.getField(params.polygonGeometry).getAlias();
    }

    @Override
    protected String getResultDatasetName() {
        // With polygons the name joins both datasets, giving "<polygon name> - <point name>"; when
        // binning it is just the point dataset's name.
        return polygonDataset == null ? dataset.getName() : polygonDataset.getName() + " - " + dataset.getName();
    }

    @Override
    protected Dataset getSourceDataset() {
        return polygonDataset;
    }

    @Override
    protected String getSourceKeyField() {
        return polygonDataset == null ? null : getGeometryKeyField(polygonDataset, params.polygonGeometry);
    }

    @Override
    protected Map<String, Dataset.Field> getResultFields() {
        // Starts from the polygon fields in a LinkedHashMap so their order is kept. Each
        // statistic's outField is then added after them with a null value. If an outField equals
        // an existing key, that entry is replaced with null.
        Map<String, Dataset.Field> resultFields = polygonDataset == null ? new LinkedHashMap<>() : getDatasetAdjustedFields(polygonDataset);
        if (params.statistics != null)
            validStatistics.forEach(s -> {
                Dataset.Field field = resultFields.put(s.outField, null); //make a null field
            });
        return resultFields;
    }

    @Override
    protected Class getResultDatasetClass() {
        return AGSUtils.bigDataType(polygonDataset) ? BDSDataset.Simple.class : HostedDataset.Simple.class;
    }

    @Override
    protected Map<String, String> renameFields() {
        // Built from the unfiltered params.statistics rather than validStatistics.
        return GAUtils.getAggrCountFieldRename(dataset, params.statistics);
    }
}
