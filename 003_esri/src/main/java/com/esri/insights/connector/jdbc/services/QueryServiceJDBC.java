/*
 * Runs dataset queries against a JDBC source and converts result columns into values the base
 * query service can use. Both query paths build SQL with a QueryGenerator over the injected
 * dialect and hand it to the SQL runner. The streaming variant pushes rows to a consumer and
 * orders them by the entity type's key fields. The other returns a feature set capped at the base
 * class's maximum record count. The overridden hooks locate columns by internal name, tag
 * date-like fields, narrow integers and decode geometry bytes according to the dialect's
 * ST_ASBINARY output type.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.AbstractQueryService;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryResult;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionGeometryOutputType;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.google.common.io.BaseEncoding;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class QueryServiceJDBC extends AbstractQueryService<DatasetJDBC, FieldJDBC, AbstractQueryService.QueryFieldMeta> {

  /**
   * Executes the generated SQL for both query paths.
   */
  private final SQLRunnerJDBC sqlRunner;
  /**
   * Passed to every QueryGenerator, and consulted for the ST_ASBINARY output type when geometry is
   * extracted.
   */
  private final SQLDialect sqlDialect;

  public QueryServiceJDBC(ToolFactory toolFactory, SQLRunnerJDBC sqlRunner, SQLDialect sqlDialect) {
    super(toolFactory);
    this.sqlRunner = sqlRunner;
    this.sqlDialect = sqlDialect;
  }

  @Override
  protected Number extractIntegral(ResultSet rs, int col, FieldJDBC field) throws SQLException {
    // Starts from the base class value and returns null unchanged. For example, 42 comes back as
    // Integer 42, while 3000000000 exceeds Integer.MAX_VALUE (2147483647) and stays a Long.
    final var result = super.extractIntegral(rs, col, field);
    if (result == null) {
      return null;
    }
    // narrow to Integer when the value fits, otherwise keep it as Long
    if (result.longValue() <= Integer.MAX_VALUE && result.longValue() >= Integer.MIN_VALUE) {
      return result.intValue();
    }
    return result.longValue();
  }

  @Override
  protected int mapFieldToColumn(@SuppressWarnings("unused") final ResultSet rs, final FieldJDBC field) throws SQLException {
    // Looks the column up by the field's internal name, not its display name; JDBC findColumn
    // throws SQLException when the result set has no such label.
    return rs.findColumn(field.getInternalName());
  }

  @Override
  protected AbstractQueryService.QueryFieldMeta mapFieldToQueryFieldMeta(@SuppressWarnings("unused") final ResultSet rs, @SuppressWarnings("unused") final int col,
                                                                         final FieldJDBC field, @SuppressWarnings("unused") final CancellationService cancellationService) {
    // Only DATE, TIMESTAMP and TIME fields get a date type; every other field type is tagged with
    // a null date type.
    AbstractQueryService.DateType dateType;
    if (field.getType() == FieldType.DATE) {
      dateType = AbstractQueryService.DateType.DATE;
    } else if (field.getType() == FieldType.TIMESTAMP) {
      dateType = AbstractQueryService.DateType.TIMESTAMP;
    } else if (field.getType() == FieldType.TIME) {
      dateType = AbstractQueryService.DateType.TIME;
    } else {
      dateType = null;
    }
    return new QueryFieldMeta(field, dateType);
  }

  @Override
  protected void query(final DatasetJDBC dataset, final List<String> outFields, final Consumer<Object[]> rowConsumer,
                       final QueryService.GeometryFormat geometryFormat, @Nullable final QueryService.Limit limit, final CancellationService cancellationService) {

    // An empty outFields list means all dataset fields. Otherwise each name is looked up in the
    // requested order, and that order drives the extractors.
    final var fields = outFields.isEmpty() ? dataset.getFields() : outFields.stream()
        .map(dataset::getField)
        .collect(Collectors.toList());

    // generate order by for streaming paging
    final EntityType<FieldJDBC> sourceEntityType = dataset.getEntityTypeForFields(fields);
    // Each key field name becomes one ascending OrderBy, giving a deterministic row order across
    // offset windows.
    final var orderBy = sourceEntityType.getKeyFieldNames().stream().map(OrderBy::new).collect(Collectors.toList());

    // Without a limit both stay null and are passed as such to the generator.
    Integer offset = null;
    Integer count = null;
    if (limit != null) {
      offset = limit.getOffset();
      count = limit.getCount();
    }

    final var query = new QueryGenerator(sqlDialect)
        .createQuery(dataset, outFields, orderBy, offset, count, false);

    // The extractors are built from the resolved field list, while the query itself was generated
    // from the raw outFields.
    sqlRunner.queryStream(query, super.createExtractorsConstructor(fields, geometryFormat, cancellationService), rowConsumer, cancellationService);
  }

  @Override
  public QueryResult query(final DatasetJDBC dataset, final List<String> outFields, final List<OrderBy> orderByFields,
                           @Nullable final Integer resultOffset, @Nullable final Integer resultRecordCount,
                           final QueryService.FeatureSetFormat format, final CancellationService cancellationService) {
    // The requested count goes through getMaxRecordCount first. That capped value both limits the
    // SQL and is handed to createFeatureSet.
    final var maxRecordCount = getMaxRecordCount(resultRecordCount, null);
    final var query = new QueryGenerator(sqlDialect)
        .createQuery(dataset, outFields, orderByFields, resultOffset, maxRecordCount, true);

    final var fields = outFields.isEmpty() ? dataset.getFields() : outFields.stream()
        .map(dataset::getField)
        .collect(Collectors.toList());

    // At most one geometry field is allowed: a second one makes onlyOne raise
    // MORE_THAN_ONE_GEOMETRY_FIELD, and none leaves geometryField null.
    final var geometryField = fields.stream().filter(GeometryFieldJDBC.class::isInstance)
        .reduce(StreamUtils.onlyOne(Errors.MORE_THAN_ONE_GEOMETRY_FIELD::exception))
        .orElse(null);
    return sqlRunner.query(query, resultSet -> createFeatureSet(fields, geometryField, resultSet, maxRecordCount, format, cancellationService), cancellationService);
  }

  @Override
  protected byte[] extractWkbGeometry(final ResultSet rs, final int col, @SuppressWarnings("unused") final FieldJDBC field, @SuppressWarnings("unused") final QueryFieldMeta meta) throws SQLException {
    final var outputType = sqlDialect.getFunction(SQLFunctionName.ST_ASBINARY).getGeometryOutputType();
    // A null output type is treated like BYTES, so dialects without that setting read raw bytes.
    if (outputType == null || outputType == SQLFunctionGeometryOutputType.BYTES) {
      return rs.getBytes(col);
    }
    if (outputType == SQLFunctionGeometryOutputType.HEX) {
      final var hexString = rs.getString(col);
      // Hex text is upper-cased with a fixed locale because Guava's base16 decoder accepts only
      // upper-case digits. For example, "0a01" becomes "0A01" and decodes to bytes 0x0A, 0x01; a
      // null column stays null.
      return (hexString == null) ? null : BaseEncoding.base16().decode(hexString.toUpperCase(Locale.ENGLISH));
    }

    // Any other output type fails the extraction with an unknown-error exception.
    throw InsightsException.unknown(String.format("output type %s is not supported for ST_ASBINARY function", outputType));
  }
}
