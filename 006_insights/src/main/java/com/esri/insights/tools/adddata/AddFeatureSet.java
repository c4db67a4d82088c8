/*
 * Creates a static hosted dataset from features passed in the request. A table name is generated
 * in the relational data store, and the fields plus an optional geometry field are declared. The
 * dataset is then saved to the workspace, and a FeaturesLoader writes the features and finishes
 * the load. The shorter createDataset overloads chain into the full one: the first defaults
 * extractDateComponents to true, and both pass no geometry type, spatial reference or object-ID
 * field, so their datasets get no geometry field. execute takes all of these values from the
 * request's feature set.
 */
package com.esri.insights.tools.adddata;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.SpatialReferenceFactorySDE;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.workspace.Workspace;

import java.util.List;

public class AddFeatureSet extends RelationalDataStoreDependentTool<AddDataParameters<FeatureSetSource>> {
    private final ArcGISServerRelationalDataStoreContext context;

    public AddFeatureSet(AddDataParameters parameters, ArcGISServerRelationalDataStoreContext context) {
        super(parameters, context);
        this.context = context;

    }


    public static HostedDataset.Simple createDataset(String outDataset, List<FeatureLayer.Feature> features, List<FeatureClass.Field> fields, Workspace workspace,
                                                     RelationalDataStoreService relationalDataStoreService, FeatureServiceServiceAGS featureServiceService) {
        return createDataset(outDataset, features, fields, workspace, relationalDataStoreService, featureServiceService, true);
    }

    public static HostedDataset.Simple createDataset(String outDataset, List<FeatureLayer.Feature> features, List<FeatureClass.Field> fields, Workspace workspace,
                                                     RelationalDataStoreService relationalDataStoreService, FeatureServiceServiceAGS featureServiceService,
                                                     boolean extractDateComponents) {
        return createDataset(outDataset, features, fields, null, null, null, workspace, relationalDataStoreService, featureServiceService, extractDateComponents);
    }

    public static HostedDataset.Simple createDataset(String outDataset, List<FeatureLayer.Feature> features, List<FeatureClass.Field> fields, esriGeometryType geometryType,
                                                     FeatureClass.SpatialReference spatialReference, String objectIdField, Workspace workspace,
                                                     RelationalDataStoreService relationalDataStoreService, FeatureServiceServiceAGS featureServiceService,
                                                     boolean extractDateComponents) {
        HostedDataset.Simple resultDataset = AGSDatasetFactory.createHostedDataset(outDataset, "Layer", relationalDataStoreService.generateSchemaTableName(),
                null, Dataset.State.STATIC, null, workspace, relationalDataStoreService);

        // The field whose name matches objectIdField becomes OID type; with a null objectIdField,
        // equals is false for every field, so no field is retyped.
        fields.forEach(f -> resultDataset.addField(f.name, f.alias, f.name.equals(objectIdField) ? esriFieldType.esriFieldTypeOID : f.type, true, resultDataset.getTable()));

        if (geometryType != null) {
            String geometryField = PostgresSanitizer.getSanitizedFieldName("shape", resultDataset.getFields());
            // The spatial reference goes through ensureDefinedInSDE before it is placed on the
            // geometry field's extent, whose bounds stay null.
            FeatureClass.SpatialReference geoSpatialRef = SpatialReferenceFactorySDE.ensureDefinedInSDE(spatialReference, relationalDataStoreService);
            resultDataset.addField(geometryField, "Location", geometryType, new FeatureLayer.Extent(null, null, null, null, geoSpatialRef));
        }

        // The dataset is saved to the workspace before the loader is built; the features are then
        // written, and only after that is the load finished.
        workspace.updateDataset(resultDataset);
        FeaturesLoader copier = new FeaturesLoader(workspace, relationalDataStoreService, featureServiceService, resultDataset, false);
        copier.writeFeatures(features);
        // finish receives extractDateComponents, which the shortest overload and execute both set
        // to true.
        copier.finish(extractDateComponents);

        return resultDataset;
    }

    public Dataset execute(String outDataset) {
        FeatureSet featureSet = params.data.featureSet;
        // Geometry type, spatial reference and object-ID field all come from the feature set, so
        // geometry is added only when the request supplies a type.
        return createDataset(outDataset, featureSet.features, featureSet.fields, featureSet.geometryType, featureSet.spatialReference,
                featureSet.objectIdFieldName, workspace, relationalDataStoreService, (FeatureServiceServiceAGS) context.featureServiceService, true);
    }
}
