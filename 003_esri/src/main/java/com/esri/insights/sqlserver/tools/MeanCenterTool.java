/*
 * Aggregates the features of a SQL Server dataset into one mean center point per group, or a
 * single point when no group field is set, and hands back a new dataset backed by that query.
 * execute imports the input, keeps only the fields the parameters name, and builds the output
 * fields. getFinalSql then fills one nested SQL template with fragments from the helper methods
 * below. Projected data is averaged directly on X and Y. Geographic data is averaged as 3D unit
 * vectors and turned back into degrees. Requested statistics are aggregated in the same GROUP BY
 * as the coordinates.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.MeanCenterParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServerInternalFieldNameService;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.tools.toolutils.AggregateUtils;
import com.esri.insights.tools.MeanCenterToolOutFields;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Aggregate points or polygons to return a mean center point for each group.
 */
public class MeanCenterTool implements Tool {
  private final Dataset<? extends Field> inDataset;
  /**
   * Only the inner params object is kept, so the constructor fails on a null MeanCenterParameters.
   */
  private final MeanCenterParameters.Params parameters;
  private final DatasetImporterSqlServer datasetImporter;
  /**
   * Alias for the averaged Z component in geographic mode. It is written unquoted in the middle
   * query and read back by getOutYSql in the outer query, so both places must use the same
   * spelling.
   */
  private static final String OUT_Z_COORDINATE_ALIAS = "outZCoord";

  MeanCenterTool(Dataset<? extends Field> dataset, MeanCenterParameters parameters,
      DatasetImporterSqlServer datasetImporter) {
    this.inDataset = dataset;
    this.parameters = parameters.getParams();
    this.datasetImporter = datasetImporter;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
      CancellationService cancellationService) {

    // Every later step needs SQL Server field metadata and query specs, so the input is turned
    // into a SqlServerDataset first, importing it when required.
    SqlServerDataset dataset = datasetImporter
        .importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

    // The entity type and source query below are limited to the geometry, weight, group and
    // statistic columns.
    List<SqlServerField> usedFields = getUsedFields(dataset);

    final EntityType<SqlServerField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
    // This table source text becomes ${sourceTable}, the innermost FROM of the generated SQL.
    final String sourceQuery = dataset.getQuerySpec(sourceEntityType, usedFields).getTableSource();

    final SqlServerField geometryField = dataset.getField(parameters.getGeometryField());
    // This spatial reference drives the whole query. Its PCS flag chooses planar or spherical
    // averaging, and its database SRID is reused for the output point and for the geography
    // conversion.
    final SpatialReferenceSqlServer sref = geometryField.getExtent().getSpatialReference();

    final SqlServerInternalFieldNameService fieldNameService = new SqlServerInternalFieldNameService(
        dataset.getFields());

    // The output fields must exist before the SQL is built, because the SQL aliases its columns
    // with their internal names.
    SqlOutFields outFields = createSqlOutFields(dataset, fieldNameService, geometryField);

    SqlServerField weightField = null;
    if (parameters.getWeightField() != null) {
      weightField = dataset.getField(parameters.getWeightField());
    }

    // isGeography says whether the column is already a geography. A geometry column in a
    // non-projected system is converted to geography inside the SQL.
    String finalSql = getFinalSql(dataset, geometryField, weightField, outFields, sref,
        fieldNameService.fieldNameToInternalName(), sourceQuery,
        geometryField.getSqlServerType() == SqlServerType.GEOGRAPHY, sref.toCoreSpatialReference().isPCS());

    // The result's entity type is derived from the source entity type, keyed by the output key
    // fields and holding only the output fields.
    final EntityType<SqlServerField> resultEntityType = SharedEntityTypeUtil
        .generateEntityType(sourceEntityType, outFields.getKeyFieldNames(), outFields.getAllFields());

    QuerySpecification querySpec = QuerySpecification.newInstance(finalSql, dataset.getQuerySpec());
    // The column list follows getAllFields order and uses internal names, which must match the
    // aliases produced by the outer SELECT.
    List<String> columns = outFields.getAllFields().stream().map(SqlServerField::getInternalName).collect(
        Collectors.toList());
    SqlServerSourceSql source = new SqlServerSourceSql(querySpec, columns, dataset.getSource());

    // The state is mixed with LIVE and the creation time is set to now, because the result is a
    // new query over the source.
    final SqlServerDataset resultDS = new SqlServerDataset.Builder().withName(dataset.getName() + "_MeanCenter")
        .withEntityTypes(Collections.singletonList(resultEntityType)).withConnectorId(dataset.getConnectorId())
        .withState(State.mix(State.LIVE, dataset.getState())).withCreated(Instant.now().toEpochMilli())
        .withSource(source).build();

    resultReceiver.update(resultDS);
  }

  /**
   * Internal names come from a name service built over the dataset's own fields. X and Y are
   * declared DOUBLE for either coordinate mode.
   */
  private SqlOutFields createSqlOutFields(SqlServerDataset dataset,
      SqlServerInternalFieldNameService fieldNameService, SqlServerField geometryField) {

    final SqlServerField outX = new SqlServerField.Builder(parameters.getOutXField(), FieldType.DOUBLE)
        .withInternalName(fieldNameService.generateInternalName(parameters.getOutXField())).build();

    final SqlServerField outY = new SqlServerField.Builder(parameters.getOutYField(), FieldType.DOUBLE)
        .withInternalName(fieldNameService.generateInternalName(parameters.getOutYField())).build();

    // The output point copies the input geometry's SQL Server type and extent, and its alias is
    // fixed to Location.
    final SqlServerField outGeom = new SqlServerField.Builder(parameters.getOutGeomField(), FieldType.GEOMETRY)
        .withInternalName(fieldNameService.generateInternalName(parameters.getOutGeomField()))
        .withGeometryType(GeometryType.POINT).withSqlServerType(geometryField.getSqlServerType())
        .withExtent(geometryField.getExtent()).withAlias("Location").build();

    SqlServerField groupField = null;
    if (parameters.getGroupField() != null) {
      groupField = dataset.getField(parameters.getGroupField());
    }

    List<SqlServerField> statisticsFields = AggregateUtils.createStatisticsFields(dataset, parameters.getStatistics(),
        fieldNameService).collect(Collectors.toList());

    return new SqlOutFields(outX, outY, outGeom, groupField, statisticsFields);
  }

  /**
   * Fields are matched by name. A null weight or group parameter never matches, because
   * equals(null) is false. The geometry field parameter is the receiver of equals, so it must not
   * be null.
   */
  private List<SqlServerField> getUsedFields(SqlServerDataset dataset) {
    return dataset.getFields().stream().filter(
        f -> parameters.getGeometryField().equals(f.getName()) || f.getName().equals(parameters.getWeightField())
            || f.getName().equals(parameters.getGroupField()) || parameters.getStatistics().stream()
            .anyMatch(s -> f.getName().equals(s.getField()))).collect(Collectors.toList());
  }

  private String getFinalSql(SqlServerDataset dataset, SqlServerField geometryField, SqlServerField weightField,
      SqlOutFields outFields, SpatialReferenceSqlServer sref, UnaryOperator<String> nameToInternalName,
      String sourceQuery, boolean isGeography, boolean isProjected) {
    // By default, rows whose geometry entity key fields are null are dropped before averaging.
    String fromBaseQ =
        " " + " FROM (${sourceTable}) baseQ" + " WHERE ${geometryKeyFieldsNotNull} ";

    // In this case the geometry is rebuilt as a geography through WKB with the database SRID and
    // MakeValid, inside an extra subquery. The rebuilt value keeps the original column name
    // through shapeAlias, so the Lat, Long and EnvelopeCenter calls later in the query work on it.
    if (!isGeography && !isProjected) {
      // for centroid calculation, make sure the geometry is valid
      fromBaseQ = " " + " FROM (" + "     SELECT" + "         ${toGeogField} as ${shapeAlias}"
          + "         ${appendWeightField}" + "        ${appendGroupField}" + "         ${appendStatFields}"
          + "     FROM  (${sourceTable}) baseQ1" + "     WHERE ${geometryKeyFieldsNotNull} ) baseQ2 ";
    }

    // mainQ yields one shape per row plus raw weight, group and statistic columns. The middle
    // query averages them, grouped by the group field, aliasing the means as outX and outY. finalQ
    // turns those means into output coordinates and a point.
    final String template = "SELECT " + "  ${X} as ${outX}, " + "  ${Y} as ${outY}, " + "  ${makePoint} as ${outGeom} "
        + "  ${appendGroupField} " + "  ${appendOutStats} " + " FROM ( " + "   SELECT "
        + "       ${calcMeanX} as ${outX}, " + "       ${calcMeanY} as ${outY} " + "       ${calcMeanZ} "
        + "       ${appendGroupField} " + "       ${appendStatsAggSql} " + "    FROM ( "
        + "      SELECT " + "           ${shapeField} as ${shapeAlias} " + "           ${appendWeightField} "
        + "           ${appendGroupField} " + "           ${appendStatFields} " + fromBaseQ
        + "    ) mainQ " + " ${groupBy} " + ") finalQ";

    String geomColumnName = geometryField.getInternalName();

    // Points are averaged as they are; any other geometry type is first reduced to a center point
    // by getCentroidsSql.
    boolean isPoint = geometryField.getGeometryType() == GeometryType.POINT;

    // appendGroupField is used in all three query layers, each time adding ", [group]" or nothing.
    // geometryKeyFieldsNotNull joins one "IS NOT NULL" test per key field with AND. calcMeanZ is
    // empty for projected data, because only the spherical path needs Z.
    return StringTemplate.format(template).put(//
        "toGeogField", // converts the geometry to a valid geography
        "geography::STGeomFromWKB(" + //
            IdentifierEnquoterMSSQL.ENQUOTER.enquote(geomColumnName) + ".STAsBinary()," + //
            sref.getDatabaseSRID() + ").MakeValid()"
    ).put(//
        "shapeField", // points are used as they are, other shapes are reduced to a center point
        isPoint ? //
            IdentifierEnquoterMSSQL.ENQUOTER.enquote(geomColumnName) : //
            getCentroidsSql(geometryField.getGeometryType(), geomColumnName, sref, isProjected)
    ).put(//
        "shapeAlias", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geomColumnName)
    ).put(//
        "appendWeightField", appendColumnName(weightField)
    ).put(//
        "appendGroupField", appendColumnName(outFields.getGroupField())
    ).put(//
        "appendStatFields", getRawStatisticFields(dataset)
    ).put(//
        "sourceTable", sourceQuery
    ).put(//
        "geometryKeyFieldsNotNull", dataset//
            .getEntityTypeForField(geometryField) //
            .getKeyFields(dataset.getFields()) //
            .stream() //
            .map(f -> String.format("%s IS NOT NULL",
                IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()))) //
            .collect(Collectors.joining(" AND "))
    ).put(//
        "outX", IdentifierEnquoterMSSQL.ENQUOTER.enquote(outFields.getXfield().getInternalName())
    ).put(//
        "outY", IdentifierEnquoterMSSQL.ENQUOTER.enquote(outFields.getYfield().getInternalName())
    ).put(//
        "X", getOutXSql(outFields.getXfield().getInternalName(), outFields.getYfield().getInternalName(), isProjected))
        .put(//
            "Y",
            getOutYSql(outFields.getXfield().getInternalName(), outFields.getYfield().getInternalName(), isProjected))
        .put(//
            "makePoint",
            getMakePointSql(outFields.getXfield().getInternalName(), outFields.getYfield().getInternalName(),
                sref.getDatabaseSRID(), isProjected)).put(//
            "outGeom", IdentifierEnquoterMSSQL.ENQUOTER.enquote(outFields.getPointField().getInternalName())
        ).put(//
            "groupBy", getGroupBySql(outFields.getGroupField())
        ).put(//
            "calcMeanX", getMeanXSql(geomColumnName, weightField, isProjected)
        ).put(//
            "calcMeanY", getMeanYSql(geomColumnName, weightField, isProjected)
        ).put(//
            "calcMeanZ",
            isProjected ? "" : ", " + getMeanZSql(geomColumnName, weightField) + " AS " + OUT_Z_COORDINATE_ALIAS
        ).put(//
            "appendStatsAggSql",
            getOutStatistics(dataset, parameters.getGroupField(), dataset.getQuerySpec(), nameToInternalName)
        ).put(//
            "appendOutStats", getOutStatsList(outFields.getStatisticsFields())
        ).build();

  }

  /**
   * With no group field no GROUP BY is emitted, so the aggregates collapse the whole dataset into
   * one row.
   */
  private static String getGroupBySql(SqlServerField groupField) {
    if (groupField == null) {
      return "";
    }

    return " GROUP BY " + IdentifierEnquoterMSSQL.ENQUOTER.enquote(groupField.getInternalName());
  }

  /**
   * Weight and group columns are already selected by their own placeholders, so they are excluded
   * here. distinct selects a column once even when several statistics use it. Statistics without
   * an input field add no column.
   */
  private String getRawStatisticFields(SqlServerDataset dataset) {
    final String sql = parameters.getStatistics().stream() //
        .filter(f -> f.getField() != null) //
        .filter(f -> !f.getField().equals(parameters.getWeightField())) //
        .filter(f -> !f.getField().equals(parameters.getGroupField())) //
        .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName())) //
        .distinct() //
        .collect(Collectors.joining(","));

    // The leading comma lets the result follow the previous select item, and an empty string is
    // returned when there is nothing to add.
    return sql.length() > 0 ? ", " + sql : "";
  }

  private static String getOutStatsList(List<SqlServerField> statisticsFields) {
    final String sql = statisticsFields.stream() //
        .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName())) //
        .collect(Collectors.joining(","));

    return sql.length() > 0 ? ", " + sql : "";
  }

  /**
   * Each statistic becomes one aggregate expression, aliased to the internal name of its output
   * field. For two statistics the result reads ",agg1 AS [a],agg2 AS [b]", and it is empty when
   * there are none.
   */
  private String getOutStatistics(SqlServerDataset dataset, String groupField, QuerySpecification sourceQuery,
      UnaryOperator<String> nameToInternalName) {

    List<String> outStats = new ArrayList<>();
    for (Statistic s : parameters.getStatistics()) {
      outStats.add(
          AggregateUtils.getAggregateFunctionWithTable(dataset, s, null, ListUtils.newList(groupField), sourceQuery)
              + " AS " + IdentifierEnquoterMSSQL.ENQUOTER.enquote(nameToInternalName.apply(s.getOutField())));
    }

    return !outStats.isEmpty() ? outStats.stream().collect(Collectors.joining(",", ",", "")) : "";
  }

  /**
   * SQL Server's geography::Point takes latitude first, so the Y expression is placed before X in
   * the geographic template.
   */
  private static String getMakePointSql(String outXColumnName, String outYColumnName, int outSrid,
      boolean isProjected) {
    final String template;
    if (isProjected) {
      template = "geometry::Point(${X}, ${Y}, ${Srid}) ";
    } else {
      template = "geography::Point(${Y}, ${X}, ${Srid}) ";
    }

    return StringTemplate.format(template).put("X", getOutXSql(outXColumnName, outYColumnName, isProjected))
        .put("Y", getOutYSql(outXColumnName, outYColumnName, isProjected)).put("Srid", outSrid).build();
  }

  private static String appendColumnName(SqlServerField field) {
    return field == null ? "" : ", " + IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName());
  }

  /**
   * In geographic mode longitude is recovered as atn2(mean y, mean x) in degrees. For points at
   * longitude 179 and -179 on the equator, x is about -0.9998 for both and y is 0.01745 and
   * -0.01745. The means give atn2(0, -0.9998), which is 180, whereas a plain longitude average
   * would give 0.
   */
  private static String getOutXSql(String outXColumnName, String outYColumnName, boolean isProjected) {
    if (isProjected) {
      return IdentifierEnquoterMSSQL.ENQUOTER.enquote(outXColumnName);
    }
    return StringTemplate.format("atn2(${y}, ${x}) * 180 / PI() ") // transform to degrees
        .put("y", IdentifierEnquoterMSSQL.ENQUOTER.enquote(outYColumnName))
        .put("x", IdentifierEnquoterMSSQL.ENQUOTER.enquote(outXColumnName)).build();
  }

  /**
   * Latitude is recovered as the angle of the mean vector above the equatorial plane, atn2(z,
   * sqrt(x² + y²)), using the Z mean aliased as OUT_Z_COORDINATE_ALIAS.
   */
  private static String getOutYSql(String outXColumnName, String outYColumnName, boolean isProjected) {
    if (isProjected) {
      return IdentifierEnquoterMSSQL.ENQUOTER.enquote(outYColumnName);
    }
    return StringTemplate
        .format("atn2(${z}, sqrt(power(${x}, 2) + power(${y}, 2))) * 180 /  PI() ") // transform to degrees
        .put("y", IdentifierEnquoterMSSQL.ENQUOTER.enquote(outYColumnName))
        .put("x", IdentifierEnquoterMSSQL.ENQUOTER.enquote(outXColumnName)).put("z", OUT_Z_COORDINATE_ALIAS).build();
  }

  /**
   * Geographic points become unit-sphere components: x = cos(lat) cos(lon) and y = cos(lat)
   * sin(lon). With a weight the mean is sum(w·v)/sum(w). For example, weights 1 and 3 on values 0
   * and 4 give 12/4 = 3.
   */
  private static String getMeanXSql(String geomColumnName, SqlServerField weightField, boolean isProjected) {
    String x;
    if (isProjected) {
      x = "${pointField}.STX";
    } else {
      x = "cos(${pointField}.Lat * PI() / 180) * cos(${pointField}.Long * PI() / 180)";
    }

    if (weightField == null) {
      return StringTemplate.format("avg(" + x + ")").put("pointField", IdentifierEnquoterMSSQL.ENQUOTER
          .enquote(geomColumnName)).build();
    }

    return StringTemplate.format("sum(${weightField} * " + x + ") / sum(${weightField})").put("weightField",
        IdentifierEnquoterMSSQL.ENQUOTER.enquote(weightField.getInternalName()))
        .put("pointField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geomColumnName)).build();
  }

  private static String getMeanYSql(String geomColumnName, SqlServerField weightField, boolean isProjected) {
    String y;
    if (isProjected) {
      y = "${pointField}.STY";
    } else {
      y = "cos(${pointField}.Lat * PI() / 180) * sin(${pointField}.Long * PI() / 180)";
    }

    if (weightField == null) {
      return StringTemplate.format("avg(" + y + ")").put("pointField", IdentifierEnquoterMSSQL.ENQUOTER
          .enquote(geomColumnName)).build();
    }

    return StringTemplate.format("sum(${weightField} * " + y + ") / sum(${weightField})").put("weightField",
        IdentifierEnquoterMSSQL.ENQUOTER.enquote(weightField.getInternalName()))
        .put("pointField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geomColumnName)).build();
  }

  /**
   * z = sin(lat) completes the unit vector. It is only requested when the data is not projected.
   */
  private static String getMeanZSql(String geomColumnName, SqlServerField weightField) {
    String z = "sin(${pointField}.Lat * PI() / 180) ";

    if (weightField == null) {
      return StringTemplate.format("avg(" + z + ")").put("pointField", IdentifierEnquoterMSSQL.ENQUOTER
          .enquote(geomColumnName)).build();
    }

    return StringTemplate.format("SUM(${weightField} * " + z + ") / SUM(${weightField})").put("weightField",
        IdentifierEnquoterMSSQL.ENQUOTER.enquote(weightField.getInternalName()))
        .put("pointField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geomColumnName)).build();
  }

  /**
   * In geographic mode the envelope center is used. When EnvelopeAngle exceeds 90 degrees the
   * shape is reoriented first, because SQL Server geography then treats its interior and exterior
   * as swapped.
   */
  private static String getCentroidsSql(GeometryType geometryType, String shapeColumnName,
      SpatialReferenceSqlServer sref, boolean isProjected) {
    double tolerance = sref.toCoreSpatialReference().getTolerance();
    if (!isProjected) {
      return StringTemplate.format(
          " (case when ${shape}.EnvelopeAngle() > 90 then ${shape}.ReorientObject().EnvelopeCenter() else ${shape}.EnvelopeCenter() end) ")
          .put("shape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(shapeColumnName)).build();
    }

    // In SQL Server, geometry STCentroid is defined for polygon types, so polygons use it
    // directly.
    if (geometryType == GeometryType.POLYGON) {
      return IdentifierEnquoterMSSQL.ENQUOTER.enquote(shapeColumnName) + ".STCentroid()";
    }

    // Non-polygon geometries are first buffered by 1 unit with the reference's tolerance, which
    // makes a polygon that STCentroid can use.
    return IdentifierEnquoterMSSQL.ENQUOTER.enquote(shapeColumnName) + ".BufferWithTolerance(1, " + tolerance
        + ", 0).STCentroid()";
  }

  /**
   * Fixes the shared mean center output field holder to SqlServerField.
   */
  private static class SqlOutFields extends MeanCenterToolOutFields<SqlServerField> {

    SqlOutFields(SqlServerField xfield, SqlServerField yfield, SqlServerField pointField, SqlServerField groupField,
        List<SqlServerField> statisticsFields) {
      super(xfield, yfield, pointField, groupField, statisticsFields);
    }
  }
}
