/*
 * Geocodes the distinct address combinations of a dataset and stores the resulting points in a new
 * table. createShapeTable counts those combinations and rejects the run above the configured
 * limit. It then creates the table with a row-number key and an empty geometry column, and calls
 * geocodeAndUpdate. That method feeds the geocode service pages of addresses read back from the
 * new table and writes each returned location to its row by key. Summary warnings are kept and
 * added to the dataset builder, and the target spatial reference is the one the geocode service
 * reports.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.Warning;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.geocoding.Address;
import com.esri.insights.geocoding.GeocodeService;
import com.esri.insights.geocoding.GeocodeServiceFactory;
import com.esri.insights.geocoding.GeocodeSummary;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sde.SpatialReferenceSde;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * PostgreSQL locate addresses tool
 *
 */
public class LocateAddressesTool extends LocateTool<LocateParameters.LocateAddressesParameters> {

    /**
     * Read once when the class loads; -1 disables the check, any other value is the largest
     * allowed number of distinct addresses.
     */
    private static final long GEOCODE_LIMIT = SettingsProvider.get(SettingsProvider.Setting.LOCATE_GEOCODE_MAX_FEATURES);

    private final GeocodeService geocodeService;
    /**
     * Filled by geocodeAndUpdate and read by buildDataset, so it holds only warnings from
     * geocoding that ran before the builder is made.
     */
    private final List<Warning> warnings = new ArrayList<>();

    public LocateAddressesTool(
            Dataset<? extends Field> dataset,
            LocateParameters.LocateAddressesParameters parameters,
            ExtentService extentService,
            SQLRunner sqlRunner,
            Function<String, String> uniqueNameGenerator,
            DatasetImporterPostgres datasetImporter,
            SpatialReferenceService spatialReferenceService,
            GeocodeServiceFactory geocodeServiceFactory,
            SpatialType spatialType) {
        super(dataset,
                parameters,
                extentService,
                sqlRunner,
                uniqueNameGenerator,
                datasetImporter,
                spatialReferenceService,
                spatialType);
        // Built from the parameters' service URL, token and source country; it supplies the batch
        // size, the geocoding and the target spatial reference.
        this.geocodeService = geocodeServiceFactory.createGeocodeService(parameters.getServiceUrl(),
                parameters.getToken(),
                parameters.getSourceCountry());
    }

    @Override
    protected void createShapeTable(PostgresDataset dataset,
            String sourceQuery,
            PostgresField targetKeyField,
            String targetTable,
            String targetGeometryFieldInternalName,
            SpatialReferenceSde targetSpatialReference,
            Consumer<Integer> progressTracker,
            CancellationService cancellationService) {
        // The dataset fields named as values of the parameters' address mapping, in that map's
        // iteration order.
        List<PostgresField> addressFields = getLocationFields(dataset);

        // Counts distinct address combinations among rows where at least one address field is not
        // null; e.g. rows (A, X), (A, X), (null, null) count as 1, and all-null rows are never
        // geocoded.
        final int count = sqlRunner.query(
                StringTemplate.format("SELECT COUNT(*) FROM (SELECT DISTINCT ${addressFields} FROM (${sourceQuery}) s WHERE ${addressFieldsNotNull}) s")
                        .put("addressFields", addressFields.stream()
                                .map(f -> PGUtils.escapeIdentifier(f.getInternalName()))
                                .collect(Collectors.joining(",")))
                        .put("addressFieldsNotNull", addressFields.stream()
                                .map(f -> PGUtils.escapeIdentifier(f.getInternalName()) + " IS NOT NULL")
                                .collect(Collectors.joining(" OR ")))
                        .put("sourceQuery", sourceQuery)
                        .build(),
                resultSet -> {
                    // COUNT returns exactly one row, so its first row is read without checking
                    // next.
                    resultSet.next();
                    return resultSet.getInt(1);
                }, cancellationService);
        // E.g. with a limit of 1000, 1000 distinct addresses pass and 1001 throw before any table
        // is created.
        if (GEOCODE_LIMIT != -1 && count > GEOCODE_LIMIT) {
            throw Errors.LOCATE_GEOCODE_MAX_FEATURES.exception("exceededLimit", Long.toString(GEOCODE_LIMIT));
        }

        progressTracker.accept(1);

        // Creates one row per distinct combination, keyed by ROW_NUMBER over the filtered rows,
        // then adds the geometry column that geocodeAndUpdate fills; both statements go in one
        // execute call.
        final String sql = StringTemplate.format("CREATE TABLE ${shapeTable} AS SELECT DISTINCT ON(${addressFields}) ROW_NUMBER() OVER() AS ${newKeyField},${addressFields} FROM (${sourceQuery}) s WHERE ${addressFieldsNotNull};" +
                "ALTER TABLE ${shapeTable} ADD COLUMN ${newShapeField} ${stGeometryType};")
                .put("sourceQuery", sourceQuery)
                .put("shapeTable", PGUtils.escapeIdentifier(targetTable))
                .put("addressFields", addressFields.stream().map(f -> PGUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(",")))
                .put("addressFieldsNotNull", addressFields.stream().map(f -> PGUtils.escapeIdentifier(f.getInternalName()) + " IS NOT NULL").collect(Collectors.joining(" OR ")))
                .put("newShapeField", targetGeometryFieldInternalName)
                .put("newKeyField", PGUtils.escapeIdentifier(targetKeyField.getInternalName()))
                .put("stGeometryType", ogcFunctions.ST_GeometryType())
                .build();
        sqlRunner.execute(sql, cancellationService);

        // The distinct count is passed as the total the geocode service reports progress against.
        geocodeAndUpdate(targetTable, addressFields, targetKeyField, targetSpatialReference, targetGeometryFieldInternalName, progressTracker, count, cancellationService);
    }

    private void geocodeAndUpdate(String targetTable,
            List<PostgresField> addressFields,
            PostgresField targetKeyField,
            SpatialReferenceSde targetSpatialReference,
            String targetGeometryFieldInternalName,
            Consumer<Integer> progressTracker,
            int total,
            CancellationService cancellationService) {
        final int batchSize = geocodeService.getBatchSize();
        // The OFFSET value is appended per page; ordering by the key keeps pages stable so no row
        // is skipped or repeated. One extra row is asked for to detect a further page.
        final String selectSql = StringTemplate.format("SELECT ${addressFields},${keyField} FROM ${shapeTable} ORDER BY ${keyField} LIMIT ${batchSize} OFFSET ")
                .put("shapeTable", PGUtils.escapeIdentifier(targetTable))
                .put("addressFields", addressFields.stream().map(f -> PGUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(",")))
                .put("keyField", PGUtils.escapeIdentifier(targetKeyField.getInternalName()))
                .put("batchSize", batchSize + 1) //hasSomeMore check
                .build();

        // Parameters bind in order x, y for the point in the target srid, then the key of the row
        // to update.
        final String updateSql = StringTemplate.format("UPDATE ${shapeTable} SET ${shapeField}=${pointExpression} WHERE ${keyField}=?")
                .put("shapeTable", PGUtils.escapeIdentifier(targetTable))
                .put("shapeField", PGUtils.escapeIdentifier(targetGeometryFieldInternalName))
                .put("keyField", PGUtils.escapeIdentifier(targetKeyField.getInternalName()))
                .put("pointExpression", ogcFunctions.ST_Point("?", "?", targetSpatialReference.getSdesrid()))
                .build();
        // Lets queryAddresses resolve mapping values by field name; Collectors.toMap throws
        // IllegalStateException if two address fields share a name.
        final Map<String, PostgresField> addressFieldMap = addressFields.stream().collect(Collectors.toMap(AbstractField::getName, f -> f));

        // Atomic holders let the supplier lambda keep paging state across calls, since captured
        // locals must be effectively final.
        final AtomicBoolean hasSomeMore = new AtomicBoolean(true);
        final AtomicInteger theOffset = new AtomicInteger(0);

        // The supplier returns one page per call, then null after a short page. With batch size
        // 100 and 250 addresses: offset 0 returns 101 rows, trimmed to 100; offset 100 likewise;
        // offset 200 returns 50 and clears hasSomeMore; the next call returns null. Each returned
        // location list is written in one batch update.
        final GeocodeSummary summary = geocodeService.geocode(total, () -> {
            if (hasSomeMore.get()) {
                final String sql = selectSql + theOffset.getAndAdd(batchSize);
                List<Address> addresses = queryAddresses(addressFieldMap, targetKeyField, sql, cancellationService);
                hasSomeMore.set(addresses.size() > batchSize);
                if (hasSomeMore.get()) {
                    addresses = addresses.subList(0, addresses.size() - 1); //remove hasSomeMore check addition
                }
                return addresses;
            } else {
                return null; //end
            }
        }, addressLocations -> sqlRunner.executeBatch(updateSql, addressLocations.stream().map(addressLocation -> Arrays.asList(new Number[]{addressLocation.getX(), addressLocation.getY(), addressLocation.getId()})).iterator(), cancellationService), progressTracker::accept);

        // Only a non-null summary warning is kept.
        if (summary.getWarning() != null) {
            this.warnings.add(summary.getWarning());
        }
    }

    /**
     * Builds one Address per row, keyed by the row's integer key, mapping each geocoder field name
     * in the parameters to the string value of its dataset column.
     */
    private List<Address> queryAddresses(Map<String, PostgresField> addressFields,
            PostgresField targetKeyField,
            String sql,
            CancellationService cancellationService) {
        return sqlRunner.query(sql, resultSet -> {
            List<Address> addresses = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, String> address = new HashMap<>();
                for (Map.Entry<String, String> geocodeFieldMapping : parameters.getAddressFields().entrySet()) {
                    // The mapping's value is a dataset field name, turned into its internal column
                    // name for reading.
                    PostgresField field = addressFields.get(geocodeFieldMapping.getValue());
                    address.put(geocodeFieldMapping.getKey(), resultSet.getString(field.getInternalName()));
                }
                addresses.add(new Address(resultSet.getInt(targetKeyField.getInternalName()), address));
            }
            return addresses;
        }, cancellationService);
    }

    @Override
    protected PostgresDataset.Builder buildDataset(String resultSql,
            List<Relationship<EntityType<PostgresField>>> relationships,
            List<EntityType<PostgresField>> entityTypes,
            String name,
            String connectorId,
            List<PostgresDataset.SourceFeatureLayerItem> sourceItems,
            State state) {
        // Adds the warnings gathered during geocoding to the base builder.
        PostgresDataset.Builder builder = super.buildDataset(resultSql, relationships, entityTypes, name, connectorId, sourceItems, state);
        builder.withWarnings(warnings);
        return builder;
    }

    @Override
    protected SpatialReference getTargetSpatialReference() {
        // Geocoded points are stored in whatever spatial reference the geocode service reports.
        return this.geocodeService.getSpatialReference();
    }

    @Override
    protected List<PostgresField> getLocationFields(PostgresDataset dataset) {
        return parameters.getAddressFields().values().stream()
                .map(dataset::getField)
                .collect(Collectors.toList());
    }

}
