/*
 * Geocodes the distinct address combinations found in a SQL Server source query and stores each
 * result as a point in a new shape table. createShapeTable counts the distinct addresses that have
 * at least one non-null part, stops if the configured limit is exceeded, creates the table, and
 * inserts one row per address with a sequential integer key. It then calls geocodeAndUpdate, which
 * pages through that table in key order, hands each page to the geocode service and writes the
 * returned coordinates back by key. Warnings reported by the service are kept for getWarnings.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.Errors;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.Warning;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.geocoding.Address;
import com.esri.insights.geocoding.AddressLocation;
import com.esri.insights.geocoding.GeocodeService;
import com.esri.insights.geocoding.GeocodeSummary;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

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
import java.util.stream.Collectors;

/**
 * Geoprocessing tool that accepts fields as geocoding parameters and locates points
 */
public class AddressLocator implements LocateTool.Locator {
  /**
   * Maximum number of distinct addresses one run may geocode, read once from settings; a value of
   * -1 disables the check in createShapeTable.
   */
  private static final long GEOCODE_LIMIT =
      SettingsProvider.get(SettingsProvider.Setting.LOCATE_GEOCODE_MAX_FEATURES.name());

  private final SQLServerSQLRunner sqlRunner;
  private final GeocodeService geocodeService;
  /**
   * Collects the warning from each geocode summary, appended in geocodeAndUpdate and read through
   * getWarnings.
   */
  private final List<Warning> warnings = new ArrayList<>();
  /**
   * Its address-field map goes from a geocoding key to a dataset field name; the map's values
   * choose the columns and its keys name the values sent to the service.
   */
  private final LocateParameters.LocateAddressesParameters parameters;

  public AddressLocator(
      SQLServerSQLRunner sqlRunner,
      GeocodeService geocodeService,
      LocateParameters.LocateAddressesParameters parameters) {
    this.sqlRunner = sqlRunner;
    this.geocodeService = geocodeService;
    this.parameters = parameters;
  }

  /**
   * Builds the column list for CREATE TABLE: each field becomes its quoted internal name followed
   * by its SQL Server type from SqlServerType.of, and the entries are joined with commas.
   */
  private static String addressFieldDefinitions(List<SqlServerField> addressFields) {
    return addressFields
        .stream()
        .map(f -> SqlServer.quoted(f.getInternalName()) + " " + SqlServerType.of(f))
        .collect(Collectors.joining(" ,"));
  }

  /**
   * Builds a join condition that matches source alias s to target alias t on every location field
   * and also treats two NULLs as equal. For fields A and B the result is "(s.A=t.A OR (s.A IS NULL
   * AND t.A IS NULL)) AND (s.B=t.B OR ...)". An empty list gives an empty string.
   */
  @Override
  public String getJoinLocationFieldsSql(List<SqlServerField> locationFields) {
    return locationFields
        .stream()
        .map(
            f
                -> String.format(
                "(s.%1$s=t.%1$s OR (s.%1$s IS NULL AND t.%1$s IS NULL))",
                SqlServer.quoted(f.getInternalName())))
        .collect(Collectors.joining(" AND "));
  }

  /**
   * The steps must run in order: the count guards the limit, the table must exist before the
   * insert, and geocoding reads the keys that the insert assigns. progressTracker gets 1 once the
   * count passes, and then gets the geocode service's progress.
   */
  @Override
  public void createShapeTable(
      SqlServerDataset dataset,
      QuerySpecification sourceQuery,
      SqlServerField targetKeyField,
      String targetTable,
      String targetGeometryFieldInternalName,
      SpatialReferenceSqlServer targetSpatialReference,
      Consumer<Integer> progressTracker) {

    // The fields come from the parameters' address map, so their order follows that map's
    // iteration order and is reused for every column list below.
    final List<SqlServerField> addressFields = getLocationFields(dataset);

    // Counts distinct address tuples where at least one part is non-null (the parts are joined
    // with OR). This matches the rows the GROUP BY insert below creates, so it is also the total
    // passed to the geocoder.
    int count =
        sqlRunner.query(
            QuerySpecification.newInstance(
                StringTemplate.format("SELECT COUNT(*) " +
                    "FROM (SELECT DISTINCT ${addressFields} " +
                    "FROM (${sourceQuery}) s " +
                    "WHERE ${addressFieldsNotNull}) s")
                    .put(
                        "addressFields",
                        addressFields
                            .stream()
                            .map(f -> SqlServer.quoted(f.getInternalName()))
                            .collect(Collectors.joining(",")))
                    .put(
                        "addressFieldsNotNull",
                        addressFields
                            .stream()
                            .map(f -> SqlServer.quoted(f.getInternalName()) + " IS NOT NULL")
                            .collect(Collectors.joining(" OR ")))
                    .put("sourceQuery", sourceQuery.getTableSource())
                    .build(),
                sourceQuery),
            resultSet -> {
              // COUNT(*) always returns one row, so the first row is read without checking next().
              resultSet.next();
              return resultSet.getInt(1);
            });

    // Example: with a limit of 1000, a source holding 1001 distinct addresses fails here before
    // any table is created.
    if (GEOCODE_LIMIT != -1 && count > GEOCODE_LIMIT) {
      throw Errors.LOCATE_GEOCODE_MAX_FEATURES.exception("exceededLimit", Long.toString(GEOCODE_LIMIT));
    }
    progressTracker.accept(1);

    //1 - create shape table to store the addresses along with their geometry values (that initially are set to NULL)
    String createTable = StringTemplate.format("CREATE TABLE ${shapeTable} ( " +
            " ${newKeyField} int NOT NULL, " +
            " ${addressFields}, " +
            "  ${newShapeField} geometry, " +
            " CONSTRAINT ${keyFieldConstraint} PRIMARY KEY CLUSTERED (${newKeyField}));")
        .put("shapeTable", SqlServer.quoted(targetTable))
        .put("addressFields", addressFieldDefinitions(addressFields))
        .put("newShapeField", targetGeometryFieldInternalName)
        .put("newKeyField", SqlServer.quoted(targetKeyField.getInternalName()))
        .put("keyFieldConstraint", SqlServer.quoted("PK_" + targetTable + "_" + targetKeyField.getInternalName()))
        .build();
    final QuerySpecification create = QuerySpecification.newInstance(createTable);
    sqlRunner.execute(create);

    //2 - populate shape table with the distinct addresses
    String sql =
        StringTemplate.format("INSERT INTO ${shapeTable} (${newKeyField}, ${addressFields}) " +
            " SELECT " +
            "    ROW_NUMBER() OVER(ORDER BY ${addressFields}) AS ${newKeyField}," +
            "    ${addressFields} " +
            "FROM (${sourceQuery}) s " +
            " WHERE ${addressFieldsNotNull} " +
            " GROUP BY ${addressFields}")
            .put("sourceQuery", sourceQuery.getTableSource())
            .put("shapeTable", SqlServer.quoted(targetTable))
            .put(
                "addressFields",
                addressFields
                    .stream()
                    .map(f -> SqlServer.quoted(f.getInternalName()))
                    .collect(Collectors.joining(",")))
            .put(
                "addressFieldsNotNull",
                addressFields
                    .stream()
                    .map(f -> SqlServer.quoted(f.getInternalName()) + " IS NOT NULL")
                    .collect(Collectors.joining(" OR ")))
            .put("newShapeField", targetGeometryFieldInternalName)
            .put("newKeyField", SqlServer.quoted(targetKeyField.getInternalName()))
            .build();
    // GROUP BY collapses repeated addresses to one row. ROW_NUMBER ordered by the address columns
    // assigns keys 1..n, and those keys become the ids sent to the geocoder and matched by the
    // UPDATE. The shape column is left NULL until geocoding fills it.
    final QuerySpecification insert = QuerySpecification.newInstance(sql, sourceQuery);
    sqlRunner.execute(insert);

    //3 - geocode the addresses and update the shape table with geometry values
    geocodeAndUpdate(targetTable, addressFields, targetKeyField, targetSpatialReference, targetGeometryFieldInternalName, progressTracker, count);
  }

  /**
   * Sends the addresses to the geocode service and updates the features in the intermediate shape table
   * with geometry values
   */
  private void geocodeAndUpdate(String targetTable, List<SqlServerField> addressFields, SqlServerField targetKeyField, SpatialReferenceSqlServer targetSpatialReference, String targetGeometryFieldInternalName, final Consumer<Integer> progressTracker, int total) {
    // The page size comes from the geocode service, so each page lines up with one service batch.
    int batchSize = geocodeService.getBatchSize();
    // The template asks for batchSize + 1 rows. The extra row only shows whether more rows exist
    // beyond this page. The offset is added per page, inside the supplier.
    final StringTemplate selectSql = StringTemplate.format(
        "SELECT ${addressFields},${keyField} " +
            "FROM ${shapeTable} " +
            " ORDER BY ${keyField} " +
            "OFFSET ${offset} ROWS " +
            "FETCH NEXT ${batchSize} ROWS ONLY  ")
        .put("shapeTable", SqlServer.quoted(targetTable))
        .put(
            "addressFields",
            addressFields
                .stream()
                .map(f -> SqlServer.quoted(f.getInternalName()))
                .collect(Collectors.joining(",")))
        .put("keyField", SqlServer.quoted(targetKeyField.getInternalName()))
        .put("batchSize",  batchSize + 1);

    // One parameterized UPDATE per located address sets the point from x, y and the target SRID
    // and matches the row by its integer key.
    final String updateSql = StringTemplate.format( "UPDATE ${shapeTable} SET ${shapeField}=geometry::Point(?,?,${srid}) WHERE ${keyField}=?")
        .put("shapeTable", SqlServer.quoted(targetTable))
        .put("shapeField", SqlServer.quoted(targetGeometryFieldInternalName))
        .put("keyField", SqlServer.quoted(targetKeyField.getInternalName()))
        .put("srid", targetSpatialReference.getDatabaseSRID())
        .build();

    // Indexes the address fields by public name so queryAddresses can resolve each value in the
    // parameters' address map to its column.
    final Map<String, SqlServerField> addressFieldMap =
        addressFields.stream().collect(Collectors.toMap(AbstractField::getName, f -> f));

    // Atomic holders are used because the supplier lambda below can only capture effectively final
    // locals, yet it must keep paging state from one call to the next.
    final AtomicBoolean hasSomeMore = new AtomicBoolean(true);
    final AtomicInteger theOffset = new AtomicInteger(0);

    // The service pulls pages from the supplier until it returns null and pushes each located page
    // to the consumer; total and progressTracker let it report progress.
    final GeocodeSummary summary =
        geocodeService.geocode(
            total,
            () -> {
              if (hasSomeMore.get()) {
                // getAndAdd returns the current offset and advances it by batchSize. With a
                // batchSize of 100, the pages start at offsets 0, 100, 200 and so on.
                String sql = selectSql.put("offset", theOffset.getAndAdd(batchSize)).build();
                List<Address> addresses = queryAddresses(addressFieldMap, targetKeyField, sql);
                // Example with a batchSize of 100: if 101 rows come back, more exist, so the 101st
                // is dropped and left for the next page. If 100 or fewer come back, this is the
                // last page and the next call returns null.
                hasSomeMore.set(addresses.size() > batchSize);
                if (hasSomeMore.get()) {
                  addresses = addresses.subList(0, addresses.size() - 1);
                }
                return addresses;
              } else return null;
            },
            addressLocations -> {
              // This batch persists the locator updates
              try {
                // Each located page gets its own connection and prepared statement, closed by
                // try-with-resources after the batch runs.
                try (Connection connection = sqlRunner.getConnection();
                     PreparedStatement pstmt = connection.prepareStatement(updateSql)) {
                  for (AddressLocation addressLocation : addressLocations) {
                    pstmt.setDouble(1, addressLocation.getX());
                    pstmt.setDouble(2, addressLocation.getY());
                    pstmt.setInt(3, addressLocation.getId());
                    pstmt.addBatch();
                  }
                  pstmt.executeBatch();
                }
              } catch (SQLException exception) {
                // SQL failures are rethrown unchecked because the consumer lambda cannot throw
                // SQLException; the UPDATE text is attached to the new exception.
                throw SQLServerSQLRunner.toInsightsException(exception, updateSql);
              }
            },
            progressTracker);
    if (summary.getWarning() != null) {
      warnings.add(summary.getWarning());
    }
  }


  /**
   * Turns each row into an Address whose id is the row's key and whose values are keyed by
   * geocoding name. A column's value is read with getString whatever its SQL type.
   */
  private List<Address> queryAddresses(
      Map<String, SqlServerField> addressFields,
      SqlServerField targetKeyField,
      String sql) {
    return sqlRunner.query(
        sql,
        resultSet -> {
          final List<Address> addresses = new ArrayList<>();
          while (resultSet.next()) {
            Map<String, String> address = new HashMap<>();
            for (Map.Entry<String, String> geocodeFieldMapping : parameters.getAddressFields().entrySet()) {
              final SqlServerField field = addressFields.get(geocodeFieldMapping.getValue());
              address.put(geocodeFieldMapping.getKey(), resultSet.getString(field.getInternalName()));
            }
            // The key read here is the ROW_NUMBER value from the insert, which comes back from the
            // service as AddressLocation.getId for the UPDATE.
            addresses.add(new Address(resultSet.getInt(targetKeyField.getInternalName()), address));
          }
          return addresses;
        });
  }

  /**
   * Points are written in the geocode service's spatial reference, so the target reference is
   * taken from it.
   */
  @Override
  public SpatialReference getTargetSpatialReference() {
    return geocodeService.getSpatialReference();
  }

  /**
   * Looks up each value of the parameters' address map as a field of the given dataset, in the
   * map's iteration order.
   */
  @Override
  public List<SqlServerField> getLocationFields(SqlServerDataset dataset) {
    return parameters
        .getAddressFields()
        .values()
        .stream()
        .map(dataset::getField)
        .collect(Collectors.toList());
  }

  /**
   * Returns a list built with ListUtils.newList from the warnings collected by geocodeAndUpdate.
   */
  @Override
  public List<Warning> getWarnings() {
    return ListUtils.newList(warnings);
  }
}
