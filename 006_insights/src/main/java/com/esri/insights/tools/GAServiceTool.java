/*
 * Specializes GP service tools for a relational data store context: BDFS inputs go to the service
 * as a URL and where clause, and the service's output feature service becomes the result dataset.
 * finish picks the route by getResultDatasetClass: a BDS simple dataset is built here, a hosted
 * simple dataset is left to the superclass, and anything else fails. Building the BDS dataset
 * reads the output layer definition through a signed URL, copies the chosen fields and then the
 * geometry onto the dataset, and only then links, moves and tags the service item. Subclasses
 * steer the field copy through getResultFields, renameFields, getSourceKeyField,
 * getSourceGlobalIdFields and the geometry out-field getters.
 */
package com.esri.insights.tools;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureClass;
import com.esri.insights.LayerDefinition;
import com.esri.insights.ServiceItem;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.FeatureLayerAdmin;
import com.esri.insights.client.GPService;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.BDFS;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class GAServiceTool<T extends ToolParameters> extends GPServiceTool<T> {

    public GAServiceTool(T parameters, ArcGISServerRelationalDataStoreContext context) {
        super(parameters, context);
    }

    @Override
    protected GPService.GPFeatureRecordSetLayer createInputLayer(Dataset dataset, String geoField) {
        // For a BDFS dataset the layer is its URL plus where filter, and geoField is not used.
        if (dataset instanceof BDFS) {
            BDFS bdfs = (BDFS) dataset;
            return new GPService.GPFeatureRecordSetLayer(bdfs.getUrl(), bdfs.getWhere());
        }
        return super.createInputLayer(dataset, geoField);
    }

    @Override
    protected Dataset finish(String outDataset, ServiceItem featureServiceItem, boolean createLayer) {
        // Classes are compared by identity, so a subclass of either dataset class ends in the
        // exception.
        Class resultDatasetClass = getResultDatasetClass();
        if (resultDatasetClass == BDSDataset.Simple.class) {
            return createBDSSimpleResultDataset(outDataset, featureServiceItem);
        }
        if (resultDatasetClass == HostedDataset.Simple.class) {
            return super.finish(outDataset, featureServiceItem, createLayer);
        }
        throw new RuntimeException("Unsupported result dataset type");
    }

    private Dataset createBDSSimpleResultDataset(String outDataset, ServiceItem featureServiceItem) {
        // If no signed URL can be made for the item, a RuntimeException naming the item URL is
        // thrown before anything is created.
        FeatureLayerAdmin featureLayer = new FeatureLayerAdmin((ServiceEndPoint)
                serviceUrlProvider.constructSignedUrl(featureServiceItem.url, ServiceUrlProvider.BackdoorType.INSIGHTS_SERVICE_TO_FS)
                        .orElseThrow(() -> new RuntimeException("can't get signed url for " + featureServiceItem.url)));
        Optional<LayerDefinition> layerDefinitionOpt = featureLayer.getLayerDefinitionOpt(false);

        // An absent definition aborts before any dataset is created or the item is touched.
        if (layerDefinitionOpt.isPresent()) {
            LayerDefinition layerDefinition = layerDefinitionOpt.get();
            BDSDataset.Simple bdsDataset = AGSDatasetFactory.createBDSDataset(outDataset, getResultDatasetName(), serviceUrlProvider, workspace, Dataset.State.STATIC);
            addFields(layerDefinition, bdsDataset);
            // Queries are set to the item's plain URL, not the signed one used to read the
            // definition.
            bdsDataset.setFeatureLayerQuery(new FeatureLayerQuery(featureServiceItem.url));
            // The workspace link, folder move and hidden tag come after addFields, so a failure
            // while copying fields leaves the item unmoved and untagged.
            workspace.addFeatureServiceItemReference(bdsDataset.getId(), featureServiceItem.itemId);
            portal.moveItem(featureServiceItem.itemId, workspace.getResultsFolder());
            portal.addTags(featureServiceItem.itemId, new String[]{"InsightsResultHidden"});
            return bdsDataset;
        } else {
            throw new RuntimeException("unable to create the BDS dataset from the gp service layer");
        }
    }

    /**
     * Copies the output layer's fields onto a BDS simple or joined dataset. Duplicate field names
     * in the layer definition make the toMap collection throw IllegalStateException. Other dataset
     * types throw on the first field, or on the geometry field if no attribute field is added.
     */
    protected void addFields(LayerDefinition layerDefinition, Dataset dataset) {

        // fields that will be added
        Map<FeatureClass.Field, Dataset.Field> finalFields = new LinkedHashMap<>();

        // fields that are expected as a result of the ga service. this map is empty if we expect all of them.
        Map<String, Dataset.Field> expectedResultFields = getResultFields();

        // list of fields that came from the ga service
        Map<String, FeatureClass.Field> gaLayerFields = layerDefinition.fields.stream().collect(Collectors.toMap(f -> f.name, f -> f));

        // compute the final list of fields to add to the dataset based on the expected fields
        if (!expectedResultFields.isEmpty()) {
            // Each expected entry is matched by the Dataset.Field's internal name, or by its key
            // when the value is null; entries absent from the layer are dropped. Example: key
            // "COUNT" with a field whose internal name is cnt adds layer field cnt, mapped to that
            // field.
            for (Map.Entry<String, Dataset.Field> entry : expectedResultFields.entrySet()) {
                String fieldName = entry.getKey();
                Dataset.Field field = entry.getValue();
                if (field != null && gaLayerFields.containsKey(field.getInternalName())) {
                    // add the field and note the mapping of alias
                    finalFields.put(gaLayerFields.get(field.getInternalName()), field);
                } else if (field == null && gaLayerFields.containsKey(fieldName)) {
                    // add the field and no need to note the mapping
                    finalFields.put(gaLayerFields.get(fieldName), null);
                }
            }
        } else {
            // add all of the fields from the ga service and use the original name
            List<FeatureClass.Field> fields = layerDefinition.fields.stream()
                    .filter((f) -> f.type != esriFieldType.esriFieldTypeGlobalID)
                    .collect(Collectors.toList());
            // GlobalID fields are skipped in this branch; the LinkedHashMap keeps the layer's
            // field order.
            for (FeatureClass.Field f : fields) {
                finalFields.put(f, null);
            }
        }

        // A null result, which is the default, is treated as no renames.
        Map<String, String> renameFields = renameFields();
        List<String> sourceGlobalIdFields = getSourceGlobalIdFields();
        // Without a subclass key field, the layer's objectIdField is used.
        String keyField = getSourceKeyField() == null ? layerDefinition.objectIdField : getSourceKeyField();

        // add the fields to the dataset
        finalFields.forEach((field, datasetField) -> {
            // The key field test comes first, so a field named both as key and as GlobalID becomes
            // OID; all others keep their layer type.
            esriFieldType fieldType = field.name.equals(keyField) ? esriFieldType.esriFieldTypeOID :
                    sourceGlobalIdFields.contains(field.name) ? esriFieldType.esriFieldTypeGlobalID : field.type;
            Dataset.Field newField;
            if (dataset instanceof BDSDataset.Simple) {
                newField = ((BDSDataset.Simple) dataset).addField(field.name, field.alias, fieldType);
            } else if (dataset instanceof BDSDataset.Joined) {
                newField = ((BDSDataset.Joined) dataset).addField(field.name, field.alias, fieldType, new LinkedList<>());
            } else {
                throw new RuntimeException("Add fields from GA not implemented for this dataset type");
            }

            // The dataset keeps the layer name as internal name but takes its visible name and
            // alias from the expected field.
            if (datasetField != null) {
                // this case is if we have mapped aliases and want the internal names to match original names
                newField.setInternalName(field.name);
                newField.setName(datasetField.getName());
                newField.setAlias(datasetField.getAlias());
            }
            // Renaming runs after alias mapping, so it overrides the name taken from the expected
            // field while keeping that alias.
            if (renameFields != null && renameFields.containsKey(field.name)) {
                // this case renames the field while keeping the original name as the internal name
                newField.setInternalName(field.name);
                newField.setName(renameFields.get(field.name));
            }
        });

        // Only simple datasets record the key field.
        if (dataset instanceof BDSDataset.Simple) {
            ((BDSDataset.Simple) dataset).setKeyField(keyField);
        }

        addGeometryField(layerDefinition, dataset);
    }

    private void addGeometryField(LayerDefinition layerDefinition, Dataset dataset) {
        // A layer without a geometry field adds no geometry column.
        if (layerDefinition.adminLayerInfo.geometryField != null) {
            String geometryField = layerDefinition.adminLayerInfo.geometryField.name;
            String outField = getGeometryOutField();
            // Example: layer geometry Shape with no out-field overrides gives a field named and
            // aliased Shape; an out-field of geom gives name geom, while the internal name stays
            // Shape.
            String geoOutField = outField == null ? geometryField : outField;
            String outFieldAlias = getGeometryOutFieldAlias();
            String geoOutFieldAlias = outFieldAlias == null ? geometryField : outFieldAlias;
            Dataset.Field newField;
            if (dataset instanceof BDSDataset.Simple) {
                newField = ((BDSDataset.Simple) dataset).addField(geoOutField, geoOutFieldAlias, layerDefinition.geometryType, layerDefinition.getLayerExtent());
            } else if (dataset instanceof BDSDataset.Joined) {
                newField = ((BDSDataset.Joined) dataset).addField(geoOutField, geoOutFieldAlias, layerDefinition.geometryType, layerDefinition.getLayerExtent(), null);
            } else {
                throw new RuntimeException("Add geometry from GA not implemented for this dataset type");
            }
            newField.setInternalName(geometryField);
        }
    }

    /**
     * The default null means no renames; overrides map a layer field name to its new dataset field
     * name.
     */
    protected Map<String, String> renameFields() {
        return null;
    }
}
