/*
 * Runs a geoprocessing job and turns its output into a hosted result dataset. A subclass's submit
 * returns the service item that execute hands to finish, and execute's finally block removes the
 * temporary tables and feature service items created along the way. createInputLayer converts each
 * input into a GP record set layer. Hosted inputs are copied into a temp table whose fields get
 * sanitized "f_" names, recorded in tempFields. fixFields later uses that map to give result
 * fields back their source names, aliases and roles, so createInputLayer must run before finish
 * for the mapping to apply.
 */
package com.esri.insights.tools;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceHelper;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.LayerDefinition;
import com.esri.insights.ServiceItem;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.FeatureServiceRESTAdmin;
import com.esri.insights.client.GPService;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.MultiDataset;
import com.esri.insights.datasets.RemoteDataset;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.tools.adddata.LocalFeatureService;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StreamUtils;
import com.esri.insights.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.NotImplementedException;

import static com.esri.insights.enums.esriFieldType.esriFieldTypeGeometry;
import static com.esri.insights.enums.esriFieldType.esriFieldTypeGlobalID;
import static com.esri.insights.enums.esriFieldType.esriFieldTypeOID;

public abstract class GPServiceTool<T extends ToolParameters> extends RelationalDataStoreDependentTool<T> {
    private static final int RETRY_ADD_TO_DEFINITION = 5;
    /**
     * Schema-qualified temp table names, dropped by cleanupTemporaryItems.
     */
    private final List<String> tempTables = new ArrayList<>();
    /**
     * Item ids of temp feature services created for hosted inputs; deleted by
     * cleanupTemporaryItems.
     */
    private final List<String> tempFeatureServiceItems = new ArrayList<>();
    /**
     * Maps a temp field name (or a lowercased remote field name) to its source field; insertion
     * order decides which entry getUpdatedFieldName finds first, and later inputs avoid names
     * already stored here.
     */
    private final Map<String, Dataset.Field> tempFields = new LinkedHashMap<>();
    protected final ArcGISServerRelationalDataStoreContext context;

    public GPServiceTool(T parameters, ArcGISServerRelationalDataStoreContext context) {
        super(parameters, context);
        this.context = context;
    }

    protected abstract ServiceItem submit(String outDataset);

    /**
     * Cleanup runs even when submit or finish throws; the GP result item itself is deleted
     * separately in createHostedResultDataset.
     */
    public Dataset execute(String outDataset) {
        try {
            ServiceItem service = submit(outDataset);
            return finish(outDataset, service, true);
        } finally {
            cleanupTemporaryItems();
        }
    }

    protected void cleanupTemporaryItems() {
        ((FeatureServiceServiceAGS)context.featureServiceService).deleteFeatureServiceItems(tempFeatureServiceItems);
        relationalDataStoreService.dropTablesAndViews(tempTables);
    }

    /**
     * geoField matters only for hosted inputs, where it picks the geometry of a multi dataset; any
     * other dataset type is rejected.
     */
    protected GPService.GPFeatureRecordSetLayer createInputLayer(Dataset dataset, String geoField) {
        if (dataset instanceof HostedDataset) {
            return getGPFeatureLayerHosted((HostedDataset) dataset, geoField);
        }
        if (dataset instanceof RemoteDataset) {
            return getGPFeatureLayerRemote((RemoteDataset) dataset);
        }
        if (dataset instanceof BDSDataset.Simple) {
            return getGPFeatureLayerBDSDataset((BDSDataset.Simple) dataset);
        }
        throw new RuntimeException("unsupported gp service input dataset type");
    }

    /**
     * The item id is registered before the definition is built, so a failure in
     * updateHostedTempServiceDefinition still leaves the item to be deleted.
     */
    private GPService.GPFeatureRecordSetLayer getGPFeatureLayerHosted(HostedDataset dataset, String geometryFieldName) {
        String serviceName = FeatureServiceHelper.generateName();
        ServiceItem serviceItem = portal.createFeatureService(serviceName);
        tempFeatureServiceItems.add(serviceItem.itemId);
        String serviceUrl = updateHostedTempServiceDefinition(dataset,geometryFieldName, serviceItem, serviceName);
        return new GPService.GPFeatureRecordSetLayer(serviceUrl, null);
    }

    /**
     * Remote inputs are passed by URL and where clause without copying; their fields are
     * registered under lowercased names only when the result is a simple hosted dataset, so
     * fixFields can match them.
     */
    private GPService.GPFeatureRecordSetLayer getGPFeatureLayerRemote(RemoteDataset dataset) {
        Class resultDatasetClass = getResultDatasetClass();
        if (resultDatasetClass == HostedDataset.Simple.class) {
            dataset.getFields().forEach(f -> {
                Dataset.Field field = tempFields.put(f.getName().toLowerCase(Locale.ENGLISH), f);
            });
        }
        FeatureLayerQuery featureLayerQuery = dataset.getFeatureLayerQuery();
        return new GPService.GPFeatureRecordSetLayer(featureLayerQuery.url, featureLayerQuery.where);
    }

    private static GPService.GPFeatureRecordSetLayer getGPFeatureLayerBDSDataset(BDSDataset.Simple dataset) {
        FeatureLayerQuery featureLayerQuery = dataset.getFeatureLayerQuery();
        return new GPService.GPFeatureRecordSetLayer(featureLayerQuery.url, featureLayerQuery.where);
    }

    /**
     * Copies the dataset's non-geometry fields into a new temp table under sanitized names, then
     * adds a one-layer definition over that table to the given feature service and returns the
     * layer URL. For a multi dataset, only fields of the entity that owns the named geometry field
     * are copied, and that entity's key becomes the object id.
     */
    private String updateHostedTempServiceDefinition(HostedDataset dataset, String geometryFieldName, ServiceItem serviceItem, String serviceName) {
        Dataset.GeometryField geometryField;
        String oidField;
        Stream<? extends Dataset.Field> fieldsStream;
        if (dataset instanceof HostedDataset.Simple) {
            HostedDataset.Simple simple = (HostedDataset.Simple) dataset;
            geometryField = Utils.getGeometryField(simple.getFields()).orElse(null);
            oidField = simple.getKeyField().getName();
            fieldsStream = simple.getFields().stream().filter(f -> f.getType() != esriFieldTypeGeometry);
        } else if (dataset instanceof HostedDataset.Multi) {
            HostedDataset.Multi multi = (HostedDataset.Multi) dataset;
            geometryField = multi.getFields().stream()
                    .filter(f -> f.getType() == esriFieldTypeGeometry && f.getName().equals(geometryFieldName)) // searching the exact field passed as parameter
                    .map(f -> (Dataset.GeometryField) f)
                    .reduce(StreamUtils.onlyOne())
                    .orElse(null);
            Entity entity = multi.getEntityForGeometry((Dataset.Field.Multi) geometryField);
            oidField = entity.getKeyField();
            fieldsStream = multi.getFields().stream().filter(f -> f.getType() != esriFieldTypeGeometry && f.isAssociatedWithEntity(entity.getId()));
        } else {
            throw new NotImplementedException("updateServiceDefinition not implemented yet for " + dataset.getClass().getSimpleName());
        }

        Map<String, Dataset.Field> flFields = new LinkedHashMap<>();
        List<? extends Dataset.Field> fields = fieldsStream.collect(Collectors.toList());

        List<FeatureClass.Field> featureLayerFields = new ArrayList<>();
        // Each field's temp name must avoid the other fields' names in this dataset and every name
        // already in tempFields from earlier inputs, so several inputs in one job cannot collide.
        for (int i = 0; i < fields.size(); i++) {
            Dataset.Field field = fields.get(i);
            List<String> otherFieldNames = Stream.concat(fields.stream().filter(f -> !f.equals(field)).map(Dataset.Field::getName), tempFields.keySet().stream())
                    .collect(Collectors.toList());
            String tempName = PostgresSanitizer.getSanitizedFieldName2("f_" + field.getName(), otherFieldNames);
            FeatureClass.Field featureLayerField = new FeatureClass.Field(tempName, field.getAlias(), field.getType());
            flFields.put(featureLayerField.name, field);
            tempFields.put(featureLayerField.name, field);
            featureLayerFields.add(featureLayerField);
            // The key field follows the rename so createTable and the layer definition refer to
            // the column that actually exists in the temp table.
            if (field.getName().equals(oidField)) {
                oidField = featureLayerField.name;
            }
        }

        //geometry field
        String geoInternalName = null;
        esriGeometryType geoType = null;
        FeatureLayer.Extent geoExtent = null;
        // Without a geometry field the SELECT gets no geometry column and the layer definition
        // gets null geometry name, type and extent.
        if (geometryField != null) {
            geoInternalName = geometryField.getInternalName();
            geoType = geometryField.getGeometryType();
            geoExtent = geometryField.getExtent();
        }
        // For a field map {f_pop → field with internal name pop} and geometry internal name shape,
        // this builds SELECT <pop> AS f_pop,<shape> FROM <table>, with each name passed through
        // escapeIdentifier; the geometry column keeps its internal name.
        String sql = new StringBuilder("SELECT ")
                .append(flFields.entrySet().stream().map(e -> String.format("%s AS %s", SQLUtils.escapeIdentifier(e.getValue().getInternalName()), e.getKey())).collect(Collectors.joining(",")))
                .append((geometryField != null) ? "," : "")
                .append((geometryField != null) ? SQLUtils.escapeIdentifier(geoInternalName) : "")
                .append(" FROM ").append(SQLUtils.escapeIdentifier(dataset.getTable())).toString();
        String tmpTableAndSchema = relationalDataStoreService.generateSchemaTableName();
        // Registered before creation so a failing createTable is still cleaned up.
        tempTables.add(tmpTableAndSchema);
        relationalDataStoreService.createTable(tmpTableAndSchema, sql, null, null, oidField);
        //update parameters field names
        updateParameterFieldNames();
        //update layer definition
        LayerDefinition layerDefinition = new LayerDefinition(-1, tmpTableAndSchema, serviceName, featureLayerFields, geoInternalName, geoType, geoExtent, null, oidField);
        // Throws if no signed URL can be built for the service.
        FeatureServiceRESTAdmin.Signed featureServiceAdmin = new FeatureServiceRESTAdmin.Signed((ServiceEndPoint) serviceUrlProvider.constructSignedUrl(serviceItem.url, ServiceUrlProvider.BackdoorType.INSIGHTS_SERVICE_TO_FS).orElseThrow(() -> new RuntimeException("can't get signed url for " + serviceItem.url)));
        featureServiceAdmin.addToDefinition(Collections.singletonList(layerDefinition), true);
        // The definition adds a single layer, addressed as layer index 0 of the service.
        return serviceItem.url + "/0";
    }

    protected void updateParameterFieldNames() {
        //do nothing by default
    }

    /**
     * Overridable end step; the default always builds a simple hosted dataset and adds a feature
     * layer when createLayer is true.
     */
    protected Dataset finish(String outDataset, ServiceItem featureServiceItem, boolean createLayer) {
        return createHostedResultDataset(outDataset, featureServiceItem, createLayer);
    }

    /**
     * Source field names, aliases and roles are restored before the name is set and the data is
     * copied, so the copied table and the feature layer see the restored fields. The GP result
     * item is deleted in the finally block even on success because its data has been copied into a
     * store table by then.
     */
    private Dataset createHostedResultDataset(String outDataset, ServiceItem featureServiceItem, boolean createLayer) {
        Optional<HostedDataset.Simple> dataset = LocalFeatureService.createDataset(outDataset, workspace, serviceUrlProvider, relationalDataStoreService, (FeatureServiceServiceAGS)context.featureServiceService, featureServiceItem.url, getGeometryOutField(), getGeometryOutFieldAlias(), Dataset.State.STATIC, getSourceDataset(), false);
        try {
            if (!dataset.isPresent())
                throw new RuntimeException("feature service is not in hosted DS");
            HostedDataset.Simple resultDataset = dataset.get();
            fixFields(resultDataset);
            resultDataset.setName(getResultDatasetName());
            resultDataset.setRequiredItems(null);
            createInsightsTable(resultDataset);
            if (createLayer) {
                resultDataset.createAndSetFeatureLayer(context.featureServiceService);
            }
            return resultDataset;
        } finally {
            ((FeatureServiceServiceAGS)context.featureServiceService).deleteFeatureServiceItems(Collections.singletonList(featureServiceItem.itemId));
        }
    }

    /**
     * Copies the result rows into a freshly generated table, keyed on the object id field's
     * internal name and carrying the first geometry field, then swaps the workspace reference to
     * it. It throws if the result has no object id field.
     */
    private void createInsightsTable(HostedDataset.Simple resultDataset) {
        String datasetTable = resultDataset.getTable();
        Dataset.GeometryField geometryField = resultDataset.getFields().stream().filter(f -> f.getType() == esriFieldTypeGeometry).findFirst().map(f -> (Dataset.GeometryField) f).orElse(null);
        Dataset.Field.Simple keyField = resultDataset.getFields().stream().filter(f -> f.getType().equals(esriFieldTypeOID)).findFirst().orElseThrow(() -> new RuntimeException("Field not found"));
        resultDataset.setTable(relationalDataStoreService.generateSchemaTableName());
        relationalDataStoreService.createTable(resultDataset.getTable(), String.format("SELECT * FROM %s", SQLUtils.escapeIdentifier(datasetTable)), new String[]{keyField.getInternalName()}, geometryField);
        workspace.removeReferences(Arrays.asList(resultDataset.getId()));
        workspace.addTableReference(resultDataset);
    }

    /**
     * Result fields whose internal name is in tempFields take back their source name, alias and
     * role. Any other field is dropped when getResultFields is non-empty and lacks its internal
     * name; otherwise it is kept as a GP-added field. Example: f_pop is restored to "Pop", and a
     * GP-added "Pop" is then renamed so the two names differ.
     */
    private void fixFields(HostedDataset.Simple resultDataset) {
        List<Dataset.Field.Simple> resultFields = resultDataset.getFields();
        Map<String, Dataset.Field> expectedResultFields = getResultFields(); //fields expected to be in result
        //collect fields not in result dataset
        List<Dataset.Field.Simple> removeFields = new ArrayList<>();
        List<Dataset.Field.Simple> gpAddedFields = new ArrayList<>();
        for (Dataset.Field.Simple field : resultFields) {
            Dataset.Field f = tempFields.getOrDefault(field.getInternalName(), null); //getting field name from temp map
            field.setInternalName(field.getInternalName());
            if (f != null) {
                field.setName(f.getName());
                field.setAlias(f.getAlias());
                field.setRole(f.getRole());
            } else {
                if (!expectedResultFields.isEmpty() && !expectedResultFields.containsKey(field.getInternalName())) {
                    removeFields.add(field);
                } else {
                    gpAddedFields.add(field);
                }
            }
        }
        resultFields.removeAll(removeFields); //removing fields not needed
        //make unique names
        for (Dataset.Field.Simple gpField : gpAddedFields) {
            String name = gpField.getName();
            Collection<String> otherNames = resultFields.stream().filter(f -> !f.equals(gpField)).map(Dataset.Field::getName).collect(Collectors.toList());
            gpField.setName(Utils.getUniqueNameFor(name, otherNames, Utils.Suffixer.EMPTY));
        }
        //update child fields
        for (Dataset.Field field : tempFields.values()) {
            if (resultDataset.hasField(field.getName())) {
                Dataset.Field.Simple resultDatasetField = (Dataset.Field.Simple) resultDataset.getField(field.getName());
                resultDatasetField.setChildFields(field.getChildFields());
            }
        }
        fixFieldTypes(resultDataset);
    }

    /**
     * A subclass-supplied source key present in the result is forced to object id type and made
     * the key. Otherwise the first object id field becomes the key, and if there is none the key
     * is left as it was. Global id types from the source are then reapplied to same-named result
     * fields.
     */
    private void fixFieldTypes(HostedDataset.Simple resultDataset) {
        String sourceKeyField = getSourceKeyField();
        if (sourceKeyField != null && resultDataset.hasField(sourceKeyField)) {
            ((Dataset.Field.Simple) resultDataset.getField(sourceKeyField)).setType(esriFieldTypeOID);
            resultDataset.setKeyField(sourceKeyField);
        } else {
            Dataset.Field.Simple resultKeyField = resultDataset.getFields().stream().filter(f -> f.getType().equals(esriFieldTypeOID)).findFirst().orElse(null);
            if (resultKeyField != null) {
                resultDataset.setKeyField(resultKeyField.getName());
            }
        }
        List<String> sourceGlobalIdFields = getSourceGlobalIdFields();
        sourceGlobalIdFields.forEach(field -> {
            if (resultDataset.hasField(field)) {
                ((Dataset.Field.Simple) resultDataset.getField(field)).setType(esriFieldTypeGlobalID);
            }
        });
    }

    protected String getGeometryOutField() {
        return null;
    }

    protected String getGeometryOutFieldAlias() {
        // The alias defaults to the geometry field name itself.
        return getGeometryOutField();
    }

    protected abstract String getResultDatasetName();

    protected abstract Dataset getSourceDataset();

    /**
     * Only the simple hosted class makes remote inputs register their fields in tempFields.
     */
    protected Class getResultDatasetClass() {
        return HostedDataset.Simple.class;
    }

    protected Map<String, Dataset.Field> getResultFields() {
        // An empty map makes fixFields keep every unmapped result field.
        return new LinkedHashMap<>();
    }

    protected String getSourceKeyField() {
        // null makes fixFieldTypes fall back to the first object id field in the result.
        return null;
    }

    /**
     * Only simple and multi source datasets contribute global id names; any other type gives an
     * empty list.
     */
    protected List<String> getSourceGlobalIdFields() {
        Dataset dataset = getSourceDataset();
        if (dataset instanceof SimpleDataset) {
            return ((SimpleDataset) dataset).getFields().stream().filter(f -> f.getType() == esriFieldTypeGlobalID).map(Dataset.Field::getName).collect(Collectors.toList());
        }
        if (dataset instanceof MultiDataset) {
            return ((MultiDataset) dataset).getFields().stream().filter(f -> f.getType() == esriFieldTypeGlobalID).map(Dataset.Field::getName).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Reverse lookup in tempFields: returns the temp name stored for the dataset's field of that
     * name, e.g. f_pop for a hosted field "Pop" after copying, or the field's own name when no
     * entry matches.
     */
    protected String getUpdatedFieldName(Dataset dataset, Dataset.Field field) {
        return tempFields.entrySet().stream().filter(e -> e.getValue().equals(dataset.getField(field.getName()))).map(Map.Entry::getKey).findFirst().orElse(field.getName());
    }

    protected String getGeometryKeyField(Dataset dataset, String geoField) {
        Dataset.Field keyField;

        if (dataset instanceof HostedDataset) {
            // For hosted datasets the key is the one belonging to the given geometry field, which
            // matters when the dataset holds several entities.
            keyField = ((HostedDataset) dataset).getKeyField(Collections.singletonList(dataset.getField(geoField)));
        } else if (dataset instanceof RemoteDataset) {
            keyField = ((RemoteDataset) dataset).getKeyField();
        } else if (dataset instanceof BDSDataset.Simple) {
            keyField = ((BDSDataset.Simple) dataset).getKeyField();
        } else {
            throw new RuntimeException("cannot determine keyfield of dataset for GP task");
        }

        return keyField.getName();
    }

    /**
     * Fields are cloned so renaming does not change the dataset's own fields. Only hosted and
     * remote datasets are renamed to their temp names, and on duplicate names the first field
     * wins; the cast assumes every field is simple.
     */
    protected Map<String, Dataset.Field> getDatasetAdjustedFields(Dataset dataset) {
        List<Dataset.Field> fields = dataset.getFields();
        List<Dataset.Field> adjFields = new ArrayList<>();
        for (Dataset.Field f : fields) {
            adjFields.add(DatasetFactory.clone((Dataset.Field.Simple) f));
        }
        if (dataset instanceof HostedDataset || dataset instanceof RemoteDataset) {
            adjFields.forEach(n -> n.setName(getUpdatedFieldName(dataset, n)));
        }
        return adjFields.stream().collect(Collectors.toMap(Dataset.Field::getName, Function.identity(), (e1, e2) -> e1, LinkedHashMap::new));
    }
}
