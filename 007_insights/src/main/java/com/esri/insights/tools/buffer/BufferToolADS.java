/*
 * Buffers the geometry of an ADS dataset by building a buffer view over a copy of the input,
 * caching that view as its own dataset, and joining the cached buffer back to the copy on a key
 * field. execute runs the steps in a fixed order. The output copy is created first because its
 * analytic dataset feeds the view creator. The cached buffer's shape field is renamed to the
 * requested output field before the join. Multi-entity inputs are joined and then aggregated;
 * other inputs take the simple join path.
 */
package com.esri.insights.tools.buffer;

import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.RequiredItem;
import com.esri.insights.enums.LinearUnit;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriUnit;
import com.esri.insights.tools.AdvancedSpatialViewTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSCacheUtil;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.Prefix;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Buffer Tool for ADS datasets
 */
public class BufferToolADS extends AdvancedSpatialViewTool<BufferParameters, Context> {
    /**
     * Output dataset built from the input on the latest execute call; the view creator, the key
     * field and the join all work on it.
     */
    private ADSDataset outDataset;

    public BufferToolADS(BufferParameters parameters, Context context, ADSDataset dataset) {
        super(parameters, context, dataset);
    }

    @Override
    protected Dataset execute(String outDatasetId) {
        inDataset.getField(params.geometryField);
        try {
            outDataset = createDataset(outDatasetId, inDataset);
            ADSViewCreator viewCreator = new ADSViewCreator(outDataset.getAnalyticDataset());
            // The output dataset's required items, usage ids and id are handed on to the cache
            // together with the buffer view.
            ADSDataset cachedBuffer = generateCachedBufferDataset(context, viewCreator, params.units, params.distance,
                    outDataset.getRequiredItems(), outDataset.getUsageIds(), outDatasetId);
            setLocDefRelatedFields(cachedBuffer, outDataset);

            // Renaming happens before the key field and join are built, so the joined result
            // exposes the buffer geometry under params.outField.
            applyParametersToFields(cachedBuffer.getAnalyticDataset(), params.outField);

            String keyField = generateViewAndGetKeyField(outDataset, viewCreator, params.geometryField);

            return generateJoinDataset(outDataset, outDatasetId, keyField, cachedBuffer, params.outField);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts distance to meters with LinearUnit and asks the view creator for a buffer
     * advanced-type view with that value. It then caches the view under a fresh workspace dataset
     * id with the "Buffer" prefix and returns the cached dataset.
     */
    protected static ADSDataset generateCachedBufferDataset(Context context, ADSViewCreator viewCreator, esriUnit units, double distance,
                                                            Collection<RequiredItem> requiredItems, Collection<String> usageIds, String outDatasetId) throws IOException {
        Double meters = LinearUnit.from(units).convertDistanceToMeters(distance);
        AdvancedBufferFLParameters bufferFLParameters = new AdvancedBufferFLParameters(meters);
        AnalyticDataset viewAds = viewCreator.createAdvancedType(bufferFLParameters, AnalyticDataset.AdvancedType.buffer);
        String cachedDatasetId = context.workspace.insertDataset();
        return ADSCacheUtil.cacheDataset(cachedDatasetId, context, viewAds,
                requiredItems, usageIds, new Prefix("Buffer"), outDatasetId).getDataset();
    }

    /**
     * Renames the first geometry-typed field to outField and points its location definition at the
     * new name; throws a RuntimeException with "Shape field not found" when no field has geometry
     * type.
     */
    protected static void applyParametersToFields(AnalyticDataset cachedAnalyticDataset, String outField) {
        //find the shape field:
        AnalyticDataset.CatalogField geoField = (AnalyticDataset.CatalogField) cachedAnalyticDataset.fields.stream().
                filter(f -> ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeGeometry.name())).
                findFirst().orElseThrow(() -> new RuntimeException("Shape field not found"));

        //modify the fields
        cachedAnalyticDataset.getLocationDefinition(geoField.name).geoField = outField;
        // The location definition is looked up by the old name on the line above, so the rename
        // has to come after it; in the reverse order the lookup would use outField instead.
        geoField.name = outField;
        geoField.alias = outField;
    }

    protected Dataset generateJoinDataset(ADSDataset<? extends Dataset.Field> leftDataset, String outDatasetId, String keyField,
                                          ADSDataset cachedDataset, String outGeometryField) {
        String outName = inDataset.getName();

        // Multi-entity inputs join the left copy to the cached buffer on its esri_oid field and
        // then aggregate over the original input; other inputs go to generateSimpleDataset under
        // the input's name.
        if (inDataset instanceof Dataset.MultiEntity) {
            // remove geometry fields from the left dataset so they are not joined into the result
            removeLeftDatasetGeometryFields(leftDataset);

            ADSDataset<Dataset.Field.Multi> joinedDataset = joinToCachedDataset(outDatasetId, leftDataset, keyField, cachedDataset,
                    "esri_oid", outGeometryField, inDataset.getFieldNames());
            return aggregateMultiDataset(outDatasetId, (ADSDataset) inDataset, cachedDataset.getAnalyticDataset(), joinedDataset);
        }
        return generateSimpleDataset(outName, leftDataset, outDatasetId, keyField, cachedDataset, false);
    }

    private void removeLeftDatasetGeometryFields(ADSDataset<? extends Dataset.Field> leftDataset) {
        AnalyticDataset leftDatasetAnalyticDataset = leftDataset.getAnalyticDataset();
        // Keeps only non-geometry fields, then replaces the location definitions with an empty
        // list so none remain on the left side.
        leftDatasetAnalyticDataset.fields = leftDatasetAnalyticDataset.fields.stream()
                .filter(f -> !ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeGeometry.name())).collect(Collectors.toList());
        leftDatasetAnalyticDataset.locationDefinitions = Lists.newArrayList();
    }

    /**
     * Parameter object handed to the buffer view; distance holds the buffer size already converted
     * to meters.
     */
    private static class AdvancedBufferFLParameters extends JsonSerializable {
        public final double distance;

        private AdvancedBufferFLParameters(double distance) {
            this.distance = distance;
        }
    }
}
