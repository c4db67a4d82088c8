/*
 * Reads the geometry type and spatial reference of one geometry column by sampling a single row.
 * The query takes the first non-null, valid value with a nonzero SRID. It joins that SRID to
 * sys.spatial_reference_systems for the authority name, id and WKT. GeometryColumnMetadataMapper
 * then turns the row into the result.
 */
package com.esri.insights.sqlserver.catalog;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

public class GeometryColumnMetadataFetcher {
  private final SQLServerSQLRunner runner;

  public GeometryColumnMetadataFetcher(SQLRunner runner) {
    // The runner must be a SQLServerSQLRunner; any other SQLRunner fails here with a
    // ClassCastException.
    this.runner = (SQLServerSQLRunner) runner;
  }

  public GeometryColumnMetadata fetch(CatalogId catalogId) {
    // The left join keeps the row when its SRID has no entry in sys.spatial_reference_systems,
    // leaving the authority and WKT columns null.
    String sql = "SELECT TOP 1 "
        + "CASE WHEN ${column}.STIsValid() = 1 "
        + "  THEN ${column}.STGeometryType() "
        + " END as geometrytype, "
        + "${column}.STSrid as srid, "
        + "srs.authority_name as auth_name, "
        + "srs.authorized_spatial_reference_id as auth_id, "
        + "srs.well_known_text as wkt "
        + "FROM ${table} [t] LEFT JOIN sys.spatial_reference_systems srs "
        + "  ON ${column}.STSrid = srs.spatial_reference_id "
        + "WHERE ${column} IS NOT NULL "
        + " AND ${column}.STSrid <> 0 AND ${column}.STIsValid() = 1";
    // The column is written as alias t plus column name so it resolves against the [t] alias in
    // the FROM clause. Both the table and column names go through the SQL Server enquoter.
    final StringTemplate template = new StringTemplate(sql)
        .put("column", String.format("%s.%s",IdentifierEnquoterMSSQL.ENQUOTER.enquote("t"), IdentifierEnquoterMSSQL.ENQUOTER.enquote(catalogId.getColumn())) )
        .put("table", IdentifierEnquoterMSSQL.ENQUOTER.enquote(new CatalogTable(catalogId)));

    return runner.query(template.build(), new GeometryColumnMetadataMapper(), CancellationService.noop());
  }
}
