/*
 * Creates centroids as a read-only advanced view, without caching, and only for sources whose SQL
 * dialect supports advanced capabilities. execute stores the output id and looks up the dialect
 * from the source catalog; runAdvancedView then clones the input, swaps the clone's analytic
 * dataset for a centroid view that carries all input fields, renames it to the output id,
 * publishes a feature service and saves it to the workspace. Both steps read the shared dataset
 * and outDatasetId fields, so outDatasetId must be set before runAdvancedView runs.
 */
package com.esri.insights.tools.centroid;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.JsonSerializable;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

public class CentroidToolReadOnly extends ADSTool<CentroidParameters> {
    protected final ADSDataset<? extends Dataset.Field> dataset;
    /**
     * Set at the start of execute; runAdvancedView reads it when renaming the clone.
     */
    protected String outDatasetId;
    
    public CentroidToolReadOnly(CentroidParameters parameters, 
            Context context,             
            final ADSDataset ads
            ) {
        super(parameters, context);
        this.dataset =  ads;
    }
    

    @Override
    protected Dataset execute(String outDatasetId) {
        this.outDatasetId = outDatasetId;
        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
        
        // The dialect stays open during runAdvancedView and is closed by try-with-resources
        // afterwards.
        try (IFeatureLayerSupport dialect = getDialect(analyticDataset)) {
            if ((dialect instanceof IAdvancedCapabilities)) {
                return runAdvancedView();
            } else {
                // This exception is caught by the handler below and rethrown wrapped in another
                // RuntimeException.
                throw new RuntimeException("Centroid tool unavailable for this dataset");
            }
            
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Resolves the dialect from the analytic dataset's source catalog and rejects a missing
     * registry entry.
     */
    protected IFeatureLayerSupport getDialect(AnalyticDataset analyticDataset) throws Exception {
        RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);
        IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(relationalCatalogInfo);
        if (dialect == null) {
            throw new RuntimeException("Error: dialect not found");
        }
        return dialect;
    }
    
    protected Dataset runAdvancedView() throws Exception {
        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
        // Every input field name is passed to the view as an additional field so the centroid
        // output keeps all columns.
        String[] outFields = analyticDataset.fields.stream()
                .map(f->f.name)
                .collect(Collectors.toList())
                .toArray(new String[0]);
        AdvCentroidProperties centroidProperties = new AdvCentroidProperties(outFields);
        
        ADSDataset clonedExistingDataset = null;
        // The clone is created under the input's own id and only gets outDatasetId after the view
        // is in place.
        if (dataset instanceof ADSDataset.Simple) {
            clonedExistingDataset = ADSDatasetFactory.createADSDataset(
                    (ADSDataset.Simple) dataset,
                    dataset.getId(),
                    dataset.getState(),
                    dataset.getTimestamp(), 
                    workspace);
        } else {
            // Any non-Simple dataset is treated as Multi; key fields are copied to a new list.
            ADSDataset.Multi existingMultiDataset = (ADSDataset.Multi) dataset;
            List<String> keyFields = Lists.newArrayList(existingMultiDataset.getKeyFields());
            clonedExistingDataset = ADSDatasetFactory.createADSJoinDataset(existingMultiDataset,
                    dataset.getId(),
                    dataset.getRequiredItems(),
                    dataset.getUsageIds(),
                    dataset.getState(),
                    dataset.getTimestamp(),
                    keyFields,
                    workspace,
                    dataset.getManagedEntities()
            );
        }
        
        // A separate copy is used for the geometry check and for uniqueIdFields, apart from the
        // analytic dataset handed to the view creator.
        final AnalyticDataset existingAds = ADSConfigManager.cloneAnalyticDataset(clonedExistingDataset.getAnalyticDataset());
        
        if (existingAds.geometryField == null) {
            throw new RuntimeException("Centroid advanced view required geometry field is missing");
        }

        ADSViewCreator viewCreator = new ADSViewCreator(clonedExistingDataset.getAnalyticDataset());
        AnalyticDataset viewDataset = viewCreator.createAdvancedType(centroidProperties, AnalyticDataset.AdvancedType.centroid);
        // The view takes its unique id fields from that pre-view copy.
        viewDataset.uniqueIdFields = existingAds.uniqueIdFields;
        
        clonedExistingDataset.setAnalyticDataset(viewDataset);
        // The clone is marked STATIC and renamed before publishing, so the service and the saved
        // record both use the output id.
        clonedExistingDataset.setState(Dataset.State.STATIC);
        clonedExistingDataset.setId(outDatasetId);
        
        // The service name uses the original input's entity name, not the view's.
        final AnalyticDataset adsDataset = dataset.getAnalyticDataset();
        clonedExistingDataset.createFeatureService(
                "Centroid_" + adsDataset.entity.name,
                this.dataset.getName(),
                workspace,
                featureServiceService,
                null,
                null,
                false
        );
        // The workspace record is updated only after the feature service exists.
        workspace.updateDataset(clonedExistingDataset);
        return clonedExistingDataset;
    }


    /**
     * Properties for the centroid advanced view listing the fields to carry through.
     */
    private static class AdvCentroidProperties extends JsonSerializable {
        public String[] additionalFields;

        AdvCentroidProperties(String[] additionalFields) {
            this.additionalFields = additionalFields;
        }
    }

}
