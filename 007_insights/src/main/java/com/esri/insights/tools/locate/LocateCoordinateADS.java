/*
 * Builds a point geometry from two coordinate fields of an analytic dataset and adds it to the
 * input as a new field. execute checks the fields, chooses the key fields that tie located rows
 * back to input rows, and creates a locate view through ADSViewCreator. That view is cached as its
 * own dataset, and the cached result is then joined back to the input. Simple inputs without
 * geometry get the located entity attached as a LEFT related entity; every other input goes
 * through a key-field join.
 */
package com.esri.insights.tools.locate;

import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.AdvancedSpatialViewTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSCacheUtil;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.Prefix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocateCoordinateADS extends AdvancedSpatialViewTool<LocateCoordinateParameters, Context> {

    public LocateCoordinateADS(LocateCoordinateParameters params, Context context, ADSDataset inDataset) {
        super(params, context, inDataset);
    }

    @Override
    protected Dataset execute(String outDatasetId) {
        // The returned fields are discarded; both coordinate fields are only looked up here,
        // before any view or cache is created.
        inDataset.getField(params.xField);
        inDataset.getField(params.yField);

        // The new geometry field must not clash with an existing input field, and this check runs
        // before caching, so a clash leaves no cached dataset behind.
        if (inDataset.hasField(params.outField))
            throw new RuntimeException("duplicate field names");

        try {
            List<String> keyFields = getKeyFields();
            ADSDataset cachedLocate = generateCachedLocateDataset(outDatasetId, keyFields);
            setLocDefRelatedFields(cachedLocate, inDataset);
            // The located geometry is renamed to outField before the join, because
            // generateJoinDataset receives params.outField as the geometry field name; the cast
            // expects the cached dataset to be Simple.
            renameGeometryField((ADSDataset.Simple) cachedLocate, params.outField);
            return generateJoinDataset(outDatasetId, cachedLocate, params.outField, keyFields);
        }  catch (IOException e) {
            // IOException from creating the view or caching it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * The key fields travel as additional fields of the locate view, so each located row keeps the
     * keys needed to match it to its input row. The cache goes into a freshly inserted workspace
     * dataset id, tagged with the LocXY prefix and associated with the output dataset id.
     */
    private ADSDataset generateCachedLocateDataset(String associateDatasetId, List<String> keyFields) throws IOException {
        ADSViewCreator viewCreator = new ADSViewCreator(inDataset.getAnalyticDataset());

        AdvancedLocateFLParameters locateFLParameters = new AdvancedLocateFLParameters(
                params.xField, params.yField, params.spatialReference.getWkid(), keyFields);

        AnalyticDataset viewAds = viewCreator.createAdvancedType(locateFLParameters, AnalyticDataset.AdvancedType.locate);

        String cachedDatasetId = context.workspace.insertDataset();

        return ADSCacheUtil.cacheDataset(cachedDatasetId, context, viewAds, inDataset.getRequiredItems(), inDataset.getUsageIds(), new Prefix("LocXY"), new String[]{associateDatasetId}).getDataset();
    }

    /**
     * Picks the join keys in three steps. If x and y both report the same key field, for example
     * both "id", the result is ["id"]. Otherwise the code counts distinct entity names among the
     * catalog fields listed as unique id fields. Exactly one entity means uniqueIdFields is used
     * as is. Zero or several entities fall back to the single name returned by
     * generateViewWithKeyField.
     */
    private List<String> getKeyFields() {
        AnalyticDataset.Field xField = inDataset.getAnalyticDataset().getField(params.xField);
        AnalyticDataset.Field yField = inDataset.getAnalyticDataset().getField(params.yField);

        String xKeyField = ADSConfigManager.getFieldKeyField(xField);
        String yKeyField = ADSConfigManager.getFieldKeyField(yField);

        // A null key field on either coordinate field skips this shortcut.
        if (xKeyField != null && yKeyField != null && xKeyField.equals(yKeyField))
            return Collections.singletonList(xKeyField);

        long distinctEntityCt = ADSConfigManager.getCatalogFields(inDataset.getAnalyticDataset().fields)
                .filter(f -> inDataset.getAnalyticDataset().uniqueIdFields.contains(f.name))
                .map(f -> f.entityName)
                .distinct()
                .count();

        if (distinctEntityCt == 1)
            return inDataset.getAnalyticDataset().uniqueIdFields;

        return Collections.singletonList(generateViewWithKeyField(inDataset));
    }

    private ADSDataset generateJoinDataset(String outDatasetId, ADSDataset cachedDataset, String outGeometryField, List<String> keyFields) {
        // Any input that is not Simple, and any input that already has a geometry field, takes the
        // key-field join. Only Simple inputs without geometry reach joinToSimpleDataset.
        if (!(inDataset instanceof ADSDataset.Simple) || inDataset.getAnalyticDataset().geometryField != null) {
            ADSDataset joinedDataset = joinToCachedDataset(outDatasetId, inDataset, null, cachedDataset, "esri_oid", outGeometryField, inDataset.getFieldNames(), keyFields);

            // When the input already had geometry, that original shape field is registered as the
            // geo field of the joined dataset, and a feature service is built using its extent.
            if (inDataset.getAnalyticDataset().geometryField != null) {
                String geoName = inDataset.getAnalyticDataset().geometryField.name;

                AnalyticDataset joinedAnalyticDataset = joinedDataset.getAnalyticDataset();
                AnalyticDataset.CatalogField shapeField = (AnalyticDataset.CatalogField) joinedAnalyticDataset.getField(geoName);
                ADSConfigManager.setGeo(joinedAnalyticDataset, joinedAnalyticDataset.getLocationDefinition(geoName), shapeField);
                joinedDataset.createFeatureService(joinedDataset.getName(), joinedDataset.getName(), context.workspace, context.featureServiceService, null, shapeField.extent, false);
            }

            // The joined dataset takes the input's name rather than keeping its own.
            joinedDataset.setName(inDataset.getName());
            return joinedDataset;
        } else
            return joinToSimpleDataset(outDatasetId, cachedDataset, outGeometryField);
    }

    protected ADSDataset joinToSimpleDataset(String outDatasetId, ADSDataset cachedDataset, String outGeometryField) {
        String inDatasetKeyField = ((ADSDataset.Simple) inDataset).getKeyField().getName();
        ADSDataset outDataset = createDataset(outDatasetId, inDataset);
        AnalyticDataset inAnalytic = inDataset.getAnalyticDataset();
        AnalyticDataset outAnalytic = outDataset.getAnalyticDataset();
        AnalyticDataset locateAnalytic = cachedDataset.getAnalyticDataset();
        AnalyticDataset.EntityDefinition locateEntity = locateAnalytic.entity;

        // Parent and child keys are the sources of the same-named key field in the input and in
        // the cached dataset. With LEFT and EQUALS, each input row is kept even when it has no
        // located point. The cached dataset's entity object is changed in place.
        locateEntity.parentKeyFields = Collections.singletonList(((AnalyticDataset.CatalogField) inAnalytic.getField(inDatasetKeyField)).getSource());
        locateEntity.keyFields = Collections.singletonList(((AnalyticDataset.CatalogField) locateAnalytic.getField(inDatasetKeyField)).getSource());
        locateEntity.type = "LEFT";
        locateEntity.operator = "EQUALS";
        AnalyticDataset.EntityDefinition entityDefinition = ADSConfigManager.getEntityDefinition(outAnalytic, ((ADSDataset.Simple) inDataset).getAdsKeyField());
        // relatedEntities may be null on a fresh definition, so a list is created before the
        // locate entity is appended.
        entityDefinition.relatedEntities = entityDefinition.relatedEntities == null ? new ArrayList<>() : entityDefinition.relatedEntities;
        entityDefinition.relatedEntities.add(locateEntity);
        setEntityGeometry(outAnalytic, locateAnalytic, outGeometryField);
        renameAndAddKeyField(outAnalytic, locateAnalytic);

        outDataset.createFeatureService(outDataset.getName(), outDataset.getName(), workspace, featureServiceService, null, null, false);

        return outDataset;
    }

    /**
     * JSON-serializable settings for the locate view. srid comes from the requested spatial
     * reference's wkid, and additionalFields carries the join key fields.
     */
    public static class AdvancedLocateFLParameters extends JsonSerializable {
        public final String xField;
        public final String yField;
        public final int srid;
        public final List<String> additionalFields;

        public AdvancedLocateFLParameters(String xField, String yField, int srid, List<String> additionalFields) {
            this.xField = xField;
            this.yField = yField;
            this.srid = srid;
            this.additionalFields = additionalFields;
        }
    }
}
