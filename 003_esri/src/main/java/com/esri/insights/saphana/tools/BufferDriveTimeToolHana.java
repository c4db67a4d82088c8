/*
 * Fits the drive-time buffer tool to SAP HANA by filling in three hooks of its base class.
 * getInputDataset turns the caller's dataset into a HANA dataset through the importer.
 * generateResult passes the features the base tool produced to HanaGPToolUtils.generateDataset,
 * which writes the output. getFeatureCount counts the rows behind the geometry field's query. The
 * count uses a fresh runner built on the DataSource, while result generation uses the injected
 * runner.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.gp.buffer.BufferDriveTimeTool;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaConnectionDetails;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.sql.DataSource;

public class BufferDriveTimeToolHana extends BufferDriveTimeTool<HanaField> {

    /**
     * Used only to build the runner for the feature count query.
     */
    private final DataSource dataSource;
    private final HanaConnectionDetails hanaConnectionDetails;
    private final HanaSpatialReferenceService hanaSpatialReferenceService;
    private final DatasetImporterHana hanaDatasetImporter;
    private final HanaSQLRunner sqlRunner;
    /**
     * Kept as the caller passed it, which may not be a HANA dataset; its name is passed on when
     * the output is generated.
     */
    private final Dataset<? extends Field> inDataset;

    public BufferDriveTimeToolHana(final Dataset<? extends Field> inDataset,
                                   BufferParameters.Params params,
                                   DataSource dataSource,
                                   RequestService requestService,
                                   HanaConnectionDetails hanaConnectionDetails,
                                   HanaSpatialReferenceService hanaSpatialReferenceService,
                                   DatasetImporterHana hanaDatasetImporter,
                                   HanaSQLRunner runner) {
        super(requestService, params);
        this.inDataset = inDataset;
        this.dataSource = dataSource;
        this.hanaConnectionDetails = hanaConnectionDetails;
        this.hanaSpatialReferenceService = hanaSpatialReferenceService;
        this.hanaDatasetImporter = hanaDatasetImporter;
        this.sqlRunner = runner;
    }

    @Override
    protected Dataset<HanaField> getInputDataset(ResultReceiver resultReceiver, QueryServiceProvider queryServiceProvider) {
        // The base tool works only on the HanaDataset this returns, not on inDataset.
        return hanaDatasetImporter.importIfNotOwned(inDataset, resultReceiver, queryServiceProvider);
    }

    @Override
    protected Result generateResult(Dataset<HanaField> dataset, Collection<com.esri.insights.api.featurelayer.Field> layerFields, FeatureLayerGeometryField layerGeometryField, String layerKeyFieldName, Iterator<Feature> featureIterator,
                                    ResultReceiver resultReceiver) {

        // The output field name comes from the buffer parameters, and the input dataset's name is
        // passed along with the HANA connection, spatial reference service and runner.
        return HanaGPToolUtils.generateDataset(layerFields, layerGeometryField, featureIterator,
                layerKeyFieldName, dataset, hanaConnectionDetails,
                parameters.getOutField(), inDataset.getName(), "",
                hanaSpatialReferenceService, sqlRunner, resultReceiver);
    }

    @Override
    protected Integer getFeatureCount(Dataset<? extends Field> dataset) {
        // The cast requires a HanaDataset; any other dataset throws ClassCastException.
        HanaDataset hanaDataset = (HanaDataset) dataset;
        HanaField geometryField = hanaDataset.getField(parameters.getGeometryField());
        EntityType<HanaField> entityType = hanaDataset.getEntityTypeForField(geometryField);
        // The query covers only the entity type holding the buffer geometry field, so the count is
        // of that entity's rows.
        HanaQuery querySpec = hanaDataset.getQuerySpec(entityType, Collections.singletonList(geometryField));
        return getFeatureCount(querySpec.getTableSource());
    }

    private Integer getFeatureCount(String query) {
        // Wrapping the source as a derived table lets any query be counted, e.g. source Q becomes
        // SELECT COUNT(*) FROM (Q) d.
        final String countSQL = String.format("SELECT COUNT(*) FROM (%s) d", query);
        return new HanaSQLRunner(dataSource).query(countSQL, rs -> {
            // COUNT(*) yields one row even for an empty source, so next() is not checked and an
            // empty source counts 0.
            rs.next();
            return rs.getInt(1);
        });
    }
}
