/*
 * Computes centroids for an analytic dataset by building a centroid advanced view, caching it as a
 * new workspace dataset, and either returning that cache or joining it back to the input. The
 * input is first copied under the output id and given a key field; the cached centroids are then
 * attached through that key. Multi-entity inputs are joined and aggregated through inherited
 * helpers, while simple inputs get the cached entity as an inner-joined related entity whose
 * geometry replaces the original one.
 */
package com.esri.insights.tools.centroid;

import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.AdvancedSpatialViewTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSCacheUtil;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.utils.Prefix;
import com.esri.insights.utils.Utils;
import com.google.common.collect.Lists;

import java.io.IOException;

public class CentroidToolADS extends AdvancedSpatialViewTool<CentroidParameters, Context> {
    /**
     * Serialized into the view properties; the three-argument constructor sets it to false.
     */
    private final boolean asRoundEarth;

    public CentroidToolADS(CentroidParameters parameters, Context context, ADSDataset dataset, boolean asRoundEarth) {
        super(parameters, context, dataset);
        this.asRoundEarth = asRoundEarth;
    }

    public CentroidToolADS(CentroidParameters parameters,
                           Context context,
                           ADSDataset dataset) {
        this(parameters, context, dataset, false);
    }

    @Override
    protected Dataset execute(String outDatasetId) {
        ADSDataset adsDataset = createDataset(outDatasetId, inDataset);
        
        ADSViewCreator viewCreator = new ADSViewCreator(adsDataset.getAnalyticDataset());
        ADSDataset cachedADSDataset;
        // The key field returned here is what the cached centroids are later joined on.
        String keyField = generateViewAndGetKeyField(adsDataset, viewCreator, params.geometryField);

        AnalyticDataset analyticDataset = adsDataset.getAnalyticDataset();
        analyticDataset.getField(params.geometryField);

        try {
            CentroidAvProperties centroidAvProperties = new CentroidAvProperties(asRoundEarth);
            AnalyticDataset viewAds = viewCreator.createAdvancedType(centroidAvProperties, AnalyticDataset.AdvancedType.centroid);
            // The cache gets its own new workspace id; outDatasetId is passed along with the
            // "Centr" prefix.
            String cachedDatasetId = workspace.insertDataset();
            Dataset dataset = ADSCacheUtil.cacheDataset(
                    cachedDatasetId,
                    context,
                    viewAds,
                    adsDataset.getRequiredItems(),
                    adsDataset.getUsageIds(),
                    new Prefix("Centr"),
                    new String[]{outDatasetId}
            ).getDataset();
            
            cachedADSDataset = (ADSDataset) dataset;
            AnalyticDataset cachedAnalyticDataset = cachedADSDataset.getAnalyticDataset();

            // Without a join the cached centroid dataset is the result, and the copy built from
            // the input is discarded.
            if (!params.joinToOriginalDataset) {
                return dataset;
            } else {
                if (inDataset instanceof Dataset.MultiEntity) {
                    String outID = "esri_oid";
                    // The join output uses "esri_oid" plus a freshly generated, sanitized field
                    // name, then the joined rows are aggregated per input feature.
                    ADSDataset<Dataset.Field.Multi> joinedDataset = joinToCachedDataset(outDatasetId, inDataset, keyField, cachedADSDataset, outID,
                            PostgresSanitizer.getSanitizedFieldName(Utils.generateId()),
                            inDataset.getFieldNames()
                    );
                    return aggregateMultiDataset(outDatasetId, (ADSDataset) inDataset, cachedAnalyticDataset, joinedDataset);
                } else {
                    return configureSimpleDataset(adsDataset, keyField, analyticDataset, cachedAnalyticDataset);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Relates the cached centroid entity to the input entity and moves the geometry over to the
     * cached centroid field.
     */
    private Dataset configureSimpleDataset(ADSDataset adsDataset, String keyField, AnalyticDataset analyticDataset,
            AnalyticDataset cachedAnalyticDataset) {
        AnalyticDataset.EntityDefinition cachedEntity = cachedAnalyticDataset.entity;
        // The join pairs the source of the cache's first unique id field with the source of the
        // input key field, as an INNER equality join.
        cachedEntity.keyFields = Lists.newArrayList((
                (AnalyticDataset.CatalogField) cachedAnalyticDataset.getField(cachedAnalyticDataset.uniqueIdFields.get(0))
        ).getSource());
        cachedEntity.parentKeyFields = Lists.newArrayList(((AnalyticDataset.CatalogField) analyticDataset.getField(keyField)).getSource());
        cachedEntity.type = "INNER";
        cachedEntity.operator = "=";
        // The cached entity is attached under whichever entity definition owns the key field.
        ADSConfigManager.getEntityDefinition(analyticDataset, keyField).relatedEntities.add(cachedEntity);

        // Requires the cache to have at least one location definition; get(0) throws on an empty
        // list.
        AnalyticDataset.LocationDefinition locationDefinition = cachedAnalyticDataset.locationDefinitions.get(0);

        final AnalyticDataset.CatalogField cachedGeoField = (AnalyticDataset.CatalogField) cachedAnalyticDataset.getField(locationDefinition.geoField);
        // The centroid geometry field is added and the original geometry field removed, so the
        // result has one geometry.
        analyticDataset.fields.add(cachedGeoField);
        analyticDataset.fields.remove(analyticDataset.getField(params.geometryField));
        ADSConfigManager.setGeo(analyticDataset, locationDefinition, cachedGeoField);
        // The input's location definitions are replaced wholesale by the cache's, pointing them at
        // the centroid field.
        analyticDataset.locationDefinitions = cachedAnalyticDataset.locationDefinitions;
        adsDataset.createFeatureService(
                "Centroid_" + inDataset.getName(),
                inDataset.getName(),
                workspace,
                featureServiceService,
                null,
                null,
                false
        );
        return adsDataset;
    }

    /**
     * Properties passed to the centroid advanced view.
     */
    private static class CentroidAvProperties extends JsonSerializable {

        //advanced view props
        public boolean asRoundEarth;

        public CentroidAvProperties(boolean asRoundEarth) {
            this.asRoundEarth = asRoundEarth;
        }
    }
}
