/*
 * Imports a multi-part analytic dataset as one hosted dataset by splitting it, copying each part,
 * then joining the copies back together. For each location definition whose geoField names a field
 * of the analytic dataset, a derived analytic dataset is built, and the original table dataset is
 * appended last. Each one is copied into its own hosted simple dataset, with the inherited
 * analyticDataset field switched to the current part before the copy. The copies are then joined
 * with the join tool, with the table copy as the left side. Fields that came from the location
 * copies are then dropped, except geometry and OID fields.
 */
package com.esri.insights.utils;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.Portal;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.join.JoinToolSQL;
import com.esri.insights.workspace.Workspace;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ADSMultiDatasetImporter extends ADSDatasetImporter<HostedDataset> {
    private final Portal portal;

    /**
     * Stays null until doImport finishes, so getResultDataset returns null before a successful
     * import.
     */
    private HostedDataset resultDataset;

    public ADSMultiDatasetImporter(Workspace workspace, RelationalDataStoreService relationalDataStoreService, FeatureServiceServiceAGS featureServiceService,
                                   Portal portal, ServiceUrlProvider serviceUrlProvider, @Nullable String datasetId,
                                   ADSDataset.Multi sourceDataset, List<String> fields,
                                   ExtractType extractType) {
        // The superclass receives the analytic dataset taken from the multi source, and this
        // constructor keeps the multi source itself in sourceDataset.
        super(workspace, relationalDataStoreService, featureServiceService, serviceUrlProvider, sourceDataset.getAnalyticDataset(), datasetId, fields, extractType);
        this.sourceDataset = sourceDataset;
        this.portal = portal;
    }

    @Override
    protected HostedDataset getResultDataset() {
        return resultDataset;
    }

    @Override
    protected void doImport(FeatureLayerQuery featureLayerQuery) {
        AnalyticDataset analyticDataset = sourceDataset.getAnalyticDataset();
        List<AnalyticDataset> geoDatasets = new ArrayList<>();

        // Location definitions whose geoField matches no field name are skipped, so the list can
        // hold only the table dataset.
        if (analyticDataset.locationDefinitions != null) {
            analyticDataset.locationDefinitions.forEach(locDef -> {
                if (analyticDataset.fields.stream().anyMatch(f -> f.name.equals(locDef.geoField))) {
                    try {
                        AnalyticDataset ads = ADSConfigManager.createADSFromLocDef(analyticDataset, locDef);
                        geoDatasets.add(ads);
                    } catch (Exception e) {
                        // A checked failure while building a derived dataset is wrapped unchecked
                        // so it can leave the lambda and stop the import.
                        throw new RuntimeException("Error copying ADS dataset", e);
                    }
                }
            });
        }
        // The table dataset goes last; the index used for tableDatasetId relies on this position.
        geoDatasets.add(analyticDataset);


        // The stream is sequential, so hostedDSs keeps the order of geoDatasets and index i pairs
        // each hosted copy with its source analytic dataset.
        List<HostedDataset.Simple> hostedDSs = geoDatasets.stream().map(ads -> {
            HostedDataset.Simple hosted = createHostedFromADS(workspace, relationalDataStoreService, ads, ((ADSDataset)sourceDataset).getTimestamp());
            // copyFeatureLayerADSNative works on the inherited analyticDataset field, so it must
            // point at the current part before each copy.
            this.analyticDataset = ads;
            copyFeatureLayerADSNative(hosted, featureLayerQuery.geometry, hasCopyLimit, supplementFeatures);
            return hosted;
        }).collect(Collectors.toList());

        //Re-run join tools

        Map<String, AnalyticDataset> dsMapping = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the joins are built in location-definition
        // order.
        for (int i = 0; i < geoDatasets.size(); i++) {
            dsMapping.put(hostedDSs.get(i).getId(), geoDatasets.get(i));
        }
        // The last hosted copy is the table; for example, with two usable location definitions
        // there are three copies and index 2 is the table.
        String tableDatasetId = hostedDSs.get(geoDatasets.size()-1).getId();
        HostedDataset joinedDs = rerunJoinTools(dsMapping, tableDatasetId);

        //Remove join key duplicates
        if(geoDatasets.size() > 1) {
            removeJoinKeys(tableDatasetId, hostedDSs, joinedDs);
        }

        // The dataset is read back from the workspace so the result reflects the stored state.
        resultDataset = (HostedDataset)workspace.getDataset(joinedDs.getId());
    }

    /**
     * Gathers the names of every field in the non-table copies, then removes matching fields from
     * the joined dataset through its field iterator, keeping geometry and OID fields whatever
     * their names.
     */
    private static void removeJoinKeys(String tableDatasetId, List<HostedDataset.Simple> hostedDSs, Dataset joinedDs) {
        Set<String> removeFields = new HashSet<>();
        hostedDSs.forEach(ds -> {
            if (!ds.getId().equals(tableDatasetId)) {
                removeFields.addAll(ds.getFields().stream().map(Dataset.Field::getName).collect(Collectors.toList()));
            }
        });
        Collection<Dataset.Field> fields = joinedDs.getFields();
        Iterator<Dataset.Field> iter = fields.iterator();
        while (iter.hasNext()) {
            Dataset.Field f = iter.next();
            if (removeFields.contains(f.getName()) && !f.getType().equals(esriFieldType.esriFieldTypeGeometry) &&!f.getType().equals(esriFieldType.esriFieldTypeOID)) {
                iter.remove();
            }
        }
    }

    private HostedDataset rerunJoinTools(Map<String, AnalyticDataset> dsMapping, String tableDataset) {
        // With only the table dataset there is nothing to join, so the table copy is given the
        // requested datasetId and stored as the result.
        if(dsMapping.size() == 1) {
            HostedDataset outDs = (HostedDataset)workspace.getDataset(tableDataset);
            outDs.setId(datasetId);
            workspace.updateDataset(outDs);
            return outDs;
        }
        AnalyticDataset tableAds = dsMapping.get(tableDataset);
        // This changes the caller's map: after removal it holds only the right-hand datasets.
        dsMapping.remove(tableDataset);

        List<JoinParameters.Join> joins = getJoinKeys(dsMapping, tableAds);

        JoinParameters join = new JoinParameters(tableDataset, joins, false);

        HostedDataset leftDataset = (HostedDataset)workspace.getDataset(join.leftDataset);
        List<HostedDataset> rightDatasets = join.join.stream().map(ds -> (HostedDataset)workspace.getDataset(ds.rightDataset)).collect(Collectors.toList());

        JoinToolSQL joinTool = new JoinToolSQL(join, new ArcGISServerRelationalDataStoreContext(workspace, featureServiceService, relationalDataStoreService, portal, serviceUrlProvider), leftDataset, rightDatasets);

        Dataset retDs = joinTool.execute(datasetId);

        workspace.updateDataset(retDs);

        return (HostedDataset)retDs;
    }

    /**
     * For each right-hand dataset, the join keys are its catalog fields that have no geometryType
     * and share a name with a catalog field of the table, matched with EQUALS in an INNER join.
     * Each matched right field and esri_oid get a generated name so they do not clash with left
     * columns. For example, right fields geo and region against table fields region and sales give
     * region = region, with region and esri_oid renamed.
     */
    private List<JoinParameters.Join> getJoinKeys(Map<String, AnalyticDataset> dsMapping, AnalyticDataset tableAds) {
        List<JoinParameters.Join> joins = dsMapping.entrySet().stream().map(entry -> {
            List<JoinParameters.FieldRename> renames = Lists.newArrayList();
            List<JoinParameters.JoinField> joinFields = ADSConfigManager.getCatalogFields(entry.getValue().fields)
                    .filter(f -> f.geometryType == null && ADSConfigManager.getCatalogFields(tableAds.fields).filter(lf -> lf.name.equals(f.name)).findFirst().orElse(null) != null)
                    .map(f -> {
                        AnalyticDataset.CatalogField leftField = ADSConfigManager.getCatalogFields(tableAds.fields).filter(lf -> lf.name.equals(f.name)).findFirst().orElse(null);

                        renames.add(new JoinParameters.FieldRename(f.name, IdGenerator.generate("f")));
                        return new JoinParameters.JoinField(leftField.name, f.name, JoinParameters.JoinOperator.EQUALS);
                    }).collect(Collectors.toList());
            renames.add(new JoinParameters.FieldRename("esri_oid", IdGenerator.generate("f")));
            return new JoinParameters.Join(entry.getKey(), JoinParameters.JoinType.INNER, joinFields, renames);
        }).collect(Collectors.toList());
        return joins;
    }

}
