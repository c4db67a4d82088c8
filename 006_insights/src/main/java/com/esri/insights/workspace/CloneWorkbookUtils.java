/*
 * Copies a workbook's or page's datasets from a source workspace into a target item, then points
 * their feature layers at the target's feature service on a background worker. The static
 * cloneWorkbook builds an instance, whose base constructor calls createService to obtain or create
 * the target item and opens the target context. The instance method then clones the dataset
 * records synchronously and returns the item before the background pass ends. In that pass, hosted
 * datasets also receive the source feature service definition, but only for layers whose URL names
 * a FeatureServer belonging to the source workspace.
 */
package com.esri.insights.workspace;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureServiceHelper;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.ServiceItem;
import com.esri.insights.ServiceRequest;
import com.esri.insights.ServiceUrl;
import com.esri.insights.ThreadContext;
import com.esri.insights.Workers;
import com.esri.insights.client.Portal;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.utils.InsightsException;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class CloneWorkbookUtils extends CopyUtilsBase {

    private CloneWorkbookUtils(String sourceWorkspaceName, String targetWorkspaceName, ServiceRequest serviceRequest, ItemType itemType, ServiceItem serviceItem) throws Exception {
        super(sourceWorkspaceName, targetWorkspaceName, serviceRequest, serviceItem, itemType);
    }

    CloneWorkbookUtils(ArcGISServerRelationalDataStoreContext sourceContext, ArcGISServerRelationalDataStoreContext targetContext, ServiceItem serviceItem, ItemType itemType) {
        super(sourceContext, targetContext, serviceItem, itemType);
    }

    public static ServiceItem cloneWorkbook(String sourceWorkspaceName, String targetWorkspaceName, @Nullable List<String> includeDatasets, ServiceRequest serviceRequest, ItemType itemType) throws Exception {
        return cloneWorkbook(sourceWorkspaceName, targetWorkspaceName, includeDatasets, serviceRequest, itemType, null);
    }
    public static ServiceItem cloneWorkbook(String sourceWorkspaceName, String targetWorkspaceName, @Nullable List<String> includeDatasets, ServiceRequest serviceRequest, ItemType itemType, ServiceItem serviceItem) throws Exception {
        CloneWorkbookUtils cloneUtils = new CloneWorkbookUtils(sourceWorkspaceName, targetWorkspaceName, serviceRequest, itemType, serviceItem);
        return cloneUtils.cloneWorkbook(includeDatasets);
    }

    @Override
    protected ServiceItem createService(String targetWorkspaceName, Portal portal) {
        // Runs from the base constructor, before this class's constructor body. A caller-supplied
        // item is reused as is; otherwise the source portal creates a page or a workbook named
        // after the target, according to itemType.
        return serviceItem == null ?
            itemType == ItemType.PAGE ? portal.createPage(targetWorkspaceName) : portal.createWorkbook(targetWorkspaceName)
           : serviceItem;
    }

    private ServiceItem cloneWorkbook(@Nullable List<String> includeDatasets)  {

        // Copies the dataset records themselves. A null includeDatasets is passed through
        // unchanged, and the reference types are limited to the single entry SERVICE.
        targetWorkspace.cloneDatasets(sourceWorkspace.getServiceName(), includeDatasets, ImmutableList.of(ReferenceType.SERVICE), true);

        // Read after cloning, so the list holds every dataset the target workspace now reports, as
        // target-side objects.
        List<Dataset> datasets = targetWorkspace.getDatasetIds().stream().map(targetWorkspace::getDataset).collect(Collectors.toList());

        // Clone FeatureService based feature layers in the background
        ThreadContext.contextPreservingSubmit(() -> {
            for (Dataset dataset : datasets) {
                try {
                    cloneDataset(dataset);
                } catch (Exception e) {
                    // A failure marks only this dataset as failed, and the loop goes on with the
                    // next one.
                    dataset.failed(new InsightsException(LogCode.FAILED_TO_CLONE_DATASET, e));
                } finally {
                    // Runs on success and failure alike, so each dataset ends with its progress
                    // cleared and its state saved to the target workspace.
                    dataset.setProgress(null);
                    targetWorkspace.updateDataset(dataset);
                }
            }
        }, Workers.INSTANCE.defaultExecutor);

        // Returned at once, while the background pass may still be rewriting URLs.
        return serviceItem;
    }

    void cloneDataset(Dataset dataset) throws Exception {
        // Only hosted and ADS datasets need their feature layers cloned
        if(dataset instanceof HostedDataset) {
            // Hosted or ADS subtypes other than Multi and Simple fall through with no change, as
            // do all other dataset types.
            if (dataset instanceof HostedDataset.Multi) {
                cloneHostedMulti((HostedDataset.Multi) dataset);
            } else if (dataset instanceof HostedDataset.Simple) {
                cloneHostedSimple((HostedDataset.Simple) dataset);
            }
        } else if(dataset instanceof ADSDataset){
            if(dataset instanceof ADSDataset.Simple){
                cloneADSSimple((ADSDataset.Simple) dataset);
            }
            if(dataset instanceof  ADSDataset.Multi){
                cloneADSMulti((ADSDataset.Multi) dataset);
            }
        }
    }

    // TODO refactor common code from these 6 methods
    private void cloneHostedSimple(HostedDataset.Simple dataset) throws Exception {
        cloneSimple(dataset.getFeatureLayerQuery(), dataset);
    }

    private void cloneHostedMulti(HostedDataset.Multi dataset) throws Exception {
        cloneMulti(dataset.getEntities(), dataset);
    }

    private void cloneADSSimple(ADSDataset.Simple dataset) throws Exception {
        // ADS datasets only get their URL rewritten; no service definition is fetched. Simple
        // datasets pass the fixed entity id e0 where multi datasets pass each entity's id.
        dataset.getFeatureLayerQuery().url = ((FeatureServiceServiceAGS) targetContext.featureServiceService).constructFeatureLayerUrl(dataset, "e0");
    }

    private void cloneADSMulti(ADSDataset.Multi dataset) throws Exception {
        for (Entity entity : dataset.getEntities().values()) {
            FeatureLayerQuery featureLayer = entity.getFeatureLayer();
            if (featureLayer != null) {
                // Entities without a feature layer are skipped.
                featureLayer.url = ((FeatureServiceServiceAGS) targetContext.featureServiceService).constructFeatureLayerUrl(dataset, entity.getId());
            }
        }
    }
    private void cloneSimple(FeatureLayerQuery featureLayer, SimpleDataset dataset) throws Exception{

        if (featureLayer != null) {

            // this dataset has been cloned & skipped
            String serviceDefinition = dataset.getServiceDefinition();
            if (serviceDefinition == null) {
                // Get definition from AGS
                String definition = getServiceDefinition(featureLayer.url, dataset);
                // A null definition means the layer is not a feature service of the source
                // workspace. The method returns, and the URL keeps pointing at the original
                // service.
                if(definition == null){
                    return;
                }
                // Once stored, a later call finds a non-null definition and skips the fetch.
                dataset.setServiceDefinition(definition);
            }

            // update incorrect URL
            featureLayer.url = ((FeatureServiceServiceAGS) targetContext.featureServiceService).constructFeatureLayerUrl(dataset, "e0");
        }
    }


    private void cloneMulti(Map<String, Entity> entities, Dataset dataset) throws Exception {
        for (Entity entity : entities.values()) {
            FeatureLayerQuery featureLayer = entity.getFeatureLayer();
            if (featureLayer != null) {
                String serviceDefinition = entity.getServiceDefinition();
                if(serviceDefinition == null){
                    String definition = getServiceDefinition(featureLayer.url, dataset);
                    if(definition == null){
                        // This return leaves the whole method, so entities after this one keep
                        // their original URLs and definitions.
                        return;
                    }
                    entity.setServiceDefinition(definition);
                }
                // Each entity's layer URL is built from the dataset and that entity's id.
                featureLayer.url = ((FeatureServiceServiceAGS) targetContext.featureServiceService).constructFeatureLayerUrl(dataset, entity.getId());
            }
        }
    }


    private String getServiceDefinition(String url, Dataset dataset) throws Exception {

        ServiceUrl serviceUrl = new ServiceUrl(url);

        // only clone feature services that belong to the source workspace
        if(serviceUrl.getType() == ServiceUrl.Type.FeatureServer && sourceWorkspace.isWorkspaceFeatureService(serviceUrl.getName(),  sourceWorkspace.getServiceName(), dataset.getId())){
            // The definition is fetched by the feature service name together with the source
            // workspace's service name.
            return FeatureServiceHelper.getServiceDefinition(serviceUrl.getName(), sourceWorkspace.getServiceName());
        }
        // Any other URL type, or a feature service outside the source workspace, yields null,
        // which the callers treat as skip.
        return null;
    }
}
