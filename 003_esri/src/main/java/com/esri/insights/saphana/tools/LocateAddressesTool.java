/*
 * Geocodes the address columns of a HANA dataset into point geometries. createShapeTable counts
 * the distinct address combinations that are not entirely null and stops if that count is above
 * the configured limit. It then builds a target table that holds a row-numbered key plus those
 * distinct addresses, adds a shape column and calls geocodeAndUpdate. That method pages through
 * the target table in key order and feeds the pages to the geocode service. writeLocations writes
 * each returned list of results back as points in one batched UPDATE, and any warning from the
 * geocode summary is added to the tool's warnings list.
 */
package com.esri.insights.saphana.tools;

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
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaColumnTableService;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.google.common.collect.Lists;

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

public class LocateAddressesTool extends LocateTool<LocateParameters.LocateAddressesParameters> {

    /**
     * Read once when the class loads; a value of -1 turns the feature-count check in
     * createShapeTable off.
     */
    private static final long GEOCODE_LIMIT = (long) SettingsProvider.get(SettingsProvider.Setting.LOCATE_GEOCODE_MAX_FEATURES.name());

    private final GeocodeService geocodeService;

    private final List<Warning> warnings = new ArrayList<>();

    public LocateAddressesTool(Dataset<? extends Field> dataset, LocateParameters.LocateAddressesParameters parameters, HanaExtentService extentService,
                               HanaSQLRunner sqlRunner, Function<String, String> uniqueNameGenerator, GeocodeServiceFactory geocodeServiceFactory,
                               HanaSpatialReferenceService hanaSpatialReferenceService, DatasetImporterHana hanaDatasetImporter) {
        super(dataset, parameters, extentService, sqlRunner, uniqueNameGenerator, hanaSpatialReferenceService, hanaDatasetImporter);
        // Built once per tool from the request parameters; its batch size drives the paging and
        // its spatial reference becomes the target spatial reference.
        geocodeService = geocodeServiceFactory.createGeocodeService(parameters.getServiceUrl(), parameters.getToken(), parameters.getSourceCountry());
    }

    /**
     * Lets the geocode service pull pages through a supplier lambda and push results back through
     * writeLocations; total is the distinct-address count from createShapeTable, passed on to the
     * service with the progress tracker.
     */
    private void geocodeAndUpdate(String targetTable, List<HanaField> addressFields, HanaField targetKeyField, SpatialReference targetSpatialReference,
                                  String targetGeometryFieldInternalName, Consumer<Integer> progressTracker, int total) {

        final int batchSize = geocodeService.getBatchSize();

        // Asks for one row more than the batch size so the supplier can tell whether another page
        // exists, e.g. a batch size of 100 gives LIMIT 101. The offset stays unfilled here and is
        // set on each call; ordering by the key keeps the pages stable.
        final StringTemplate selectSql = StringTemplate.format("SELECT ${addressFields}, ${keyField} FROM ${shapeTable} ORDER BY ${keyField} LIMIT ${batchSize} OFFSET ${offset}")
                .put("shapeTable", HanaUtils.escapeIdentifier(targetTable))
                .put("addressFields", addressFields.stream()
                        .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .put("keyField", HanaUtils.escapeIdentifier(targetKeyField.getInternalName()))
                .put("batchSize", batchSize + 1);

        // x and y are filled with "?", so the statement has three parameters in the order x, y,
        // key, which is the order writeLocations binds them. The SRID is written in as a literal.
        final String updateSql = StringTemplate.format("UPDATE ${shapeTable} SET ${shapeField}=ST_GeomFromWKT('POINT(' || ${x} || ' ' || ${y} || ')', ${srid}) WHERE ${keyField}=?")
                .put("shapeTable", HanaUtils.escapeIdentifier(targetTable))
                .put("shapeField", HanaUtils.escapeIdentifier(targetGeometryFieldInternalName))
                .put("keyField", HanaUtils.escapeIdentifier(targetKeyField.getInternalName()))
                .put("x", "?")
                .put("y", "?")
                .put("srid", targetSpatialReference.getWkid()).build();

        // Keyed by field name, not internal name, because the values of
        // parameters.getAddressFields() are field names; Collectors.toMap throws if two fields
        // share a name.
        final Map<String, HanaField> addressFieldMap = addressFields.stream()
                .collect(Collectors.toMap(AbstractField::getName, f -> f));

        // Atomic holders let the supplier lambda change paging state between calls; the supplier
        // returns null once no rows are left.
        AtomicBoolean hasSomeMore = new AtomicBoolean(true);
        AtomicInteger theOffset = new AtomicInteger(0);

        final GeocodeSummary summary = geocodeService.geocode(total, () -> {
            if (hasSomeMore.get()) {
                // getAndAdd returns the current offset and then moves it by batchSize, not
                // batchSize + 1. The look-ahead row is therefore read again as the first row of
                // the next page: with a batch of 100 the offsets run 0, 100, 200.
                String sql = selectSql.put("offset", theOffset.getAndAdd(batchSize)).build();
                List<Address> addresses = queryAddresses(addressFieldMap, targetKeyField, sql);
                // More data exists only if batchSize + 1 rows came back, and then the extra row is
                // dropped. A page of batchSize rows or fewer makes the next call return null.
                hasSomeMore.set(addresses.size() > batchSize);
                if (hasSomeMore.get()) {
                    addresses = addresses.subList(0, addresses.size() - 1);
                }
                return addresses;
            } else {
                return null;
            }
        }, addressLocations -> writeLocations(addressLocations, updateSql), progressTracker);
        if (summary.getWarning() != null) {
            warnings.add(summary.getWarning());
        }
    }

    /**
     * Opens its own connection for each list of results and sends all the updates as one JDBC
     * batch. Any SQLException is rethrown through HanaSQLRunner.toInsightsException.
     */
    private void writeLocations(List<AddressLocation> addressLocations, String updateSql) {
        try (Connection connection = sqlRunner.getConnection();
             PreparedStatement pstmt = connection.prepareStatement(updateSql)) {
            for (AddressLocation addressLocation : addressLocations) {
                pstmt.setDouble(1, addressLocation.getX());
                pstmt.setDouble(2, addressLocation.getY());
                pstmt.setInt(3, addressLocation.getId());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException sqlException) {
            throw HanaSQLRunner.toInsightsException(sqlException);
        }
    }

    /**
     * Turns each row into an Address whose id is the integer key and whose map goes from each
     * geocoder key in parameters.getAddressFields() to the string value of the column it maps to.
     * Every mapped field name must be present in addressFields.
     */
    private List<Address> queryAddresses(Map<String, HanaField> addressFields, HanaField targetKeyField, String sql) {
        return sqlRunner.query(sql, resultSet -> {
            List<Address> addresses = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, String> address = new HashMap<>();
                for (Map.Entry<String, String> geocodeFieldMapping : parameters.getAddressFields().entrySet()) {
                    HanaField field = addressFields.get(geocodeFieldMapping.getValue());
                    address.put(geocodeFieldMapping.getKey(), resultSet.getString(field.getInternalName()));
                }
                addresses.add(new Address(resultSet.getInt(targetKeyField.getInternalName()), address));
            }
            return addresses;
        });
    }

    @Override
    protected HanaSpatialReference getTargetSpatialReference() {
        // The geometry uses the geocode service's spatial reference, not the dataset's.
        return hanaSpatialReferenceService.from(geocodeService.getSpatialReference());
    }

    @Override
    protected List<HanaField> getLocationFields(HanaDataset dataset) {
        // Fields come in the iteration order of the parameter map's values, and that same order
        // sets the column order in every SQL statement built from them.
        return parameters.getAddressFields().values().stream()
                .map(dataset::getField)
                .collect(Collectors.toList());
    }

    @Override
    protected void createShapeTable(HanaDataset dataset, HanaQuery sourceQuery, HanaField targetKeyField, String targetTable,
                                    String targetGeometryFieldInternalName, HanaSpatialReference spatialReference,
                                    Consumer<Integer> progressTracker) {
        // The count uses OR across the IS NOT NULL tests, so a row is kept if any address field
        // has a value. Rows whose address fields are all null are never geocoded.
        final List<HanaField> addressFields = getLocationFields(dataset);
        // get address count
        StringTemplate geocodeAddressCountSQL = StringTemplate
                .format("SELECT COUNT(*) FROM (SELECT DISTINCT ${addressFields} FROM (${sourceQuery}) s WHERE ${addressFieldsNotNull}) s")
                .put("addressFields", addressFields.stream()
                        .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .put("addressFieldsNotNull", addressFields.stream()
                        .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()) + " IS NOT NULL")
                        .collect(Collectors.joining(" OR ")))
                .put("sourceQuery", sourceQuery.getTableSource());

        int count = sqlRunner.runQuery(HanaQuery.newInstance(geocodeAddressCountSQL.build(), sourceQuery), resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        // Checks the limit before any table is created, so a request over the limit leaves nothing
        // behind.
        if (GEOCODE_LIMIT != -1 && count > GEOCODE_LIMIT) {
            throw Errors.LOCATE_GEOCODE_MAX_FEATURES.exception("exceededLimit", Long.toString(GEOCODE_LIMIT));
        }

        // Reports the first progress step once counting is done; the geocode service reports the
        // steps that follow.
        progressTracker.accept(1);
        // create a shape table
        List<HanaField> fields = Lists.newArrayList();
        // The key column comes first and the address columns follow, matching the column order of
        // the INSERT ... SELECT below.
        fields.add(targetKeyField);
        fields.addAll(addressFields);
        HanaColumnTableService.createTableWithShapeFields(targetTable, fields, sqlRunner);
        // insert the distinct address data
        final String addressSql = StringTemplate.format(" SELECT ROW_NUMBER() OVER() AS ${newKeyField}," +
                " ${addressFields} FROM (SELECT ${addressFields} FROM (${sourceQuery}) p WHERE ${addressFieldsNotNull} GROUP BY ${addressFields}) s")
                .put("sourceQuery", sourceQuery.getTableSource())
                .put("addressFields", addressFields.stream()
                        .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .put("addressFieldsNotNull", addressFields.stream()
                        .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()) + " IS NOT NULL")
                        .collect(Collectors.joining(" OR ")))
                .put("newKeyField", HanaUtils.escapeIdentifier(targetKeyField.getInternalName()))
                .build();
        // GROUP BY has the same effect as the DISTINCT in the count query, and ROW_NUMBER gives
        // keys 1 to n, so the table holds exactly count rows. The shape column is added after the
        // insert and is then filled by geocodeAndUpdate.
        HanaColumnTableService.insertWithSql(targetTable, addressSql, sqlRunner);
        //add the shape column
        HanaColumnTableService.addShapeColumn(targetTable, targetGeometryFieldInternalName, sqlRunner, spatialReference.getWkid());
        // geocode address data
        geocodeAndUpdate(targetTable, addressFields, targetKeyField, getTargetSpatialReference(), targetGeometryFieldInternalName, progressTracker, count);
    }
}
