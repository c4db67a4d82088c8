package com.esri.insights.utils;

import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.workspace.Reference;
import com.esri.insights.workspace.Workspace;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Class encapsulates the process of converting a dataset from
 * a given data source into a Hosted Feature Layer.
 *
 * @param <T>
 *            Type of dataset resulting from this process
 * @param <S>
 *            Type of source dataset
 */
public abstract class DatasetImporter<T extends HostedDataset, S extends Dataset> {

    protected final RelationalDataStoreService relationalDataStoreService;

    protected final FeatureServiceServiceAGS featureServiceService;

    protected final ServiceUrlProvider serviceUrlProvider;

    private List<String> includeFields;

    protected S sourceDataset;
    protected String datasetId;	
    private List<Reference> sourceReferencesToBeCleanedUp;

    //Workspace used to find the source dataset
    protected final Workspace workspace;

    /**
     * Common constructor storing the services and the fields to include.
     * 
     * @param workspace
     * @param relationalDataStoreService
     * @param featureServiceService
     * @param serviceUrlProvider
     * @param fields
     */
    DatasetImporter(Workspace workspace, RelationalDataStoreService relationalDataStoreService, FeatureServiceServiceAGS featureServiceService, ServiceUrlProvider serviceUrlProvider, List<String> fields) {
        this.relationalDataStoreService = relationalDataStoreService;
        this.workspace = workspace;
        this.featureServiceService = featureServiceService;
        this.serviceUrlProvider = serviceUrlProvider;
        this.includeFields = fields;
    }

    /**
     * Constructs a {@link DatasetImporter} for source datasets that we do not already have
     * (e.g. saved analysis datsets, file uploads)
     * 
     * @param workspace
     * @param relationalDataStoreService
     * @param featureServiceService
     * @param datasetId
     */
    public DatasetImporter(Workspace workspace, 
        RelationalDataStoreService relationalDataStoreService, 
        FeatureServiceServiceAGS featureServiceService, 
        ServiceUrlProvider serviceUrlProvider, 
        @Nullable String datasetId,
        List<String> fields) {
        this(workspace, relationalDataStoreService, featureServiceService, serviceUrlProvider, fields);
        if (datasetId != null) {
            this.datasetId =  datasetId;
        } else {
            // Without an id, a fresh dataset entry is inserted and the import writes into it.
            this.datasetId = workspace.insertDataset();
        }
        sourceDataset = null;
    }

    /**
     * Constructs a {@link DatasetImporter} for source datasets which already exist in the workspace
     * 
     * @param workspace
     * @param relationalDataStoreService
     * @param featureServiceService
     * @param sourceDataset
     */
    public DatasetImporter(
        Workspace workspace, 
        RelationalDataStoreService relationalDataStoreService, 
        FeatureServiceServiceAGS featureServiceService, 
        ServiceUrlProvider serviceUrlProvider,
        S sourceDataset, 
        List<String> fields, 
        boolean replaceSource) {
            this(workspace, relationalDataStoreService, featureServiceService, serviceUrlProvider, fields);
            this.sourceDataset = sourceDataset;
            if(replaceSource) {
                // When replacing, the result takes the source's id. The source's references are
                // collected so they are deleted on finish or failure.
                datasetId = sourceDataset.getId();
                sourceReferencesToBeCleanedUp = getReferences(sourceDataset);
            } else {
                // The new entry is created in the source dataset's own workspace, which may differ
                // from this.workspace.
                datasetId = sourceDataset.getWorkspace().insertDataset();
            }
    }

    protected boolean includeField(String fieldName) {
        // A null list means every field is included.
        return includeFields == null || includeFields.contains(fieldName);
    }

    public void go(FeatureLayerQuery query) {
        try {
            doImport(query);
        } catch(Exception e) {
            // Any failure cleans up references, replaces the dataset with a failed placeholder,
            // and rethrows as an InsightsException.
            throw failed(datasetId, sourceReferencesToBeCleanedUp, e);
        }
    }

    protected abstract void doImport(FeatureLayerQuery featureLayerQuery);

    protected abstract T getResultDataset();

    /**
     * Signal completion.
     */
    public T finish() {
        T resultDataset = getResultDataset();
        // References are deleted before the dataset is marked done and saved.
        done(resultDataset, sourceReferencesToBeCleanedUp);
        return resultDataset;
    }

    private void done(T dataset, List<Reference> referencesToBeCleanedUp) {
        cleanUp(dataset.getId(), referencesToBeCleanedUp);
        dataset.done();
        workspace.updateDataset(dataset);
    }

    /**
     * Signal a failed conversion and perform required clean-up.
     */
    protected InsightsException failed(String dataset, List<Reference> referencesToBeCleanedUp, Throwable e) {
        cleanUp(dataset, referencesToBeCleanedUp);
        // An InsightsException returned by findInsightsException is reused as is. Otherwise the
        // cause is wrapped with FAILED_TO_CONVERT_TO_HOSTED.
        InsightsException insightsException = Utils.findInsightsException(e);
        if (insightsException == null) {
            insightsException = new InsightsException(LogCode.FAILED_TO_CONVERT_TO_HOSTED, e);
        }
        // The placeholder takes the dataset's id, so the workspace shows the failure in place of a
        // partial result.
        Dataset errorDataset = DatasetFactory.createPlaceholderDataset(dataset);
        errorDataset.failed(insightsException);
        workspace.updateDataset(errorDataset);
        return insightsException;
    }
    
    private List<Reference> getReferences(@Nullable Dataset sourceDataset) {
        return sourceDataset != null ?
            workspace.getReferences(sourceDataset.getId()) :
            new ArrayList<>();
    }

    private void cleanUp(String dataset, List<Reference> references) {
        // References are null unless replaceSource was set, and then nothing is deleted.
        if (references != null){
            workspace.deleteReferenceEntries(dataset, references);
        }
    }
}
