/*
 * Builds, without running it, a PostgreSQL query that finds the mean center of a geometry field,
 * weighted when a weight field is given and split by a group field when one is given, and returns
 * it as a new dataset. execute imports the input, narrows it to the fields the analysis reads and
 * creates the output fields. It then asks getFinalSql to nest three SELECTs, filling placeholders
 * from the helper methods, and sends the resulting dataset to the receiver. Non-point shapes are
 * first reduced to centroids. For a geographic (non-projected) reference, each point becomes a 3D
 * unit vector whose averaged components are turned back into degrees; for a projected reference, x
 * and y are averaged directly.
 */
package com.esri.insights.connectors.postgresql.base.tools;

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
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.InternalFieldNameService;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.AggregateUtils;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.MeanCenterToolOutFields;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class MeanCenterTool implements Tool {
  private final Dataset<? extends Field> inDataset;
  /**
   * Holds the unwrapped Params, not the MeanCenterParameters wrapper; every helper reads the
   * analysis settings from here.
   */
  private final MeanCenterParameters.Params parameters;
  private final DatasetImporterPostgres datasetImporter;
  /**
   * Used only by isCentroidGeogSupported to read the installed PostGIS version.
   */
  private final SQLRunner sqlRunner;
  /**
   * Column alias for the averaged z component in the middle query. getOutYSql reads it unquoted,
   * and it exists only when the reference is not projected, the same case in which getOutYSql uses
   * it.
   */
  private static final String OUT_Z_COORDINATE_ALIAS = "outZCoord";

  public MeanCenterTool(
      Dataset<? extends Field> dataset,
      MeanCenterParameters parameters,
      DatasetImporterPostgres datasetImporter,
      SQLRunner sqlRunner) {
    this.inDataset = dataset;
    this.parameters = parameters.getParams();
    this.datasetImporter = datasetImporter;
    this.sqlRunner = sqlRunner;
  }

  @Override
  public void execute(
      ResultReceiver resultReceiver,
      ToolServices toolServices,
      CancellationService cancellationService) {
    // Yields a PostgresDataset, so the internal names and query SQL used below are available.
    PostgresDataset dataset =
        datasetImporter.importIfNotOwned(
            inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

    // Find fields that are used in the analysis for limiting select
    List<PostgresField> usedFields = getUsedFields(dataset);
    // The entity type is limited to the used fields and serves twice: it shapes the source query
    // and it is the base of the result's entity type.
    EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
    String sourceQuery = dataset.getQuery(sourceEntityType, usedFields);
    PostgresField geometryField = dataset.getField(parameters.getGeometryField());
    // The SRID of the geometry field's extent is written into the output point, so the mean center
    // stays in the input's spatial reference.
    SpatialReferenceSde sref = geometryField.getExtent().getSpatialReference();
    int srid = sref.getSdesrid();

    // Built from the dataset's fields. The same instance creates the internal names of the output
    // fields and maps source names when the statistic SQL is built.
    InternalFieldNameService fieldNameService = new InternalFieldNameService(dataset.getFields());

    SqlOutFields outFields = createSqlOutFields(dataset, fieldNameService, geometryField);

    // Stays null when no weight is set, which makes the mean helpers use a plain avg instead of a
    // weighted sum.
    PostgresField weightField = null;
    if (parameters.getWeightField() != null) {
      weightField = dataset.getField(parameters.getWeightField());
    }
    // The three flags pick the SQL dialect: the geography cast, degree-based vector math unless
    // the reference is a PCS, and sde.st_point for SDE columns.
    String finalSql =
        getFinalSql(
            dataset,
            geometryField,
            weightField,
            outFields,
            srid,
            fieldNameService.fieldNameToInternalName(),
            sourceQuery,
            geometryField.getSpatialType() == SpatialType.POSTGIS_GEOGRAPHY,
            sref.toCoreSpatialReference().isPCS(),
            geometryField.getSpatialType() == SpatialType.SDE);
    // The result entity type comes from the source entity type plus the output key names and every
    // output field.
    EntityType<PostgresField> resultEntityType =
        SharedEntityTypeUtil.generateEntityType(
            sourceEntityType, outFields.getKeyFieldNames(), outFields.getAllFields());
    List<String> columns =
        outFields
            .getAllFields()
            .stream()
            .map(PostgresField::getInternalName)
            .collect(Collectors.toList());
    PostgresQuerySpec querySpec = new PostgresQuerySpec(finalSql);
    // The SQL becomes the new dataset's source and runs only when that dataset is queried; the
    // input's source is passed along with it.
    PostgresSourceSql source = new PostgresSourceSql(querySpec, columns, dataset.getSource());

    // Build Dataset
    PostgresDataset resultDS =
        new PostgresDataset.Builder()
            .withName(dataset.getName() + "_MeanCenter")
            .withEntityTypes(Collections.singletonList(resultEntityType))
            .withSourceItems(dataset.getSourceItems())
            .withConnectorId(dataset.getConnectorId())
            .withState(State.mix(State.LIVE, dataset.getState()))
            .withCreated(Instant.now().toEpochMilli())
            .withSource(source)
            .build();

    // The result is marked LIVE mixed with the input's state, and its name gets the suffix
    // _MeanCenter.
    resultReceiver.update(resultDS);
  }

  /**
   * Assembles three levels of SQL. mainQ selects the shape or its centroid, the weight, the group
   * and the raw statistic columns, and drops rows with null key fields. finalQ averages the
   * coordinates and computes the statistics per group. The outer SELECT turns the averages into x,
   * y and a point. appendGroupField fills all three levels, so the group column passes from mainQ
   * up to the output.
   */
  private String getFinalSql(
      PostgresDataset dataset,
      PostgresField geometryField,
      PostgresField weightField,
      SqlOutFields outFields,
      int srid,
      UnaryOperator<String> nameToInternalName,
      String sourceQuery,
      boolean isGeography,
      boolean isProjected,
      boolean isSDE) {
    String template =
        "SELECT "
            + " ${X} as ${outX}, "
            + " ${Y} as ${outY}, "
            + " ${makePoint} as ${outGeom} "
            + " ${appendGroupField} "
            + " ${appendOutStats} "
            + " FROM ( "
            + "   SELECT "
            + "       ${calcMeanX} as ${outX}, "
            + "       ${calcMeanY} as ${outY} "
            + "       ${calcMeanZ} "
            + "       ${appendGroupField} "
            + "       ${appendStatsAggSql} "
            + "    FROM ( "
            + "      SELECT "
            + "          ${shapeField} as ${shapeAlias} "
            + "          ${appendWeightField} "
            + "          ${appendGroupField} "
            + "          ${appendStatFields} "
            + "       FROM "
            + " (${sourceTable}) baseQ "
            + "       WHERE "
            + "${geometryKeyFieldsNotNull} "
            + "    ) mainQ "
            + " ${groupBy} "
            + ") finalQ";
    String geomColumnName = geometryField.getInternalName();
    // Only point geometries are used as stored; any other type is replaced by its centroid in
    // mainQ.
    boolean isPoint = geometryField.getGeometryType() == GeometryType.POINT;

    // shapeAlias reuses the original column name, so the mean helpers, which refer to
    // geomColumnName, read the centroid when one was computed. geometryKeyFieldsNotNull joins one
    // test per key field with AND; keys a and b give "a" IS NOT NULL AND "b" IS NOT NULL.
    // calcMeanZ is added with a leading comma only when the reference is not projected.
    return StringTemplate.format(template)
        .put(
            "shapeField",
            (isPoint
                ? IdentifierEnquoterPostgres.ENQUOTER.enquote(geomColumnName)
                : getCentroidsSql(geomColumnName, isGeography, isProjected, isSDE)))
        .put("shapeAlias", IdentifierEnquoterPostgres.ENQUOTER.enquote(geomColumnName))
        .put("appendWeightField", appendColumnName(weightField))
        .put("appendGroupField", appendColumnName(outFields.getGroupField()))
        .put("appendStatFields", getRawStatisticFields(dataset))
        .put("sourceTable", (sourceQuery))
        .put(
            "geometryKeyFieldsNotNull",
            dataset
                .getEntityTypeForField(geometryField)
                .getKeyFields(dataset.getFields())
                .stream()
                .map(
                    f ->
                        String.format(
                            "%s IS NOT NULL",
                            IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName())))
                .collect(Collectors.joining(" AND ")))
        .put("outX", IdentifierEnquoterPostgres.ENQUOTER.enquote(outFields.getXfield().getInternalName()))
        .put("outY", IdentifierEnquoterPostgres.ENQUOTER.enquote(outFields.getYfield().getInternalName()))
        .put(
            "outGeom",
            IdentifierEnquoterPostgres.ENQUOTER.enquote(outFields.getPointField().getInternalName()))
        .put(
            "X",
            getOutXSql(
                outFields.getXfield().getInternalName(),
                outFields.getYfield().getInternalName(),
                isProjected))
        .put(
            "Y",
            getOutYSql(
                outFields.getXfield().getInternalName(),
                outFields.getYfield().getInternalName(),
                isProjected))
        .put(
            "makePoint",
            getMakePointSql(
                outFields.getXfield().getInternalName(),
                outFields.getYfield().getInternalName(),
                srid,
                isProjected,
                isGeography,
                isSDE))
        .put("groupBy", (getGroupBySql(outFields.getGroupField())))
        .put("calcMeanX", getMeanXSql(geomColumnName, weightField, isGeography, isProjected))
        .put("calcMeanY", getMeanYSql(geomColumnName, weightField, isGeography, isProjected))
        .put(
            "calcMeanZ",
            (isProjected
                ? ""
                : ", "
                    + getMeanZSql(geomColumnName, weightField, isGeography)
                    + " AS "
                    + OUT_Z_COORDINATE_ALIAS))
        .put("appendStatsAggSql", getOutStatistics(dataset, nameToInternalName))
        .put("appendOutStats", getOutStatsList(outFields.getStatisticsFields()))
        .build();
  }

  /**
   * Creates the output fields. X and Y are new DOUBLE fields. The point field keeps the source
   * spatial type and extent. The group field is the existing source field, and the statistic
   * fields come from AggregateUtils. New internal names all come from the shared name service.
   */
  private SqlOutFields createSqlOutFields(
      PostgresDataset dataset,
      InternalFieldNameService fieldNameService,
      PostgresField geometryField) {
    PostgresField outX =
        new PostgresField.Builder(parameters.getOutXField(), FieldType.DOUBLE)
            .withInternalName(fieldNameService.generateInternalName(parameters.getOutXField()))
            .build();
    PostgresField outY =
        new PostgresField.Builder(parameters.getOutYField(), FieldType.DOUBLE)
            .withInternalName(fieldNameService.generateInternalName(parameters.getOutYField()))
            .build();
    PostgresField outGeom =
        new PostgresField.Builder(parameters.getOutGeomField(), FieldType.GEOMETRY)
            .withSpatialType(geometryField.getSpatialType())
            .withInternalName(fieldNameService.generateInternalName(parameters.getOutGeomField()))
            .withGeometryType(GeometryType.POINT)
            .withExtent(geometryField.getExtent())
            .withAlias("Location")
            .build();
    // The group field is the source field itself, not a copy, so its internal name is the same at
    // each query level and in the output.
    PostgresField groupField = null;
    if (parameters.getGroupField() != null) {
      groupField = dataset.getField(parameters.getGroupField());
    }
    List<PostgresField> statisticsFields =
        AggregateUtils.createStatisticsFields(
                dataset, parameters.getStatistics(), fieldNameService)
            .collect(Collectors.toList());
    return new SqlOutFields(outX, outY, outGeom, groupField, statisticsFields);
  }

  /**
   * Keeps the fields named as the geometry, weight or group field, or used by any statistic. A
   * null weight or group name simply matches nothing, because equals is called on the field's own
   * name.
   */
  private List<PostgresField> getUsedFields(PostgresDataset dataset) {
    return dataset
        .getFields()
        .stream()
        .filter(
            f ->
                parameters.getGeometryField().equals(f.getName())
                    || f.getName().equals(parameters.getWeightField())
                    || f.getName().equals(parameters.getGroupField())
                    || parameters
                        .getStatistics()
                        .stream()
                        .anyMatch(s -> f.getName().equals(s.getField())))
        .collect(Collectors.toList());
  }

  /**
   * The st_centroid(geog, use_spheroid) variant is supported by postgis 2.4 or higher.
   *
   * @return true if supported, false otherwise.
   */
  private boolean isCentroidGeogSupported() {
    // The regex keeps the major.minor part of extversion, and the result is cast to numeric; for
    // example, 3.1.4 becomes 3.1.
    String postgisVersionSql =
        "SELECT substring(extversion from '\\d+.\\d+')::numeric FROM pg_catalog.pg_extension WHERE extname='postgis'";
    // Reads the first column of the first row with a no-op cancellation. The query runs again on
    // each call, which happens whenever a non-point centroid needs the version.
    double v =
            sqlRunner.query(
                postgisVersionSql,
                resultSet -> {
                  // Get the first row from the result set and return postgis version
                  resultSet.next();

                  return resultSet.getDouble(1);
                },
                CancellationService.noop());

    return v >= 2.4;
  }

  /**
   * Binds the shared output-field holder to PostgresField and adds nothing to it.
   */
  private static class SqlOutFields extends MeanCenterToolOutFields<PostgresField> {

    SqlOutFields(
        PostgresField xfield,
        PostgresField yfield,
        PostgresField pointField,
        PostgresField groupField,
        List<PostgresField> statisticsFields) {
      super(xfield, yfield, pointField, groupField, statisticsFields);
    }
  }

  /**
   * Lists the source columns that statistics read, for mainQ. Statistics without a field are
   * skipped. Weight and group columns are left out because appendWeightField and appendGroupField
   * already select them, and distinct merges two statistics that share a field. With columns a and
   * b the result is , "a","b".
   */
  private String getRawStatisticFields(PostgresDataset dataset) {
    String sql =
        parameters
            .getStatistics()
            .stream()
            .filter(f -> f.getField() != null)
            .filter(f -> !f.getField().equals(parameters.getWeightField()))
            .filter(f -> !f.getField().equals(parameters.getGroupField()))
            .map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName()))
            .distinct()
            .collect(Collectors.joining(","));
    return sql.length() > 0 ? ", " + sql : "";
  }

  /**
   * Names the output statistic columns in the outer SELECT, with a leading comma or as an empty
   * string when there are none.
   */
  private static String getOutStatsList(List<PostgresField> statisticsFields) {
    String sql =
        statisticsFields
            .stream()
            .map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()))
            .collect(Collectors.joining(","));
    return sql.length() > 0 ? ", " + sql : "";
  }

  /**
   * Builds one aggregate expression per statistic for finalQ. The list is joined with a leading
   * comma, so two statistics give ,s1,s2, and none give an empty string.
   */
  private String getOutStatistics(
      PostgresDataset dataset, UnaryOperator<String> nameToInternalName) {

    List<String> outStats = new ArrayList<>();
    for (Statistic s : parameters.getStatistics()) {
      outStats.add(AggregateUtils.getStatisticSql(dataset, null, s, nameToInternalName));
    }
    return !outStats.isEmpty() ? outStats.stream().collect(Collectors.joining(",", ",", "")) : "";
  }

  /**
   * With no group field there is no GROUP BY, and finalQ collapses all rows into a single mean
   * center.
   */
  private static String getGroupBySql(PostgresField groupField) {
    if (groupField == null) {
      return "";
    }
    return " GROUP BY " + IdentifierEnquoterPostgres.ENQUOTER.enquote(groupField.getInternalName());
  }

  /**
   * Builds the output point from the same x and y expressions as the outer columns, so the
   * geometry matches the reported coordinates. SDE columns get sde.st_point with the SRID as an
   * argument; others get ST_SetSRID(ST_Point), cast to geography when the source is geography.
   */
  private static String getMakePointSql(
      String outXColumnName,
      String outYColumnName,
      int outSrid,
      boolean isProjected,
      boolean isGeography,
      boolean isSDE) {
    String template;
    if (isSDE) {
      template = "sde.st_point(${X}, ${Y}, ${Srid})";
    } else {
      template = "ST_SetSRID(ST_Point(${X}, ${Y}), ${Srid})${toGeography}";
    }
    return StringTemplate.format(template)
        .put("X", getOutXSql(outXColumnName, outYColumnName, isProjected))
        .put("Y", getOutYSql(outXColumnName, outYColumnName, isProjected))
        .put("Srid", outSrid)
        .put("toGeography", isGeography ? "::geography" : "")
        .build();
  }

  /**
   * In projected space the mean x is already the answer. Otherwise the longitude is the angle of
   * the mean vector in the xy plane; for example, x=0 and y=1 give atan2(1,0)=π/2, which is 90
   * degrees.
   */
  private static String getOutXSql(
      String outXColumnName, String outYColumnName, boolean isProjected) {

    if (isProjected) {
      return IdentifierEnquoterPostgres.ENQUOTER.enquote(outXColumnName);
    }
    // Longitude in degrees from the mean unit vector
    return StringTemplate.format("atan2(${y}, ${x}) * 180 / PI() ")
        .put("y", IdentifierEnquoterPostgres.ENQUOTER.enquote(outYColumnName))
        .put("x", IdentifierEnquoterPostgres.ENQUOTER.enquote(outXColumnName))
        .build();
  }

  /**
   * Latitude is the angle of the mean vector above the xy plane; for example, x=1, y=0 and z=1
   * give atan2(1,1), which is 45 degrees. The z alias is left unquoted because it is defined that
   * way in finalQ.
   */
  private static String getOutYSql(
      String outXColumnName, String outYColumnName, boolean isProjected) {
    if (isProjected) {
      return IdentifierEnquoterPostgres.ENQUOTER.enquote(outYColumnName);
    }
    // Latitude in degrees from the mean unit vector
    return StringTemplate.format(
            "atan2(${z}, sqrt(power(${x}, 2) + power(${y}, 2))) * 180 /  PI() ")
        .put("y", IdentifierEnquoterPostgres.ENQUOTER.enquote(outYColumnName))
        .put("x", IdentifierEnquoterPostgres.ENQUOTER.enquote(outXColumnName))
        .put("z", OUT_Z_COORDINATE_ALIAS)
        .build();
  }

  /**
   * Returns ", " followed by the quoted internal name, or an empty string for null, so it can
   * follow any existing select item.
   */
  private static String appendColumnName(PostgresField field) {
    return field == null ? "" : ", " + IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName());
  }

  /**
   * A geography column is cast to geometry so st_x and st_y can read it. Weighted means use
   * sum(w*x)/sum(w); weights 1 and 3 on x values 0 and 4 give (0+12)/4=3.
   */
  private static String getMeanXSql(
      String geomColumnName,
      PostgresField weightField,
      boolean isGeography,
      boolean isProjected) {
    String x;
    if (isProjected) {
      x = "st_x(${pointField})";
    } else {
      // The x part of the unit vector is cos(lat)·cos(lon); averaging vectors instead of degrees
      // avoids errors where longitudes wrap at ±180.
      x = "cos(st_y(${pointField}) * PI() / 180) * cos(st_x(${pointField}) * PI() / 180)";
    }
    if (weightField == null) {
      return StringTemplate.format("avg(" + x + ")")
          .put(
              "pointField",
              IdentifierEnquoterPostgres.ENQUOTER.enquote(geomColumnName) + (isGeography ? "::geometry" : ""))
          .build();
    }

    return StringTemplate.format("sum(${weightField} * " + x + ") / sum(${weightField})")
        .put("weightField", IdentifierEnquoterPostgres.ENQUOTER.enquote(weightField.getInternalName()))
        .put(
            "pointField",
            IdentifierEnquoterPostgres.ENQUOTER.enquote(geomColumnName) + (isGeography ? "::geometry" : ""))
        .build();
  }

  /**
   * Same structure as getMeanXSql. For a geographic reference the y part of the unit vector is
   * cos(lat)·sin(lon); for a projected one, st_y is averaged directly.
   */
  private static String getMeanYSql(
      String geomColumnName,
      PostgresField weightField,
      boolean isGeography,
      boolean isProjected) {
    String y;
    if (isProjected) {
      y = "st_y(${pointField})";
    } else {
      y = "cos(st_y(${pointField}) * PI() / 180) * sin(st_x(${pointField}) * PI() / 180)";
    }
    if (weightField == null) {
      return StringTemplate.format("avg(" + y + ")")
          .put(
              "pointField",
              IdentifierEnquoterPostgres.ENQUOTER.enquote(geomColumnName) + (isGeography ? "::geometry" : ""))
          .build();
    }
    return StringTemplate.format("sum(${weightField} * " + y + ") / sum(${weightField})")
        .put("weightField", IdentifierEnquoterPostgres.ENQUOTER.enquote(weightField.getInternalName()))
        .put(
            "pointField",
            IdentifierEnquoterPostgres.ENQUOTER.enquote(geomColumnName) + (isGeography ? "::geometry" : ""))
        .build();
  }

  /**
   * The z part of the unit vector, sin(lat); it is only built when the reference is not projected.
   * Latitude 90 gives 1 and latitude 0 gives 0.
   */
  private static String getMeanZSql(
      String geomColumnName, PostgresField weightField, boolean isGeography) {
    String z = "sin(st_y(${pointField}) * PI() / 180) ";
    if (weightField == null) {
      return StringTemplate.format("avg(" + z + ")")
          .put(
              "pointField",
              IdentifierEnquoterPostgres.ENQUOTER.enquote(geomColumnName) + (isGeography ? "::geometry" : ""))
          .build();
    }
    return StringTemplate.format("sum(${weightField} * " + z + ") / sum(${weightField})")
        .put("weightField", IdentifierEnquoterPostgres.ENQUOTER.enquote(weightField.getInternalName()))
        .put(
            "pointField",
            IdentifierEnquoterPostgres.ENQUOTER.enquote(geomColumnName) + (isGeography ? "::geometry" : ""))
        .build();
  }

  /**
   * Builds the centroid sql fragment with the following rules.
   *
   * <p>1. isGeography = true, postgis version >= 2.4, use st_centroid(the_geom, use_spheroid)
   * <p>2. isGeography = true, postgis version < 2.4, use st_centroid(the_geom::geometry)::geography
   * <p>3. isSDE = true, use st_centroid(the_geom)
   * <p>4. isProjected = true, use st_centroid(the_geom)
   * <p>5. otherwise, postgis version >= 2.4, use st_centroid(the_geom::geography, true)::geometry,
   * else st_centroid(the_geom)
   *
   * @param shapeColumnName geometry/geography column name.
   * @param isGeography true, it is a geography field, false otherwise.
   * @param isProjected true, a projected coordinate system, false otherwise.
   * @param isSDE true, a geometry type of sde geometry field, false otherwise.
   * @return centroids sql fragment.
   */
  private String getCentroidsSql(
      String shapeColumnName, boolean isGeography, boolean isProjected, boolean isSDE) {
    String shapeField = IdentifierEnquoterPostgres.ENQUOTER.enquote(shapeColumnName);
    // Each geography branch that reaches isCentroidGeogSupported runs the version query against
    // the database.
    if (isGeography) {
      return isCentroidGeogSupported()
          ? "st_centroid(" + shapeField + ", true)"
          : "st_centroid(" + shapeField + "::geometry)::geography";
    } else if (isProjected || isSDE) {
      return "st_centroid(" + shapeField + ")";
    } else {
      return isCentroidGeogSupported()
          ? "st_centroid(" + shapeField + "::geography, true)::geometry"
          : "st_centroid(" + shapeField + ")";
    }
  }
}
