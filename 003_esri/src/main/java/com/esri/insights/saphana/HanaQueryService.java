/*
 * Runs row queries against HANA datasets for the shared query framework. The paged query picks the
 * dataset's query spec for the requested fields. It wraps the spec so geometry is returned through
 * ST_AsBinary, then appends ORDER BY, a LIMIT one above the maximum record count, and OFFSET. The
 * result set is handed to createFeatureSet. The streaming query selects columns the same way,
 * orders by key fields only when an offset is given, and feeds each row to a consumer. The
 * overridden hooks locate columns by internal name and read TIME columns as milliseconds of day.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.AbstractQueryService;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.QueryResult;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.db.DBType;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class HanaQueryService extends AbstractQueryService<HanaDataset, HanaField, AbstractQueryService.QueryFieldMeta> {
  private final HanaSQLRunner sqlRunner;

  HanaQueryService(HanaSQLRunner sqlRunner, ToolFactory toolFactory) {
    super(toolFactory);
    this.sqlRunner = sqlRunner;
  }

  @Override
  protected int mapFieldToColumn(ResultSet rs, HanaField field) throws SQLException {
    // Columns are found by internal name, because the generated SQL selects enquoted internal
    // names.
    return rs.findColumn(field.getInternalName());
  }

  @Override
  protected QueryFieldMeta mapFieldToQueryFieldMeta(ResultSet rs, int col, HanaField field, CancellationService cancellationService) throws SQLException {
    // Only fields whose DBType is DATE get a dateType. A JDBC TIME column becomes TIME, and any
    // other JDBC type becomes TIMESTAMP. Other fields keep null.
    DBType dbType = DBType.fromFieldType(field.getType());
    DateType dateType = null;
    if (dbType == DBType.DATE) {
      ResultSetMetaData md = rs.getMetaData();
      int sqlType = md.getColumnType(col);
      if (sqlType == Types.TIME) {
        dateType = DateType.TIME;
      } else {
        dateType = DateType.TIMESTAMP;
      }
    }
    return new QueryFieldMeta(field, dateType);
  }

  @Override
  protected Number extractDate(ResultSet rs, int col, HanaField field, QueryFieldMeta meta) throws SQLException {
    if (meta.dateType == DateType.TIME) {
      // Convert the time to milliseconds of day in the system time zone
      Time timeInSysTZ = rs.getTime(col);
      // A null TIME gives null. Otherwise 09:30 local time becomes 34,200,000.
      return timeInSysTZ == null ? null :
              Instant.ofEpochMilli(timeInSysTZ.getTime())
                      .atZone(ZoneId.systemDefault()).getLong(ChronoField.MILLI_OF_DAY);
    } else {
      return super.extractDate(rs, col, field, meta);
    }
  }

  /**
   * Each OrderBy is rendered against the enquoted internal name of its dataset field. A null or
   * empty list gives an empty string.
   */
  private static String getOrderBy(HanaDataset dataset, List<OrderBy> orderByFields) {
    return orderByFields == null || orderByFields.isEmpty() ? "" : " ORDER BY " + orderByFields.stream().map(f -> f.getOrderBy(IdentifierEnquoterHANA.ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName()))).collect(Collectors.joining(","));
  }

  private static String getOffset(Integer resultOffset) {
    // A null or non-positive offset adds nothing: 0 gives "", while 50 gives " OFFSET 50".
    return resultOffset == null || resultOffset <= 0 ? "" : " OFFSET " + resultOffset;
  }

  @Override
  public QueryResult query(HanaDataset dataset, List<String> outFields, List<OrderBy> orderByFields, Integer resultOffset, Integer resultRecordCount, QueryService.FeatureSetFormat format, CancellationService cancellationService) {
    // An empty outFields list selects every dataset field.
    List<HanaField> fields = outFields.isEmpty() ? dataset.getFields() : outFields.stream().map(dataset::getField).collect(Collectors.toList());
    EntityType<HanaField> sourceEntityType = dataset.getEntityTypeForFields(fields);
    HanaQuery query = dataset.getQuerySpec(sourceEntityType, fields);
    // At most one geometry field is allowed; a second one raises MORE_THAN_ONE_GEOMETRY_FIELD.
    HanaField geometryField = fields.stream().filter(f -> f.getType() == FieldType.GEOMETRY).reduce(StreamUtils.onlyOne(Errors.MORE_THAN_ONE_GEOMETRY_FIELD::exception)).orElse(null);
    String queryTableSource;
    if (geometryField != null) {
      String fieldsSql = fields.stream().filter(f -> f.getType() != FieldType.GEOMETRY).map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(","));
      // The trailing comma appears only when non-geometry columns exist. For fields "A" and shape
      // "S" this gives SELECT "A","S".ST_AsBinary() AS "S".
      queryTableSource = StringTemplate.format("SELECT ${fields}${shape}.ST_AsBinary() AS ${shape} FROM (${query}) q")
          .put("fields", fieldsSql.isEmpty() ? "" : fieldsSql + ",")
          .put("shape", IdentifierEnquoterHANA.ENQUOTER.enquote(geometryField.getInternalName()))
          .put("query", query.getTableSource())
          .build();
    }
    else {
      queryTableSource = String.format("SELECT * FROM (%s) q", query.getTableSource());
    }
    // The row cap depends on the requested count and, when present, the geometry type.
    int maxRecordCount = getMaxRecordCount(resultRecordCount, geometryField != null ? geometryField.getGeometryType() : null);
    queryTableSource += getOrderBy(dataset, orderByFields);
    // Asks for one row more than maxRecordCount, so 1000 gives LIMIT 1001. createFeatureSet
    // receives maxRecordCount to compare against.
    queryTableSource += " LIMIT " + (maxRecordCount + 1);
    // Clause order is ORDER BY, then LIMIT, then OFFSET.
    queryTableSource += getOffset(resultOffset);
    return sqlRunner.runQuery(HanaQuery.newInstance(queryTableSource, query), resultSet -> createFeatureSet(fields, geometryField, resultSet, maxRecordCount, format, cancellationService), cancellationService);
  }

  @Override
  protected void query(HanaDataset dataset, List<String> outFields, Consumer<Object[]> rowConsumer, QueryService.GeometryFormat geometryFormat, @Nullable QueryService.Limit limit, CancellationService cancellationService) {
    List<HanaField> fields = outFields.isEmpty() ? dataset.getFields() : outFields.stream().map(dataset::getField).collect(Collectors.toList());
    String fieldsSql = fields.stream()
        .map(f -> {
          if (f.getType() == FieldType.GEOMETRY) {
            return String.format("%1$s.ST_AsBinary() AS %1$s", IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()));
          } else {
            return IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName());
          }
        })
        .collect(Collectors.joining(","));
    EntityType<HanaField> sourceEntityType = dataset.getEntityTypeForFields(fields);
    HanaQuery query = dataset.getQuerySpec(sourceEntityType, fields);
    String sql = String.format("SELECT %s FROM (%s) q", fieldsSql, query.getTableSource());
    if (limit != null) {
      if (limit.getOffset() != null) {
        // Key-field ordering is added only when an offset is set, so successive offset pages are
        // read in a fixed order.
        sql += " ORDER BY " + sourceEntityType.getKeyFields(dataset.getFields()).stream().map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(","));
      }
      sql += " LIMIT " + limit.getCount();
      if (limit.getOffset() != null) {
        sql += " OFFSET " + limit.getOffset();
      }
    }
    // createExtractorsConstructor turns each result row into an Object[] in the same order as
    // fields.
    sqlRunner.queryStream(sql, createExtractorsConstructor(fields, geometryFormat, cancellationService), rowConsumer, cancellationService);
  }
}
