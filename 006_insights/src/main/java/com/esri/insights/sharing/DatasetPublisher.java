/*
 * Publishes one workspace dataset as a feature service on the portal, choosing the route by the
 * dataset's runtime type. Hosted datasets get one layer definition per layer and a newly created
 * service with those layers added, then one SQL INSERT ... SELECT per layer copies rows from the
 * dataset's table into the table behind the layer. ADS datasets with managed entities are first
 * extracted into a hosted dataset and published that way; the others are registered as
 * ADS-provider services from a generated JSON definition. Remote datasets with statistics are
 * imported into a temporary hosted dataset, published, then removed from the workspace. The
 * mutable serviceName, settled in publish(), is read by every route for titles and layer names.
 */
package com.esri.insights.sharing;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.LayerDefinition;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceItem;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.FeatureLayerAdmin;
import com.esri.insights.client.FeatureServiceRESTAdmin;
import com.esri.insights.client.Portal;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.RemoteDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.ads.FeatureServiceDefinition;
import com.esri.insights.utils.ADSMultiDatasetImporter;
import com.esri.insights.utils.ADSSimpleDatasetImporter;
import com.esri.insights.utils.ImportUtils;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.ServiceNameSanitizer;
import com.esri.insights.utils.StreamUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONObject;

/**
 * Helper class to publish Dataset to portal
 */
public class DatasetPublisher {
    /**
     * Length given to every string field of each published layer in createLayerDefinition,
     * whatever the source length.
     */
    public static final int STRING_FIELD_LENGTH = 8000;

    private final PublishLayerParameters parameters;
    private final Workspace workspace;
    private final Portal portal;
    private final RelationalDataStoreService relationalDataStoreService;
    private final FeatureServiceServiceAGS featureServiceService;
    private final ServiceUrlProvider serviceUrlProvider;
    /**
     * Starts as the requested name and may be null, in which case publish() falls back to the
     * dataset name. The raw value becomes the portal item title, a sanitized copy becomes the
     * service name, and layer names are built from it.
     */
    private String serviceName;

    public DatasetPublisher(final PublishLayerParameters parameters, final Workspace workspace, final Portal portal,
                            final RelationalDataStoreService relationalDataStoreService, final FeatureServiceServiceAGS featureServiceService,
                            final ServiceUrlProvider serviceUrlProvider) {
        this.parameters = parameters;
        this.workspace = workspace;
        this.portal = portal;
        this.relationalDataStoreService = relationalDataStoreService;
        this.serviceName = parameters.name;
        this.featureServiceService = featureServiceService;
        this.serviceUrlProvider = serviceUrlProvider;
    }

    /**
     * Entry point; any dataset type other than the three handled ones ends in
     * NotImplementedException.
     */
    public ServiceItem publish() {
        final Dataset dataset = workspace.getDataset(parameters.dataset);

        // The name must be settled before dispatch because every publish route reads serviceName.
        if (serviceName == null) {
            serviceName = dataset.getName();
        }

        if (dataset instanceof HostedDataset) {
            return publish((HostedDataset) dataset);
        }
        if (dataset instanceof ADSDataset) {
            return publishAds((ADSDataset) dataset, parameters);
        }
        if (dataset instanceof RemoteDataset) {
            return publish((RemoteDataset) dataset);
        }
        throw new NotImplementedException("publish not implemented yet for " + dataset.getClass().getSimpleName());
    }

    /**
     * Either copies the data into a hosted service or registers a service that reads the ADS
     * dataset in place, depending on whether the dataset has managed entities.
     */
    private ServiceItem publishAds(final ADSDataset dataset, final PublishLayerParameters parameters) {
        final AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
        
        // With at least one managed entity, the data is extracted into a new hosted dataset under
        // a freshly generated id and published like any hosted dataset. Any failure, checked or
        // not, is rethrown as an InsightsException with the UNKNOWN code.
        if (dataset.getManagedEntities() != null && dataset.getManagedEntities().iterator().hasNext()) {
            try {
                // The source geometry field is looked up again by name so it can be passed as a
                // CatalogField. It stays null when the dataset has no geometry field, which makes
                // extractToHosted use a simple dataset's own query.
                final AnalyticDataset.CatalogField geoField = analyticDataset.geometryField == null ? null : (AnalyticDataset.CatalogField) analyticDataset.getField(analyticDataset.geometryField.name);
                HostedDataset hosted = extractToHosted(dataset,
                        Utils.generateId(),
                        analyticDataset,
                        geoField,
                        workspace,
                        portal,
                        serviceUrlProvider,
                        relationalDataStoreService,
                        featureServiceService);
    
                return publish(hosted);
            } catch (Exception e) {
                throw new InsightsException(LogCode.UNKNOWN, e);
            }

        } else {
            // Without managed entities no data is copied. The service definition built by
            // createADSLayer, with the extent from ADSConfigManager, is sent to the portal as an
            // ADS-provider FeatureServer.
            final String serviceNameSanitized = ServiceNameSanitizer.sanitizeServiceName(portal, serviceName);
            final JSONObject featureService = createADSLayer(analyticDataset,
                    ADSConfigManager.getExtent(dataset, dataset.getAnalyticDataset().geometryField),
                    parameters,
                    analyticDataset.entity.name);

            // The base parameters carry the sanitized name, the ADS provider and the Query
            // capability. Each top-level key of the generated definition is then copied in,
            // replacing any base key of the same name.
            final JSONObject createParameters = new JSONObject(String.format("{name: %s, provider: ADS, type: FeatureServer, capabilities: Query}", serviceNameSanitized));
            for (String key : JSONObject.getNames(featureService)) {
                createParameters.put(key, featureService.get(key));
            }

            final ServiceItem serviceItem = portal.createService("featureService", createParameters.toString());
            // The title is set to the unsanitized name so the item shows the requested name, while
            // the service itself keeps the sanitized one.
            portal.updateItem(serviceItem.itemId, null, ImmutableMap.of("title", serviceName));
            return serviceItem;
        }
    }

    /**
     * Create Hosted Dataset from ADS
     */
    public static HostedDataset extractToHosted(final ADSDataset outDataset,
                                                final String outDatasetId,
                                                final AnalyticDataset ads,
                                                final AnalyticDataset.CatalogField sourceGeoField,
                                                final Workspace workspace,
                                                final Portal portal,
                                                final ServiceUrlProvider serviceUrlProvider,
                                                final RelationalDataStoreService relationalDataStoreService,
                                                final FeatureServiceServiceAGS featureServiceService) throws ExecutionException, InterruptedException {

        // Simple datasets are imported through the query for the source geometry field, or through
        // the dataset's own query when it has none. finish() runs before the result dataset is
        // read and its feature layer created.
        if (outDataset instanceof ADSDataset.Simple) {
            // The importer is built for a tool extract under the target id and carries the source
            // dataset's timestamp.
            final ADSSimpleDatasetImporter importer = new ADSSimpleDatasetImporter(workspace,
                    relationalDataStoreService,
                    featureServiceService,
                    serviceUrlProvider,
                    ads,
                    outDatasetId,
                    null,
                    outDataset.getTimestamp(),
                    false,
                    ExtractType.ToolExtract);

            final FeatureLayerQuery flq = sourceGeoField == null ? ((ADSDataset.Simple) outDataset).getFeatureLayerQuery() : outDataset.getFeatureLayerQueryFor(sourceGeoField.name);
            importer.go(flq);
            importer.finish();
            HostedDataset.Simple hosted = importer.getResultDataset();
            hosted.createAndSetFeatureLayer(featureServiceService);
            return hosted;
        } else {
            // A feature service named after the ADS dataset is created on it first, using the
            // configured extent, before the multi-entity import starts.
            outDataset.createFeatureService(outDataset.getName(),
                    outDataset.getName(),
                    workspace,
                    featureServiceService, null,
                    ADSConfigManager.getExtent(outDataset, outDataset.getAnalyticDataset().geometryField), false);

            final ADSMultiDatasetImporter importer = new ADSMultiDatasetImporter(workspace,
                    relationalDataStoreService,
                    featureServiceService,
                    portal,
                    serviceUrlProvider,
                    outDatasetId,
                    (ADSDataset.Multi) outDataset,
                    null,
                    ExtractType.ToolExtract);

            // The import is started from the feature layer of the entity with id "e0"; in this
            // branch finish() itself returns the hosted result.
            importer.go(((ADSDataset.Multi) outDataset).getEntity("e0").getFeatureLayer());
            final HostedDataset hostedDataset = importer.finish();
            hostedDataset.createAndSetFeatureLayer(featureServiceService);
            return hostedDataset;
        }
    }

    /**
     * Builds the JSON service definition for an ADS-provider service. It changes the passed
     * AnalyticDataset in place (hidden fields, aliases, drawing info) before serializing it, so
     * those changes remain on the dataset after the call.
     */
    private static JSONObject createADSLayer(final AnalyticDataset dataset,
                                             final FeatureLayer.Extent extent,
                                             final PublishLayerParameters parameters,
                                             final String name) {
        String drawingInfo = null;
        if (dataset.geometryField != null) {
            final String geomFieldName = dataset.geometryField.name;
            // Drawing info is taken only from an override on the geometry field; overrides on
            // other fields contribute only aliases and hiding.
            final Optional<PublishLayerParameters.FieldOverride> fieldOverride = parameters.getFieldOverride(geomFieldName);
            if (fieldOverride.isPresent()) {
                final JsonNode drawingInfoJson = fieldOverride.get().drawingInfo;
                drawingInfo = drawingInfoJson == null ? null : drawingInfoJson.toString();
            }
        }

        // This list replaces the dataset's hiddenFields outright, so with no overrides the dataset
        // ends up with an empty list rather than keeping earlier values.
        final List<String> hiddenFields = new ArrayList<>();
        if (parameters.fieldOverrides != null) {
            for (final PublishLayerParameters.FieldOverride override : parameters.fieldOverrides) {
                if (override.hide) {
                    hiddenFields.add(override.field);
                }

                final AnalyticDataset.Field field = dataset.getField(override.field);
                // A null alias in the override keeps the field's current alias.
                field.alias = override.alias == null ? field.alias : override.alias;
            }
        }

        dataset.hiddenFields = hiddenFields;

        // The override's JSON is serialized and parsed back into a fresh tree. Without an
        // override, or if parsing fails, the dataset keeps its existing drawing info.
        try {
            dataset.drawingInfo = drawingInfo == null ? dataset.drawingInfo : new ObjectMapper().readTree(drawingInfo);
        } catch (IOException e) {
            // don't set drawing info
        }

        final FeatureServiceDefinition fsd = new FeatureServiceDefinition(dataset, name, extent);
        return fsd.toJSONObject();
    }

    /**
     * Only datasets whose query has statistics can be shared. They are copied into a hosted
     * dataset and published as such, and the temporary hosted dataset is removed from the
     * workspace once the service exists. Any other remote dataset raises a RuntimeException.
     */
    private ServiceItem publish(final RemoteDataset dataset) {
        final FeatureLayerQuery featureLayer = dataset.getFeatureLayerQuery();
        if (featureLayer.hasStatistics()) {
            final HostedDataset hostedDataset = ImportUtils.importDataset(dataset, relationalDataStoreService, featureServiceService, portal, serviceUrlProvider);
            final ServiceItem serviceItem = publish(hostedDataset);
            workspace.removeDataset(hostedDataset.getId());
            return serviceItem;
        }
        throw new RuntimeException("Sharing is not supported for this dataset " + dataset.getId());
    }

    /**
     * A simple dataset yields one layer named after the service. A multi dataset yields one layer
     * per entity that has a feature layer, numbered in the order the entities are visited.
     * Entities without a feature layer are skipped and take no number, so with entities A (no
     * layer), B and C the layers are name_0 for B and name_1 for C.
     */
    private ServiceItem publish(final HostedDataset dataset) {
        final String serviceNameSanitized = ServiceNameSanitizer.sanitizeServiceName(portal, serviceName);
        final List<LayerDefinition> layerDefinitions = new ArrayList<>();

        if (dataset instanceof HostedDataset.Simple) {
            layerDefinitions.add(createLayerDefinition(dataset, null, null));
        } else {
            // An AtomicInteger gives the lambda a counter it can advance.
            final AtomicInteger suffix = new AtomicInteger();
            ((HostedDataset.Multi)dataset).getEntities().forEach((s, e) -> {
                if (e.getFeatureLayer() != null) {
                    layerDefinitions.add(createLayerDefinition(dataset, e, suffix.getAndIncrement()));
                }
            });
        }

        return createService(dataset, serviceNameSanitized, layerDefinitions);
    }

    /**
     * Creates the empty service, titles it, adds all layers in one call and then fills each layer
     * with data. If any step fails after the item exists, the item is deleted before the error is
     * rethrown: unchecked errors as they are, checked ones wrapped in a RuntimeException.
     */
    private ServiceItem createService(final HostedDataset dataset, final String serviceNameSanitized, final List<LayerDefinition> layerDefinitions) {
        final ServiceItem serviceItem = portal.createFeatureService(serviceNameSanitized);
        try {
            portal.updateItem(serviceItem.itemId, null, ImmutableMap.of("title", serviceName));

            // Layers are added through an unsigned admin endpoint, whereas copyData reaches each
            // layer through a signed one.
            FeatureServiceRESTAdmin.Unsigned featureServiceAdmin = new FeatureServiceRESTAdmin.Unsigned(serviceUrlProvider.constructUrl(serviceItem.url));
            
            // The Feature Service's extent is taken from the first available layer definition.
            // If the Feature Service has many layers, some of them could be in different spatial reference than the Feature Service's.
            // In this case, we would need to transform the extent of those layers, and at the same time rebuild the geometry field
            final FeatureLayer.Extent serviceExtent = layerDefinitions.stream().filter(l -> l.extent != null).map(l -> l.extent).findFirst().orElse(null);
            // A layer is flagged when its extent has a different spatial reference from the
            // service extent. Its extent is then replaced by a copy of the service extent, and the
            // flag makes copy() reproject its geometry into that reference. Layers without an
            // extent are never flagged.
            final Map<LayerDefinition, Boolean> transform = new HashMap<>();
            for (LayerDefinition layerDefinition : layerDefinitions) {
                if(layerDefinition.extent != null && serviceExtent != null && !layerDefinition.extent.getSpatialReference().equals(serviceExtent.getSpatialReference())) {
                    transform.put(layerDefinition, true);
                    layerDefinition.extent = new LayerDefinition.LayerExtent(serviceExtent);
                }
            }
            
            // All layers are added before any data is copied. Each layer's URL is then the service
            // URL, a slash, and the id the definition holds.
            featureServiceAdmin.addToDefinition(layerDefinitions, true);

            for (LayerDefinition layerDefinition : layerDefinitions) {
                copyData(serviceItem.url + "/" + layerDefinition.id, layerDefinition, dataset, transform.getOrDefault(layerDefinition, false));
            }

            return serviceItem;
        } catch (Exception e) {
            featureServiceService.deleteFeatureServiceItem(serviceItem.itemId);

            throw Throwables.propagate(e);
        }
    }

    /**
     * Reads the layer's definition back from the service through a signed URL to learn the fully
     * qualified table behind it, then copies the dataset's table into that table. It fails with a
     * RuntimeException when no signed URL can be built or no definition comes back.
     */
    private void copyData(final String serviceUrl, final LayerDefinition layerDefinition, HostedDataset dataset, boolean transform) {
        FeatureLayerAdmin featureLayerAdmin = new FeatureLayerAdmin((ServiceEndPoint) serviceUrlProvider.constructSignedUrl(serviceUrl, ServiceUrlProvider.BackdoorType.INSIGHTS_SERVICE_TO_FS).orElseThrow(() -> new RuntimeException("can't get signed url for " + serviceUrl)));

        final Optional<LayerDefinition> layerDefinitionOpt = featureLayerAdmin.getLayerDefinitionOpt(true);
        if (layerDefinitionOpt.isPresent()) {
            final LayerDefinition definition = layerDefinitionOpt.get();
            final String qualifiedTableName = definition.getFullyQualifiedTableName();
            copy(dataset.getTable(), qualifiedTableName, layerDefinition, transform);
        } else {
            throw new RuntimeException("error");
        }
    }

    /**
     * Builds the definition of one layer from a simple dataset, or from one entity of a multi
     * dataset. A multi dataset without an entity, or any other type, gets NotImplementedException.
     */
    private LayerDefinition createLayerDefinition(final HostedDataset dataset, final Entity entity, final Integer suffix) {
        // For service name Sales, suffix 2 gives Sales_2 and a null suffix gives Sales.
        final String finalLayerName = suffix != null ? serviceName + "_" + suffix : serviceName;

        final Dataset.Field oidField;
        final Dataset.GeometryField geometryField;
        final List<FeatureClass.Field> fields;

        if (dataset instanceof HostedDataset.Simple) {
            final HostedDataset.Simple simple = (HostedDataset.Simple) dataset;
            oidField = simple.getKeyField();
            // Geometry fields are kept out of the attribute list and described separately.
            // fieldOverride returns null for hidden fields, and the filter drops them.
            geometryField = Utils.getGeometryField(simple.getFields()).orElse(null);

            fields = simple.getFields().stream().
                    filter(f -> f.getType() != esriFieldType.esriFieldTypeGeometry).
                    map(f -> fieldOverride(f, oidField)).
                    filter(Objects::nonNull).
                    collect(Collectors.toList());
        } else if (dataset instanceof HostedDataset.Multi && entity != null) {
            final HostedDataset.Multi multi = (HostedDataset.Multi) dataset;
            // For a multi dataset the key field comes from the entity, and only fields associated
            // with that entity's id are considered.
            oidField = dataset.getField(entity.getKeyField());
            geometryField = multi.getFields().stream().
                    filter(f -> f.getType() == esriFieldType.esriFieldTypeGeometry && f.isAssociatedWithEntity(entity.getId())).
                    map(f -> (Dataset.GeometryField)f).
                    reduce(StreamUtils.onlyOne()).
                    orElse(null);

            fields = multi.getFields().stream().
                    filter(f-> f.getType() != esriFieldType.esriFieldTypeGeometry && f.isAssociatedWithEntity(entity.getId())).
                    map(f -> fieldOverride(f, oidField)).
                    filter(Objects::nonNull).
                    collect(Collectors.toList());
        } else {
            throw new NotImplementedException("publish not implemented yet for " + dataset.getClass().getSimpleName());
        }

        // These stay null for a layer without geometry, which also makes copy() select no geometry
        // column.
        String geometryFieldName = null;
        esriGeometryType geometryType = null;
        FeatureLayer.Extent extent = null;
        JsonNode drawingInfo = null;
        if(geometryField != null) {
            geometryFieldName = geometryField.getInternalName();
            geometryType = geometryField.getGeometryType();
            extent = geometryField.getExtent();

            // Drawing info comes only from an override registered under the geometry field's
            // internal name.
            PublishLayerParameters.FieldOverride fieldOverride = parameters.getFieldOverride(geometryFieldName).orElse(null);
            if (fieldOverride != null) {
                drawingInfo = fieldOverride.drawingInfo;
            }
        }

        // String fields get a fixed length
        fields.forEach(f -> {
            if (f.type == esriFieldType.esriFieldTypeString) {
                f.length = STRING_FIELD_LENGTH;
            }
        });

        // The object id field is named by its internal name, the same naming used for the
        // attribute fields.
        final LayerDefinition layerDefinition = new LayerDefinition(-1, null, finalLayerName, fields,geometryFieldName, geometryType, extent, drawingInfo, oidField.getInternalName());
        // set minScale & maxScale to 0
        layerDefinition.minScale = layerDefinition.maxScale = 0;
        return layerDefinition;
    }

    /**
     * Maps one dataset field to a layer field, or to null when an override hides it. The alias
     * comes from the override when the override has one, otherwise from the field.
     */
    private FeatureClass.Field fieldOverride(Dataset.Field f, Dataset.Field oidField) {
        final PublishLayerParameters.FieldOverride fieldOverride = parameters.getFieldOverride(f.getName()).orElse(null);
        final String alias = (fieldOverride != null && fieldOverride.alias != null) ? fieldOverride.alias : f.getAlias();
        esriFieldType fieldType = f.getType();

        // only the key field keeps the OID type, other OID fields become integers
        if (fieldType == esriFieldType.esriFieldTypeOID && f != oidField) {
            fieldType = esriFieldType.esriFieldTypeInteger;
        }

        if (fieldOverride != null && fieldOverride.hide) {
            return null;
        } else {
            return new FeatureClass.Field(f.getInternalName(), alias, fieldType);
        }
    }

    /**
     * Copies every row with one INSERT ... SELECT. The INSERT names no target columns, so the
     * values fill the target table by position: the layer fields in definition order, then the
     * geometry column last when the layer has a geometry type. With fields a and b, geometry shape
     * and no transform, the statement reads (escaping aside) INSERT INTO t SELECT a,b,shape FROM
     * s.
     */
    private void copy(final String fromTable, final String toTable, final LayerDefinition layerDefinition, boolean transform) {
        String geometryField = "";
        if(layerDefinition.geometryType != null) {
            String identifier = SQLUtils.escapeIdentifier(layerDefinition.adminLayerInfo.geometryField.name);
            if (transform) {
                // When flagged, the geometry is reprojected with sde.st_transform to the SRID of
                // the layer's extent, which createService set to the service extent's reference.
                geometryField = ", sde.st_transform(" + identifier + ", " + layerDefinition.extent.getSpatialReference().getSdeSRID() + ", -1)";
            } else {
                geometryField = "," + identifier;
            }
        }

        final StringTemplate sql = StringTemplate.format("INSERT INTO ${toTable} SELECT ${fields}${geometryField} FROM ${fromTable}")
                .put("toTable", SQLUtils.escapeIdentifier(toTable))
                .put("fromTable", SQLUtils.escapeIdentifier(fromTable))
                .put("fields", layerDefinition.fields.stream().map((field) -> SQLUtils.escapeIdentifier(field.name)).collect(Collectors.joining(",")))
                .put("geometryField", geometryField);

        // The managed-user connection and the statement are closed on every path. A SQLException
        // becomes a RuntimeException, and createService responds to that by deleting the service
        // item.
        try (AGSConnection connection = relationalDataStoreService.getManagedUserConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute(sql.toString());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
