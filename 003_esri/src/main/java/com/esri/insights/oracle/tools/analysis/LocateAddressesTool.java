/*
 * Geocodes a dataset's address columns into a new point table. It counts the distinct address
 * combinations that have at least one non-null part and stops if that count exceeds the configured
 * limit. It then copies those combinations into a new table keyed by a row number and adds an
 * empty geometry column. geocodeAndUpdate feeds pages of rows to the geocode service through a
 * supplier lambda that shares an offset and a more-rows flag, and writeLocations writes each
 * returned batch of points back by key. The output spatial reference comes from the geocode
 * service, and warnings from the service summary are collected per instance.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.Errors;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.Warning;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.geocoding.Address;
import com.esri.insights.geocoding.AddressLocation;
import com.esri.insights.geocoding.GeocodeService;
import com.esri.insights.geocoding.GeocodeServiceFactory;
import com.esri.insights.geocoding.GeocodeSummary;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleExtentService;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.utils.OracleUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class LocateAddressesTool extends LocateTool<LocateParameters.LocateAddressesParameters>
{
    /**
     * Read once when the class loads; a value of -1 turns the feature-count check off.
     */
    private static final long GEOCODE_LIMIT = SettingsProvider
            .get(SettingsProvider.Setting.LOCATE_GEOCODE_MAX_FEATURES.name());

    private final GeocodeService geocodeService;

    /**
     * Only geocodeAndUpdate adds to this list, at most one summary warning per call.
     */
    private final List<Warning> warnings = new ArrayList<>();

    public LocateAddressesTool(Dataset<? extends Field> dataset, LocateParameters.LocateAddressesParameters parameters, OracleExtentService extentService, OracleIndexService indexService, OracleRunner sqlRunner, Function<String, String> uniqueNameGenerator, GeocodeServiceFactory geocodeServiceFactory, SpatialType targetSpatialType, DatasetImporterOracle datasetImporter)
    {
        super(dataset, parameters, extentService, indexService, sqlRunner, uniqueNameGenerator, targetSpatialType, datasetImporter);
        // The service's batch size sets the page size in geocodeAndUpdate, and its spatial
        // reference sets the WKID of every point written.
        this.geocodeService = geocodeServiceFactory.createGeocodeService(parameters.getServiceUrl(), parameters.getToken(), parameters.getSourceCountry());
    }

    @Override
    protected void createShapeTable(final OracleDataset dataset, final QuerySpecification sourceQuery, final OracleField targetKeyField, final String targetTable, final String targetGeometryFieldInternalName, final SpatialReference spatialReference, SpatialFunctions ogcFunctions, final Consumer<Integer> progressTracker)
    {
        // The order of this list follows the iteration order of the parameters' address-field
        // values, and every query below uses that order.
        List<OracleField> addressFields = getLocationFields(dataset);

        // DISTINCT over an OR of IS NOT NULL counts a combination when any part is present. For
        // example, with rows (A,1), (A,1) and (null,null) in city and zip, the count is 1.
        int count = sqlRunner.runQuery(QuerySpecification.newInstance(StringTemplate.format("SELECT COUNT(*) FROM " +
                "(SELECT DISTINCT ${addressFields} FROM (${sourceQuery}) s WHERE ${addressFieldsNotNull}) s")
                .put("addressFields",
                        addressFields.stream()
                                .map(f -> OracleUtils.escapeIdentifier(f.getInternalName()))
                                .collect(Collectors.joining(",")))
                .put("addressFieldsNotNull",
                        addressFields.stream()
                                .map(f -> OracleUtils.escapeIdentifier(f.getInternalName()) + " IS NOT NULL")
                                .collect(Collectors.joining(" OR ")))
                .put("sourceQuery", sourceQuery.getTableSource())
                .build(), sourceQuery),
                resultSet -> {
                    // COUNT(*) always returns exactly one row, so next() is not checked.
                    resultSet.next();
                    return resultSet.getInt(1);
                });

        // With a limit of 1000, a count of 1001 throws; with -1, no count throws.
        if (GEOCODE_LIMIT != -1 && count > GEOCODE_LIMIT)
            throw Errors.LOCATE_GEOCODE_MAX_FEATURES.exception("exceededLimit", Long.toString(GEOCODE_LIMIT));

        progressTracker.accept(1);

        // GROUP BY with the same null filter yields the same set the count measured. ROW_NUMBER
        // ordered by the address fields gives keys 1..count, and these keys become the Address ids
        // and the update keys.
        sqlRunner.execute(StringTemplate.format("CREATE TABLE ${shapeTable} AS " +
                "SELECT ROW_NUMBER() OVER(ORDER BY ${addressFields}) AS ${newKeyField}, ${addressFields} " +
                "FROM " +
                "(SELECT ${addressFields} FROM (${sourceQuery}) p WHERE ${addressFieldsNotNull} GROUP BY ${addressFields}) s ")
                .put("sourceQuery", sourceQuery.getTableSource())
                .put("shapeTable", OracleUtils.escapeIdentifier(targetTable))
                .put("addressFields",
                        addressFields.stream()
                                .map(f -> OracleUtils.escapeIdentifier(f.getInternalName()))
                                .collect(Collectors.joining(",")))
                .put("addressFieldsNotNull",
                        addressFields.stream()
                                .map(f -> OracleUtils.escapeIdentifier(f.getInternalName()) + " IS NOT NULL")
                                .collect(Collectors.joining(" OR ")))
                .put("newKeyField", OracleUtils.escapeIdentifier(targetKeyField.getInternalName()))
                .build());

        // The geometry column starts empty. writeLocations only updates ids the service returns,
        // so rows it never returns keep no geometry.
        sqlRunner.execute(StringTemplate.format("ALTER TABLE ${shapeTable} ADD (${newShapeField} " + ogcFunctions.ST_Geometry() + ")")
                .put("shapeTable", OracleUtils.escapeIdentifier(targetTable))
                .put("newShapeField", OracleUtils.escapeIdentifier(targetGeometryFieldInternalName))
                .build());

        // The distinct count is passed as the total the service reports progress against.
        geocodeAndUpdate(targetTable, addressFields, targetKeyField, getTargetSpatialReference(), targetGeometryFieldInternalName, count, ogcFunctions, progressTracker);
    }

    private void geocodeAndUpdate(String targetTable, List<OracleField> addressFields, OracleField targetKeyField, SpatialReference targetSpatialReference, String targetGeometryFieldInternalName, int total, SpatialFunctions ogcFunctions, Consumer<Integer> progressTracker)
    {
        // addresses are read in pages of at most one geocode service batch
        int batchSize = geocodeService.getBatchSize();

        // Left unbuilt so each page can set its own offset. Fetching batchSize + 1 rows shows
        // whether another page exists without a second count query.
        StringTemplate selectSql = StringTemplate.format("SELECT ${addressFields}, ${keyField} FROM ${shapeTable} ORDER BY ${keyField} OFFSET ${offset} ROWS FETCH NEXT ${batchSize} ROWS ONLY")
                .put("shapeTable", OracleUtils.escapeIdentifier(targetTable))
                .put("addressFields",
                        addressFields.stream()
                                .map(f -> OracleUtils.escapeIdentifier(f.getInternalName()))
                                .collect(Collectors.joining(",")))
                .put("keyField", OracleUtils.escapeIdentifier(targetKeyField.getInternalName()))
                .put("batchSize", batchSize + 1); // +1 to check if there are more records

        // The two ST_Point placeholders come before the key placeholder, so writeLocations binds x
        // to index 1, y to index 2 and the key to index 3.
        String updateSql = StringTemplate.format("UPDATE ${shapeTable} SET ${shapeField}=${pointExpression} WHERE ${keyField}=?")
                .put("shapeTable", OracleUtils.escapeIdentifier(targetTable))
                .put("shapeField", OracleUtils.escapeIdentifier(targetGeometryFieldInternalName))
                .put("keyField", OracleUtils.escapeIdentifier(targetKeyField.getInternalName()))
                .put("pointExpression", ogcFunctions.ST_Point("?", "?", targetSpatialReference.getWkid().intValue()))
                .build();

        // Keyed by field name because the parameters refer to fields by name. If two parameter
        // keys map to the same field, toMap throws IllegalStateException on the duplicate key.
        Map<String, OracleField> addressFieldMap = addressFields.stream().collect(Collectors.toMap(AbstractField::getName, f -> f));

        // Atomic holders let the supplier lambda change state across its repeated calls while the
        // captured variables stay effectively final.
        AtomicBoolean hasSomeMore = new AtomicBoolean(true);
        AtomicInteger theOffset = new AtomicInteger(0);

        GeocodeSummary summary = geocodeService.geocode(total, () -> {
            if (hasSomeMore.get())
            {
                // The offset advances by batchSize, not batchSize + 1, so a trimmed extra row is
                // read again as the first row of the next page. With a batch of 100, page one
                // fetches rows 0–100 and sends rows 0–99, and page two starts at offset 100.
                String sql = selectSql.put("offset", theOffset.getAndAdd(batchSize)).build();
                List<Address> addresses = queryAddresses(addressFieldMap, targetKeyField, sql);

                // A page of exactly batchSize rows or fewer marks the end, so the next call
                // returns null.
                hasSomeMore.set(addresses.size() > batchSize); // if limit was reached we have more records to fetch
                if (hasSomeMore.get()) // don't send over-limit records to geocoder service
                    addresses = addresses.subList(0, addresses.size() - 1);

                return addresses;
            }
            // Null is returned on every call after the last page has been served.
            return null;
        }, addressLocations -> writeLocations(addressLocations, updateSql), progressTracker);

        // A summary without a warning adds nothing.
        if (summary.getWarning() != null)
            warnings.add(summary.getWarning());
    }

    private void writeLocations(List<AddressLocation> addressLocations, String updateSql)
    {
        // Each result batch takes its own connection and statement, and both are closed when the
        // batch finishes.
        try (Connection connection = sqlRunner.getConnection())
        {
            try (PreparedStatement pstmt = connection.prepareStatement(updateSql))
            {
                for (AddressLocation addressLocation : addressLocations)
                {
                    pstmt.setDouble(1, addressLocation.getX());
                    pstmt.setDouble(2, addressLocation.getY());
                    // The id is the row-number key assigned when the table was created, carried
                    // through Address and back in AddressLocation.
                    pstmt.setInt(3, addressLocation.getId());
                    pstmt.addBatch();
                }
                // Every update in the batch is sent in one round trip; an empty location list runs
                // an empty batch.
                pstmt.executeBatch();
            }
        } catch (SQLException e)
        {
            // Failures are rethrown as the runner's unchecked Insights exception, which ends
            // geocoding inside the service call.
            throw OracleRunner.toInsightsException(e);
        }
    }

    private List<Address> queryAddresses(Map<String, OracleField> addressFields, OracleField targetKeyField, String sql)
    {
        return sqlRunner.query(sql, resultSet -> {
            List<Address> addresses = new ArrayList<>();
            while (resultSet.next())
            {
                Map<String, String> address = new HashMap<>();
                // Each mapping pairs a geocoder field name (the key) with a dataset field name
                // (the value). The column is read by the field's internal name, so the SELECT must
                // include every mapped field.
                for (Map.Entry<String, String> geocodeFieldMapping : parameters.getAddressFields().entrySet())
                {
                    OracleField field = addressFields.get(geocodeFieldMapping.getValue());
                    address.put(
                            geocodeFieldMapping.getKey(),
                            resultSet.getString(field.getInternalName()));

                }
                // The row key becomes the Address id, which lets the returned locations be matched
                // back to their rows.
                addresses.add(new Address(resultSet.getInt(targetKeyField.getInternalName()), address));
            }
            return addresses;
        });
    }

    @Override
    protected SpatialReference getTargetSpatialReference()
    {
        // Points are stored in the geocoder's output reference, which can differ from the source
        // dataset's.
        return geocodeService.getSpatialReference();
    }

    @Override
    protected List<OracleField> getLocationFields(OracleDataset dataset)
    {
        // Each value from the parameters' address-field mapping is resolved to a dataset field by
        // name.
        return parameters.getAddressFields()
                .values()
                .stream()
                .map(dataset::getField)
                .collect(Collectors.toList());
    }
}
