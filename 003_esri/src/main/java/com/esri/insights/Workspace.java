package com.esri.insights;

import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.Dataset;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * An isolated environment storing results.
 */
public interface Workspace {

    /**
     * Returns IDs of results held in this workspace.
     */
    List<String> getResultIds();

    /**
     * Gets the specified result in this workspace.
     */
    Result getResult(String resultId);

    /**
     * Creates a new result in this workspace and returns its ID.
     */
    String newResult();

    /**
     * Registers in this workspace a result that exists under the specified ID in another workspace and returns its ID.
     */
    String newResult(String datasetId, String otherWorkspace);

    /**
     * Inserts the specified result into this workspace under the specified ID.
     */
    String insertResult(String resultId, Result result);

    /**
     * Updates the specified result in this workspace.
     */
    void updateResult(String resultId, Result result);

    /**
     * Adds a reference to a dataset in this workspace.
     */
    void addReference(String resultId, Reference reference);

    /**
     * Removes the specified reference from this workspace.
     */
    void removeReference(String resultId, Reference reference);

    /**
     * Adds references having the specified source IDs to the target.
     */
    void inheritReferences(List<String> sourceResultIds, String targetResultId);

    /**
     * Deletes datasets selected by the specified IDs from this workspace.
     */
    void deleteDatasets(List<String> datasetIds);

    /**
     * Deletes references from this workspace.
     */
    void deleteReferencesFor(List<String> datasetIds);

    /**
     * Deletes this workspace.
     */
    void delete();

    /**
     * Gets the ID of this workspace.
     */
    String getId();

    /**
     * Gets the ID of the item for this workspace.
     */
    String getItemId();

    /**
     * Gets packager for this workspace.
     *
     * @param packageType           Portal package type
     * @param isLive                whether the package keeps live data
     * @param packageConnectionData whether connection data goes into the package
     * @param itemJson              the package item
     * @param connectionJson        the connections to package
     * @param datasetsJson          the datasets to package
     * @param updateConnectionJson  connection updates; optional
     * @param updateDatasetIdsJson  dataset id updates; optional
     * @return instance of packager
     */
    ItemPackager getItemPackager(InsightsPackage.PackageType packageType, String isLive, String packageConnectionData,
                                 String itemJson, String connectionJson, String datasetsJson,
                                 @Nullable String updateConnectionJson, @Nullable String updateDatasetIdsJson);

    /**
     * Gets exporter for an intermediate dataset export.
     *
     * @param itemName       name of the exported item
     * @param dataset        dataset to export
     * @param fieldsOverride overridden field names
     * @param format         intermediate dataset export format
     * @param errorMessage   text of the error entry written when the export fails
     * @return instance of exporter
     */
    DatasetExporter getDatasetExporter(String itemName, Dataset dataset, Collection<FeatureServicePublisher.FieldOverride> fieldsOverride, ExportFormat format, String errorMessage);

    /**
     * Make clone of current Workspace. This is a view of existing Workspace, but with subset of Results selected.
     * The Items, however, are shared amongst them.
     * @param cloneId Unique ID of the new clone.
     * @param resultIDs List of IDs to select Results for this clone.
     * @return Cloned Workspace
     */
    Workspace clone(String cloneId, List<String> resultIDs);
}
