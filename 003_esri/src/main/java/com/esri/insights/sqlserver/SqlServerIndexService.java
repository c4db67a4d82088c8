/*
 * Creates SQL Server indexes for the generic JDBC index service: attribute indexes on columns
 * grouped by schema and table, and spatial indexes on geometry or geography columns. Attribute
 * index names are a prefix plus a murmur3 hash of schema, table and columns. Creation goes through
 * the parent's createIndexCached, with SQL that checks sys.indexes first. Spatial indexes get
 * random names, and geometry ones need a bounding box taken from the field extent or queried from
 * the data. Both overridden entry points return without doing anything when write permission is
 * absent.
 */
package com.esri.insights.sqlserver;

import com.esri.core.geometry.Envelope;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.AbstractIndexService;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SqlServerIndexService
  extends AbstractIndexService<SqlServerField, SqlServerDataset>
{

  public static final String INSIGHTS_INDEX_PREFIX = "insights_";

  public static final String INSIGHTS_INDEX_SP_PREFIX = INSIGHTS_INDEX_PREFIX + "sp" + "_";

  /**
   * SQL Server error code that, when it is the cause of a failed spatial-index creation, is
   * swallowed instead of rethrown.
   */
  public static final int PRIMARY_KEY_ERROR_CODE = 12008;

  protected final SQLServerSQLRunner sqlRunner;
  private final boolean hasWritePermission;

  public SqlServerIndexService(String indexCacheKeyPrefix,
                               SQLServerSQLRunner sqlRunner,
                               boolean hasWritePermission)
  {
    super(indexCacheKeyPrefix);
    this.sqlRunner = sqlRunner;
    this.hasWritePermission = hasWritePermission;
  }

  public static void createSqlServerSpatialIndex(String table, SqlServerField shapeField, SQLServerSQLRunner sqlRunner, CancellationService cancellationService) {
    boolean isGeography = shapeField.getSqlServerType() == SqlServerType.GEOGRAPHY;
    createSpatialIndex(table, shapeField.getInternalName(), shapeField.getExtent().toEnvelope(), isGeography, sqlRunner, cancellationService);
  }

  public static void createSpatialIndex(String targetTable,
                                        String geometryColumnName,
                                        Envelope extent,
                                        boolean isGeography,
                                        SQLRunner sqlRunner,
                                        CancellationService cancellationService)
  {
    // The name is random on each call, and the spatial path does not check for an existing index.
    String indexName = SqlServer.generateRandomIdentifier(INSIGHTS_INDEX_SP_PREFIX);
    String sql;
    // The geography auto grid takes no bounding box. The geometry branch must supply one.
    if (isGeography) {
      sql = StringTemplate.format("CREATE SPATIAL INDEX ${indexName} ON ${targetTable} (${shapeField}) USING GEOGRAPHY_AUTO_GRID  WITH (CELLS_PER_OBJECT = 16)")
        .put("indexName", indexName)
        .put("targetTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
        .put("shapeField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryColumnName))
        .build();
    } else {
      Double[] boundingBox;
      // A known extent avoids a round trip; without one, the box is computed from the table's
      // data.
      if (extent != null) {
        boundingBox = getValidBoundingBox(extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
      } else {
        boundingBox = queryBoundingBox(targetTable, geometryColumnName, sqlRunner, cancellationService);
      }
      sql = StringTemplate.format("CREATE SPATIAL INDEX ${indexName} ON ${targetTable} (${shapeField}) USING GEOMETRY_AUTO_GRID  WITH (BOUNDING_BOX = (${bbox}),  CELLS_PER_OBJECT = 16)")
        .put("indexName", indexName)
        .put("targetTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
        .put("shapeField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryColumnName))
        .put("bbox", StringUtils.join(boundingBox, ","))
        .build();
    }

    try {
      sqlRunner.execute(sql, cancellationService);
    } catch (InsightsException e) {
      // Only an InsightsException caused by a SQLException with error code 12008 is ignored. Every
      // other failure propagates.
      Throwable cause = e.getCause();
      if (!(cause instanceof SQLException) || ((SQLException) cause).getErrorCode() != PRIMARY_KEY_ERROR_CODE) {
        throw e;
      }
    }
  }

  static Double[] queryBoundingBox(String newTableName, String geometryFieldName, SQLRunner sqlRunner, CancellationService cancellationService) {
    // EnvelopeAggregate returns one rectangle over all rows. Its points 1 and 3 are read as the
    // minimum and maximum corners.
    StringTemplate boundingBoxSQL =
      new StringTemplate("SELECT\n" +
        "  geo.STPointN(1).STX AS xmin,\n" +
        "  geo.STPointN(1).STY AS ymin,\n" +
        "  geo.STPointN(3).STX AS xmax,\n" +
        "  geo.STPointN(3).STY AS ymax \n" +
        "FROM (\nSELECT geometry::EnvelopeAggregate(${geometryField}) as geo\n" +
        "  FROM ${source} ) A"
      )
        .put("geometryField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryFieldName))
        .put("source", IdentifierEnquoterMSSQL.ENQUOTER.enquote(newTableName));

    return sqlRunner.query(boundingBoxSQL.build(), rs -> {
        // The aggregate yields one row, so the result of next() is not checked. With no
        // geometries, getDouble reads NULLs as 0, giving 0,0,0,0, which is then widened to
        // 0,0,1,1.
        rs.next();
      return getValidBoundingBox(
        rs.getDouble(1),
        rs.getDouble(2),
        rs.getDouble(3),
        rs.getDouble(4)
      );
    }, cancellationService);
  }

  /*
  check if bbox is valid and fix if its not
   */
  static Double[] getValidBoundingBox(double xmin, double ymin, double xmax, double ymax) {
    // Keeps width and height nonzero. For a single point at x=5, y=7, the box becomes 5,7,6,8.
    if (Math.abs(xmax - xmin) < Float.MIN_NORMAL) {
      xmax += 1;
    }
    if (Math.abs(ymax - ymin) < Float.MIN_NORMAL) {
      ymax += 1;
    }
    return new Double[]{xmin, ymin, xmax, ymax};
  }

  @Override
  public void newIndex(List<SqlServerField> fields, SqlServerDataset dataset, CancellationService cancellationService) {
    if (!hasWritePermission) {
      return;
    }

    // Fields without a catalog id are dropped. The rest are grouped by schema and then by table,
    // giving one index per table over all its requested columns.
    Map<String, List<CatalogId>> perSchema = fields.stream()
      .map(SqlServerField::getCatalogId)
      .filter(Objects::nonNull)
      .collect(Collectors.groupingBy(CatalogId::getSchema));

    perSchema.forEach((key, value) -> newIndex(key, value, dataset, cancellationService));
  }

  private void newIndex(String schema, List<CatalogId> catalogIds, SqlServerDataset dataset, CancellationService cancellationService) {
    Map<String, List<String>> columnsPerTable = catalogIds.stream()
      .collect(Collectors.groupingBy(CatalogId::getTable,
        Collectors.mapping(CatalogId::getColumn, Collectors.toList())));

    columnsPerTable.forEach((key, value) -> newIndex(schema, key, value, dataset, cancellationService));
  }

  protected void newIndex(String schema, String table, List<String> columns, SqlServerDataset dataset, CancellationService cancellationService) {
    // The name depends only on schema, table and the column order. Repeated requests therefore map
    // to the same cache key and the same sys.indexes check.
    String indexName = createFieldsIndexName(schema, table, columns, INSIGHTS_INDEX_PREFIX);
    createIndexCached(indexName, () -> {
      String sql;
      if (columns.size() == 1) {
        // skip creation if an index exists under the new or the legacy name
        String oldIndexName = INSIGHTS_INDEX_PREFIX + String.format("%08X", CatalogId.createColumn(schema, table, columns.get(0)).getId().hashCode());
        sql = new StringTemplate("IF NOT EXISTS (SELECT 1 FROM sys.indexes " +
          "WHERE object_id = OBJECT_ID(N'${table}') AND name IN (N'${name}', N'${oldName}')) " +
          "CREATE INDEX ${name} ON ${table} (${columns})")
          .put("table", IdentifierEnquoterMSSQL.ENQUOTER.enquote(new CatalogTable(schema, table)))
          .put("name", indexName)
          .put("oldName", oldIndexName)
          .put("columns", columns.stream().map(IdentifierEnquoterMSSQL.ENQUOTER::enquote).collect(Collectors.joining(", "))).build();
      } else {
        sql = new StringTemplate("IF NOT EXISTS (SELECT 1 FROM sys.indexes " +
          "WHERE object_id = OBJECT_ID(N'${table}') AND name = N'${name}') " +
          "CREATE INDEX ${name} ON ${table} (${columns})")
          .put("table", IdentifierEnquoterMSSQL.ENQUOTER.enquote(new CatalogTable(schema, table)))
          .put("name", indexName)
          .put("columns", columns.stream().map(IdentifierEnquoterMSSQL.ENQUOTER::enquote).collect(Collectors.joining(", "))).build();
      }
      sqlRunner.execute(sql, cancellationService, false);
    });
  }

  protected String createFieldsIndexName(String schema, String table, List<String> columns, String prefix) {
    // The hash is formatted as lowercase hex by HashCode.toString, so names are the prefix plus 32
    // hex characters.
    Hasher hasher = Hashing.murmur3_128().newHasher()
      .putUnencodedChars(schema)
      .putUnencodedChars(table);
    columns.forEach(hasher::putUnencodedChars);
    return prefix + hasher.hash();
  }

  @Override
  public void newSpatialIndex(String table, SqlServerField geometryField, CancellationService cancellationService) {
    if (!hasWritePermission) {
      return;
    }
    // The table name is passed through as given and is quoted once, inside createSpatialIndex.
    createSqlServerSpatialIndex(table, geometryField, sqlRunner, cancellationService);
  }


}
