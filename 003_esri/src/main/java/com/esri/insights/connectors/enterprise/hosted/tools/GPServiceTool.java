/*
 * Runs a remote geoprocessing service on an Insights dataset held in PostgreSQL and stores its
 * output as a new table. execute imports the dataset and checks an optional feature limit. It then
 * publishes the chosen fields as a temporary feature layer with sanitized field names and creates
 * an empty feature service item to receive the result. Next it submits the job and, in finish,
 * copies the returned layer into a random table and sends the output dataset to the receiver.
 * publishInDataset fills the name maps that finish reads back, so it must run first, and the
 * temporary views and service items gathered along the way are removed in a finally block.
 */
package com.esri.insights.connectors.enterprise.hosted.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.PublishedDatasetDetails;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.enterprise.hosted.tools.toolutils.FeatureServiceStore;
import com.esri.insights.connectors.enterprise.hosted.tools.toolutils.PublishAsSDSFeatureLayerService;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.IdGenerator;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.DBUtils;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.FeatureLayerUtils;
import com.esri.insights.gp.GPFeatureService;
import com.esri.insights.gp.GpService;
import com.esri.insights.gp.dsl.GPServiceLimit;
import com.esri.insights.gp.dsl.InputLayer;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.portal.AdminFeatureServiceInfo;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Subclasses supply the service name, its parameters, the result parameter key, the fields to send
 * and the output geometry name. The maps and lists below are filled during execute and are not
 * reset by it.
 */
public abstract class GPServiceTool<T extends ToolParameters> implements Tool {
    private static final String INSIGHTS = "insights";
    private final Dataset<? extends Field> inDataset;
    private final SQLRunner sqlRunner;
    private final FeatureServiceStore featureServiceProvider;
    private final RequestService requestService;
    protected final T parameters;
    /**
     * Maps each sent field's dataset name to its published name ("shape" or "f_n"). It is passed
     * to publishForGP and checked in finish to spot name clashes.
     */
    final Map<String, String> originalNameToSanitizedName = new HashMap<>();
    /**
     * Reverse of the map above: published name to a feature layer field carrying the original
     * name, alias and Esri type, used to rename result fields back.
     */
    private final Map<String, com.esri.insights.api.featurelayer.Field> sanitizedNameToOriginalField = new HashMap<>();
    /**
     * Catalog tables in the insights schema created for publishing; each is dropped in
     * cleanupTempObjects.
     */
    private final List<Table> tempViews = new ArrayList<>();
    /**
     * Item ids of the published input layer and the result placeholder, deleted together in
     * cleanupTempObjects.
     */
    private final List<String> tempFeatureServiceItems = new ArrayList<>();
    private final DatasetImporterPostgres datasetImporter;

    protected GPServiceTool(final T parameters, final Dataset<? extends Field> inDataset, final SQLRunner sqlRunner,
                            final FeatureServiceStore featureServiceProvider, final RequestService requestService,
                            final DatasetImporterPostgres datasetImporter) {
        this.parameters = parameters;
        this.inDataset = inDataset;
        this.sqlRunner = sqlRunner;
        this.featureServiceProvider = featureServiceProvider;
        this.requestService = requestService;
        this.datasetImporter = datasetImporter;
    }

    /**
     * Numbers fields by position, counting the geometry slot, so fields [name, geom, pop] give
     * name→f_1, geom→shape, pop→f_3. A second geometry field throws IllegalStateException. A
     * repeated name keeps the later mapping.
     */
    private static Map<String, String> createTemporaryFieldNames(final Iterable<PostgresField> fields) {
        final Map<String, String> nameToIdentifier = new HashMap<>();
        int count = 1;
        boolean geometry = false;
        for (final PostgresField field : fields) {
            if (field.getType() == FieldType.GEOMETRY) {
                if (geometry) {
                    throw new IllegalStateException("Only one geometry field expected");
                }
                nameToIdentifier.put(field.getName(), "shape");
                geometry = true;
            } else {
                nameToIdentifier.put(field.getName(), "f_" + count);
            }
            count++;
        }
        return nameToIdentifier;
    }

    /**
     * Starts from the subclass map, which must be non-null and mutable. It points inputLayer at
     * layer 0 of the published input service, overwriting any entry of that key. The returned
     * string is the URL that finish reads as the result feature layer.
     */
    String submit(final GPFeatureService resultPlaceholder, final GPFeatureService inputServiceItem, final GpService gpservice, final PostgresDataset dataset, final PostgresField geometryField) {
        final Map<String, Object> gpServiceParameters = Objects.requireNonNull(getGPServiceParameters(dataset));
        gpServiceParameters.put("inputLayer", new InputLayer(inputServiceItem.getUrl() + "/0", null));
        final ExtentSde extentSde = geometryField.getExtent();
        final SpatialReferenceSde spatialReferenceSde = extentSde.getSpatialReference();
        // A processing spatial reference is sent only when the geometry extent's reference has
        // WKT; otherwise no context key is added.
        if (spatialReferenceSde.getWkt() != null) {
            final SpatialContextSDE sc = new SpatialContextSDE(spatialReferenceSde);
            gpServiceParameters.put("context", sc);
        }
        return gpservice.executeGpService(getGPServiceName(), gpServiceParameters, resultPlaceholder, featureServiceProvider.getGPServiceUrl(getGPServiceName()), getResultParamKey());
    }

    /**
     * Called once per submit; inputLayer and context entries are put into the returned map
     * afterwards.
     */
    protected abstract Map<String, Object> getGPServiceParameters(PostgresDataset dataset);

    /**
     * Used as the GP task name, to look up the service URL, and as the prefix of both the result
     * item name and the output table name.
     */
    protected abstract String getGPServiceName();

    protected abstract String getResultParamKey();

    protected abstract String getOutputDatasetId();

    /**
     * Name given to the geometry field of the output dataset in convertToOutputDataset.
     */
    protected abstract String getOutputGeometryFieldName();

    /**
     * Empty means checkDatasetFeatureLimit runs no count query.
     */
    protected Optional<GPServiceLimit> getGPServiceLimit() {
        return Optional.empty();
    }

    @Override
    public void execute(final ResultReceiver resultReceiver, final ToolServices toolServices, final CancellationService cancellationService) {
        // Everything after this works on a PostgreSQL dataset, whether the input already was one
        // or was imported here.
        final PostgresDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
        final List<PostgresField> usedFields = getFieldsToInclude(dataset);
        // Drops any used field named as a child of another used field; if A lists B as a child and
        // both are used, only A is kept. The geometry passed to submit is still taken from the
        // full list.
        final List<PostgresField> usedFieldsMinusChildFields = usedFields.stream()
                .filter(usedField -> usedFields.stream()
                        .map(AbstractField::getChildFields)
                        .flatMap(Collection::stream)
                        .noneMatch(f -> usedField.getName().equals(f)))
                .collect(Collectors.toList());
        // we do not care about those
        final EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(usedFieldsMinusChildFields);
        // This query feeds both the row count and the published input layer.
        final String sourceQuery = dataset.getQuery(sourceEntityType, usedFieldsMinusChildFields);
        try {
            // Counting before anything is published means an over-limit dataset fails with no
            // temporary objects yet created.
            checkDatasetFeatureLimit(sourceQuery, cancellationService);

            final PublishAsSDSFeatureLayerService publishService = new PublishAsSDSFeatureLayerService(sqlRunner, requestService);

            final PublishedDatasetDetails publishedInDataset = publishInDataset(publishService, dataset, sourceEntityType, usedFieldsMinusChildFields,
                    sourceQuery, cancellationService);
            // Recorded right away so the finally block deletes it even if later steps throw.
            tempFeatureServiceItems.add(publishedInDataset.getItemId());

            // The millisecond suffix keeps repeated runs of the same service from reusing one item
            // name.
            final String flName = getGPServiceName() + "_" + System.currentTimeMillis();
            final GPFeatureService newFeatureLayer = featureServiceProvider.createFeatureServiceItem(flName);

            GPFeatureService inputFeatureLayer = new GPFeatureService(publishedInDataset.getUrl(), publishedInDataset.getItemId());

            tempFeatureServiceItems.add(newFeatureLayer.getItemId());

            final GpService gpservice = new GpService(requestService, resultReceiver::exists);
            // exactlyOne requires the used fields to hold a single geometry field.
            final String featureLayerUrl = submit(newFeatureLayer, inputFeatureLayer, gpservice, dataset,
                    usedFields.stream().filter(f -> f.getType() == FieldType.GEOMETRY).collect(StreamUtils.exactlyOne()));
            finish(resultReceiver, featureLayerUrl, cancellationService);
        } finally {
            // Runs on success and on failure; the output table created in finish is not in either
            // cleanup list and remains.
            cleanupTempObjects();
        }
    }

    protected abstract List<PostgresField> getFieldsToInclude(PostgresDataset dataset);

    /**
     * A limit of -1 disables the check. With a limit of 1000, a source of 1001 rows throws the
     * limit's error code with "exceededLimit" and "1000"; exactly 1000 passes.
     */
    void checkDatasetFeatureLimit(final String sourceQuery, final CancellationService cancellationService) {
        final Optional<GPServiceLimit> gpLimit = getGPServiceLimit();
        gpLimit.ifPresent(limit -> {
            final long featureLimit = limit.getFeatureLimit();
            final Errors errorCode = limit.getErrorCode();
            if (featureLimit == -1) {
                return;
            }
            final int featuresCount = getFeatureCount(sourceQuery, cancellationService);
            if (featuresCount > featureLimit) {
                throw errorCode.exception("exceededLimit", String.valueOf(featureLimit));
            }

        });
    }

    private int getFeatureCount(final String sourceQuery, final CancellationService cancellationService) {
        // Wraps the source query as derived table d, and the count is read as an int from the
        // single result row.
        final String countSQL = String.format("SELECT Count(*) FROM (%s) d", sourceQuery);
        return sqlRunner.query(countSQL, rs -> {
            rs.next();
            return rs.getInt(1);
        }, cancellationService);
    }

    PublishedDatasetDetails publishInDataset(
            final PublishAsSDSFeatureLayerService publishService, final PostgresDataset dataset,
            final EntityType<PostgresField> sourceEntityType, final List<PostgresField> usedFields,
            final String sourceQuery, final CancellationService cancellationService) {

        // The table is added to tempViews before publishing so cleanup drops it even if
        // publishForGP fails.
        final String newTableForInput = IdGenerator.generate("insights_gp_in_");
        final Table qualifiedTableView = new CatalogTable(INSIGHTS, newTableForInput);
        tempViews.add(qualifiedTableView);

        // Keeps the source key field names but restricts the entity type to the fields actually
        // sent.
        final EntityType<PostgresField> entityType = new EntityType<>(sourceEntityType.getKeyFieldNames(), usedFields);
        // Builds a static dataset whose source is SQL over the source query, exposing the fields'
        // internal names as columns, with the original source as its parent.
        final PostgresDataset trimmedDataset = new PostgresDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withSource(new PostgresSourceSql(new PostgresQuerySpec(sourceQuery),
                        entityType.getFields().stream().map(PostgresField::getInternalName).collect(Collectors.toList()),
                        dataset.getSource()))
                .withSourceItems(null)
                .withState(State.STATIC)
                .withCreated(dataset.getCreated())
                .build();

        final String layerName = dataset.getName() + "_0";

        // putAll adds to entries from any earlier call rather than replacing them.
        originalNameToSanitizedName.putAll(createTemporaryFieldNames(usedFields));

        // Builds the reverse lookup so finish can restore names, aliases and types on the result
        // layer.
        for (final PostgresField usedField : usedFields) {
            final String sanitizedName = originalNameToSanitizedName.get(usedField.getName());
            final com.esri.insights.api.featurelayer.Field originalField = new com.esri.insights.api
                    .featurelayer.Field(usedField.getName(), usedField.getAlias(), usedField.getType().toEsriFieldType());
            sanitizedNameToOriginalField.put(sanitizedName, originalField);
        }

        return publishService.publishForGP(trimmedDataset, entityType, layerName, Collections.emptyMap(), qualifiedTableView, originalNameToSanitizedName,
                trimmedDataset.getRelatedFields(entityType), cancellationService);
    }

    private void finish(final ResultReceiver resultReceiver, final String featureLayerUrl, final CancellationService cancellationService) {
        // The layer id is parsed from the result URL and passed with the service info to build a
        // dataset over that layer.
        final AdminFeatureServiceInfo adminFeatureServiceInfo = FeatureLayerUtils.getInfo(featureLayerUrl, requestService);
        final int layerId = FeatureLayerUtils.getLayerId(featureLayerUrl);

        // Seeded with all original names so any generated name avoids them.
        final Set<String> allFieldNames = new LinkedHashSet<>(originalNameToSanitizedName.keySet());
        final PostgresDataset datasetFromLayer = FeatureLayerUtils.addAsDataset(sqlRunner, adminFeatureServiceInfo, featureLayerUrl, layerId,
                "arcgis-relational-datastore", SpatialType.SDE, (layerField, allFields) -> {
                    // Handles a result field whose own name equals an original name while another
                    // result field is the sanitized form of that name. For example, if pop was
                    // sent as f_3 and the service returns both f_3 and pop, restoring f_3 to pop
                    // would clash. So the returned pop gets a unique name, which is then reserved.
                    if (originalNameToSanitizedName.containsKey(layerField.getName())) {
                        final boolean wouldClashWithOtherField = allFields.stream()
                                .anyMatch(f -> {
                                    final com.esri.insights.api.featurelayer.Field field = sanitizedNameToOriginalField.getOrDefault(f, null);
                                    return field != null && layerField.getName().equals(field.getName());
                                });
                        if (wouldClashWithOtherField) {
                            final String newName = FieldUtils.getUniqueName(layerField.getName(), allFieldNames);
                            allFieldNames.add(newName);
                            return new com.esri.insights.api.featurelayer.Field(newName, layerField.getAlias(), layerField.getType());
                        }
                    }
                    // Sanitized names map back to the original field; fields the service added
                    // keep their layer definition.
                    return sanitizedNameToOriginalField.getOrDefault(layerField.getName(), layerField);
                });

        final CatalogTable catalogTable = PGUtils.generateRandomTable(sqlRunner, getGPServiceName());
        // Copies the layer data into a table of its own, because the result feature service item
        // is deleted in cleanup.
        sqlRunner.execute(String.format("CREATE TABLE %s AS %s", IdentifierEnquoterPostgres.ENQUOTER.enquote(catalogTable),
                datasetFromLayer.getQuerySpec().getTableSource()), cancellationService);
        // Registers the new table with the receiver before the dataset describing it is sent.
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, catalogTable.getName()));

        resultReceiver.update(convertToOutputDataset(datasetFromLayer, catalogTable));
    }

    /**
     * Subclasses may override this to reshape the output query; the default selects every column
     * of the result table.
     */
    protected String createResultSQL(final String qualifiedTableName) {
        return "SELECT * FROM " + qualifiedTableName;
    }

    /**
     * Repoints every field at the copied table, renames the geometry to the subclass name with
     * alias "Location", reuses the key fields of the layer's first entity type, and names the
     * dataset after the input.
     */
    private PostgresDataset convertToOutputDataset(final PostgresDataset datasetFromLayer, final CatalogTable table) {
        final List<PostgresField> fields = datasetFromLayer.getFields().stream()
                .map(f -> {
                    final PostgresField.Builder fieldBuilder = new PostgresField.Builder(f)
                            .withTable(table.getName());
                    if (f.getType() == FieldType.GEOMETRY) {
                        fieldBuilder.withAlias("Location");
                        fieldBuilder.withName(getOutputGeometryFieldName());
                    }
                    return fieldBuilder.build();
                })
                .collect(Collectors.toList());
        final EntityType<PostgresField> sourceEntityType = datasetFromLayer.getEntityTypes().get(0);
        final EntityType<PostgresField> entityType = new EntityType<>(sourceEntityType.getKeyFieldNames(),
                fields);

        final List<String> columns = entityType.getFields().stream().map(PostgresField::getInternalName).collect(Collectors.toList());
        final PostgresQuerySpec querySpec = new PostgresQuerySpec(createResultSQL(IdentifierEnquoterPostgres.ENQUOTER.enquote(table)));
        final PostgresSourceTable sourceTable = new PostgresSourceTable(table, columns);
        final PostgresSourceSql source = new PostgresSourceSql(querySpec, columns, sourceTable);
        return new PostgresDataset.Builder()
                .withName(inDataset.getName())
                .withConnectorId(datasetFromLayer.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withState(State.STATIC)
                .withSource(source)
                .build();
    }

    /**
     * Feature service items are deleted first, then each temporary table is dropped in the order
     * it was added.
     */
    private void cleanupTempObjects() {
        featureServiceProvider.deleteFeatureServiceItems(tempFeatureServiceItems);

        for (final Table table : tempViews) {
            DBUtils.deleteTable(table, sqlRunner);
        }
    }

    /**
     * Serialized by Jackson as an object with a single processSR property, which holds the
     * geometry extent's spatial reference.
     */
    private static class SpatialContextSDE {
        private final SpatialReference spatialReference;

        SpatialContextSDE(final SpatialReferenceSde spatialReference) {
            this.spatialReference = spatialReference;
        }

        @JsonProperty("processSR")
        public SpatialReference getProcessSR() {
            return spatialReference;
        }
    }
}
