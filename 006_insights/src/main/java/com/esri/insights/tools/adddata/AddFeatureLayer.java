/*
 * Turns a feature layer URL into a dataset by taking the first form that applies, in a fixed
 * order. It first tries a dataset on a local feature service. Next it makes a big-data-store
 * dataset when the service definition flags a NoSQL origin, then a remote dataset when the source
 * asks to stay remote. Then it makes a hosted copy when copying is allowed, and otherwise a remote
 * dataset. The copy path builds the remote dataset first and hands it to a RemoteDatasetImporter,
 * which loads its features and returns the hosted result.
 */
package com.esri.insights.tools.adddata;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.client.FeatureServiceAdmin;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.RemoteDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.utils.RemoteDatasetImporter;
import com.esri.insights.utils.TimeZoneUtils;

import java.util.Optional;

public class AddFeatureLayer extends RelationalDataStoreDependentTool<AddDataParameters<FeatureLayerSource>> {
    private final FeatureLayerSource featureLayerSource;
    private final ArcGISServerRelationalDataStoreContext context;

    public AddFeatureLayer(AddDataParameters<FeatureLayerSource> parameters, ArcGISServerRelationalDataStoreContext context) {
        super(parameters, context);
        this.context = context;
        featureLayerSource = params.data;
    }


    protected Dataset execute(String outDataset) {

        // Prefer a dataset backed by a local feature service when one is available
        Optional<HostedDataset.Simple> datasetOpt = createAsLocal(outDataset);
        if (datasetOpt.isPresent()) {
            return datasetOpt.get();
        }

        FeatureLayerClient featureLayerClient = new FeatureLayerClient(serviceUrlProvider.constructUrl(featureLayerSource.url));
        // The NoSQL check comes before keepRemote, so such layers become BDS datasets even when
        // the source asks to stay remote.
        if (isFromNoSqlDatabase()) {
            return createAsBDS(outDataset, featureLayerClient.getInfo());
        }
        if (featureLayerSource.keepRemote()) {
            return (Dataset) createAsRemote(outDataset, featureLayerClient.getInfo());
        }
        // When copying is not allowed, for example when the layer is reported to exceed the copy
        // threshold, execution falls through to a remote dataset.
        if (canCopy(featureLayerClient, featureLayerSource)) {
            return createAsCopy(outDataset, featureLayerClient.getInfo());
        }
        return (Dataset) createAsRemote(outDataset, featureLayerClient.getInfo());
    }

    private Optional<HostedDataset.Simple> createAsLocal(String outDataset) {
        // The source's isStatic flag picks STATIC or LIVE state for the local dataset.
        return LocalFeatureService.createDataset(outDataset, workspace, serviceUrlProvider,
                relationalDataStoreService, (FeatureServiceServiceAGS) context.featureServiceService,
                featureLayerSource.url, null, null, featureLayerSource.isStatic ? Dataset.State.STATIC : Dataset.State.LIVE, null);
    }

    /**
     * Builds a remote dataset that queries the layer URL. The layer's object-ID field is retyped
     * as OID, and a geometry field is appended when the layer has a geometry type.
     */
    private RemoteDataset createAsRemote(String outDataset, FeatureLayer featureLayer) {
        RemoteDataset dataset = AGSDatasetFactory.createRemoteDataset(outDataset, featureLayer.name, serviceUrlProvider, workspace);
        dataset.setFeatureLayerQuery(new FeatureLayerQuery(featureLayerSource.url));

        featureLayer.fields.forEach(f -> {
            // Date fields are kept only when the layer uses standardized queries or has time info
            // enabled for that field; fields of every other type are always kept.
            if (f.type != esriFieldType.esriFieldTypeDate || includeDateField(featureLayer, f.name)) {
                dataset.addField(f.name, f.alias, f.name.equals(featureLayer.objectIdField) ? esriFieldType.esriFieldTypeOID : f.type);
            }
        });

        if (featureLayer.geometryType != null) {
            // The shape name is sanitized against the fields already added, which is why geometry
            // is added last.
            String geometryField = PostgresSanitizer.getSanitizedFieldName("shape", dataset.getFields());
            dataset.addField(geometryField, "Location", featureLayer.geometryType, featureLayer.extent);
        }

        return dataset;
    }

    /**
     * Unlike createAsRemote, this keeps every field including dates and always uses LIVE state.
     */
    private BDSDataset.Simple createAsBDS(String outDataset, FeatureLayer featureLayer) {
        BDSDataset.Simple dataset = AGSDatasetFactory.createBDSDataset(outDataset, featureLayer.name, serviceUrlProvider, workspace, Dataset.State.LIVE);
        dataset.setFeatureLayerQuery(new FeatureLayerQuery(featureLayerSource.url));

        featureLayer.fields.forEach(f -> dataset.addField(f.name, f.alias, f.name.equals(featureLayer.objectIdField) ? esriFieldType.esriFieldTypeOID : f.type));

        if (featureLayer.geometryType != null) {
            String geometryField = PostgresSanitizer.getSanitizedFieldName("shape", dataset.getFields());
            dataset.addField(geometryField, "Location", featureLayer.geometryType, featureLayer.extent);
        }

        return dataset;
    }

    /**
     * Copying is allowed when the source always copies, or when the client cannot say whether the
     * layer exceeds copyThreshold, or says it does not. The same threshold is passed for all three
     * limit arguments. Example: an empty Optional returns true, while Optional.of(true) returns
     * false.
     */
    private static Boolean canCopy(FeatureLayerClient featureLayerClient, FeatureLayerSource featureLayerSource) {
        if (featureLayerSource.allwaysCopy()) {
            return true;
        }

        Optional<Boolean> exceedsLimit = featureLayerClient.exceedsLimit(featureLayerSource.copyThreshold, featureLayerSource.copyThreshold,
                featureLayerSource.copyThreshold);
        return !exceedsLimit.isPresent() || !exceedsLimit.get();
    }

    private HostedDataset.Simple createAsCopy(String outDataset, FeatureLayer featureLayer) {
        // The remote dataset is the source definition whose query the importer reads; finish
        // returns the hosted dataset that was filled.
        RemoteDataset remoteDataset = createAsRemote(outDataset, featureLayer);

        RemoteDatasetImporter remoteDatasetImporter = new RemoteDatasetImporter(workspace, serviceUrlProvider, relationalDataStoreService,
                (FeatureServiceServiceAGS) context.featureServiceService, remoteDataset, null, true, true, ExtractType.ToolExtract);
        remoteDatasetImporter.go(remoteDataset.getFeatureLayerQuery());
        return remoteDatasetImporter.finish();
    }

    private static boolean includeDateField(FeatureLayer info, String fieldName) {
        return info.useStandardizedQueries || TimeZoneUtils.isTimeInfoEnabled(info, fieldName);
    }

    /**
     * Returns true only when a signed URL can be built, the service definition is found, and its
     * properties flag a NoSQL origin; a missing signed URL or definition yields false.
     */
    private boolean isFromNoSqlDatabase() {
        Optional<ServiceEndPoint> serviceEndpointSigned = serviceUrlProvider.constructSignedUrl(
                featureLayerSource.url, ServiceUrlProvider.BackdoorType.INSIGHTS_SERVICE_TO_FS);
        if (serviceEndpointSigned.isPresent()) {
            FeatureServiceAdmin featureServiceAdmin = new FeatureServiceAdmin(serviceEndpointSigned.get());
            Optional<FeatureServiceAdmin.ServiceDefinition> def = featureServiceAdmin.getServiceDefinitionOpt(false);
            return def.map(serviceDefinition -> serviceDefinition.jsonProperties.isFromNoSqlDatabase())
                    .orElse(false);
        }
        return false;
    }

}
