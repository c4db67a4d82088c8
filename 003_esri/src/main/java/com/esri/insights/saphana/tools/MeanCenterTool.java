/*
 * Computes the mean center of a geometry field, optionally weighted by a numeric field and split
 * by a group field, with extra statistics per group. It returns the result as a live HANA dataset
 * defined by one SQL query, so no table is created. execute imports the dataset, keeps only the
 * fields the parameters name, defines the output fields and hands everything to getFinalSql.
 * getFinalSql fills a three-level query template from the small helper methods. For a projected
 * spatial reference it averages X and Y directly. Otherwise it turns each point into a unit vector
 * on the sphere, averages the three components, and converts the mean vector back to longitude and
 * latitude in degrees.
 */
package com.esri.insights.saphana.tools;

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
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaInternalFieldNameService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.tools.toolutils.AggregateUtils;
import com.esri.insights.tools.MeanCenterToolOutFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import static com.esri.insights.api.GeometryType.POINT;
import static com.esri.insights.api.GeometryType.POLYGON;
import static com.esri.insights.api.utils.ListUtils.newList;
import static com.esri.insights.connectors.SharedEntityTypeUtil.generateEntityType;
import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;
import static com.esri.insights.saphana.dataset.HanaFieldType.ST_GEOMETRY;
import static com.esri.insights.saphana.tools.toolutils.AggregateUtils.createStatisticsFields;
import static java.time.Instant.now;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

public class MeanCenterTool implements Tool {

    private final Dataset<? extends Field> inDataset;
    private final MeanCenterParameters.Params parameters;
    private final DatasetImporterHana datasetImporter;

    /**
     * asin(1) is π/2, so this SQL text evaluates to π; it is used in the degree/radian
     * conversions.
     */
    private static final String PI = "(2 * asin(1))";
    /**
     * Alias of the averaged Z component, produced only in the geographic case by the middle query
     * and read by getOutYSql in the outer query; it is not enquoted in either place, so the two
     * uses match.
     */
    private static final String OUT_Z_COORDINATE_ALIAS = "outZCoord";

    public MeanCenterTool(Dataset<? extends Field> dataset, MeanCenterParameters parameters, DatasetImporterHana datasetImporter) {
        this.inDataset = dataset;
        // Only the inner Params object is kept; every later parameter lookup goes through it.
        this.parameters = parameters.getParams();
        this.datasetImporter = datasetImporter;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
                        CancellationService cancellationService) {
        // From here on, all field lookups use the imported dataset, not the incoming one.
        HanaDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
        // Building the source query over only the fields the parameters use keeps unrelated
        // columns out of the innermost select.
        List<HanaField> usedFields = getUsedFields(dataset);

        EntityType<HanaField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
        String sourceQuery = dataset.getQuerySpec(sourceEntityType, usedFields).getTableSource();

        HanaField geometryField = dataset.getField(parameters.getGeometryField());
        HanaSpatialReference sref = geometryField.getExtent().getSpatialReference();
        // The source geometry's SRID is reused for the output point, so the result stays in the
        // input's coordinate system.
        int srid = sref.getSdesrid();
        // Built over all dataset fields; it generates the internal names for the new output fields
        // and maps statistic output names to internal names.
        HanaInternalFieldNameService hanaInternalFieldNameService = new HanaInternalFieldNameService(dataset.getFields());

        SqlOutFields outFields = createSqlOutFields(dataset, hanaInternalFieldNameService, geometryField);

        // A null weight field makes every mean a plain average instead of SUM(w*v)/SUM(w).
        HanaField weightField = null;
        if (parameters.getWeightField() != null) {
            weightField = dataset.getField(parameters.getWeightField());
        }

        // isPCS chooses between the planar formulas and the unit-sphere formulas used throughout
        // getFinalSql.
        String finalSql = getFinalSql(dataset, geometryField,
                weightField, outFields, srid,
                hanaInternalFieldNameService.fieldNameToInternalName(), sourceQuery, sref.toCoreSpatialReference().isPCS());

        EntityType<HanaField> resultEntityType = generateEntityType(sourceEntityType,
                outFields.getKeyFieldNames(), outFields.getAllFields());

        // The result query keeps the dataset's query as context, and its column list is the
        // internal names of all output fields, in the order getAllFields gives.
        HanaQuery resultQuerySpec = HanaQuery.newInstance(finalSql, dataset.getQuery());
        List<String> columns = outFields.getAllFields().stream().map(HanaField::getInternalName).collect(toList());
        HanaSourceSql source = new HanaSourceSql(resultQuerySpec, columns, dataset.getSource());
        // The state is LIVE mixed with the source's state, and the name gets a _MeanCenter suffix.
        resultReceiver.update(new HanaDataset.Builder()
                .withName(dataset.getName() + "_MeanCenter")
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(resultEntityType))
                .withState(State.mix(State.LIVE,dataset.getState()))
                .withCreated(now().toEpochMilli())
                .withSource(source)
                .build());

    }

    /**
     * The template has three layers. mainQ selects the geometry (or its centroid), the weight, the
     * group and the raw statistic columns, keeping only rows whose geometry key fields are not
     * null. The middle layer aggregates the means and statistics, grouped when a group field
     * exists. finalQ converts the means to output X and Y and builds the point. appendGroupField
     * is placed in every layer so the group column flows through to the output.
     */
    private String getFinalSql(HanaDataset dataset, HanaField geometryField, HanaField weightField, SqlOutFields outFields, int srid,
                               UnaryOperator<String> nameToInternalName, String sourceQuery, boolean isProjected) {
        final String sql = ""
                + "SELECT   ${X} as ${outX},   ${Y} as ${outY}, "
                + "  NEW ST_Point('POINT('||${X}||' '||${Y}||')', ${outSrid}) as ${outGeom} "
                + "  ${appendGroupField} "
                + "  ${appendOutStats}"
                + " FROM (  "
                + " SELECT    "
                + "   ${calcMeanX} as ${outX},    "
                + "   ${calcMeanY} as ${outY}       ${calcMeanZ}"
                + "       ${appendGroupField}"
                + "       ${appendStatsAggSql} "
                + " FROM (   "
                + " SELECT       "
                + " ${shapeField} as ${shapeAlias}       "
                + " ${appendWeightField}       "
                + " ${appendGroupField}       "
                + " ${appendStatFields}   "
                + "  FROM  (${sourceTable}) baseQ "
                + "    WHERE ${geometryKeyFieldsNotNull} "
                + "  ) mainQ  ${groupBy}"
                + " ) finalQ";

        final String geomColumnName = geometryField.getInternalName();
        // Point geometries are averaged as they are, while other types are first reduced to a
        // centroid by getCentroidsSql.
        final boolean isPoint = geometryField.getGeometryType() == POINT;
        // In the projected case calcMeanZ is empty, so no Z alias exists, and getOutYSql must not
        // refer to it there.
        return StringTemplate.format(sql)
                .put("shapeField", isPoint
                        ? ENQUOTER.enquote(geomColumnName)
                        : getCentroidsSql(geometryField.getGeometryType(), geomColumnName, isProjected))
                .put("shapeAlias", ENQUOTER.enquote(geomColumnName))
                .put("appendWeightField", appendColumnName(weightField))
                .put("appendGroupField", appendColumnName(outFields.getGroupField()))
                .put("appendStatFields", getRawStatisticFields(dataset))
                .put("sourceTable", sourceQuery)
                .put("geometryKeyFieldsNotNull", dataset.getEntityTypeForField(geometryField).getKeyFields(dataset.getFields())
                        .stream()
                        .map(f -> String.format("%s IS NOT NULL", ENQUOTER.enquote(f.getInternalName())))
                        .collect(joining(" AND ")))
                .put("outX", ENQUOTER.enquote(outFields.getXfield().getInternalName()))
                .put("outY", ENQUOTER.enquote(outFields.getYfield().getInternalName()))
                .put("outGeom", ENQUOTER.enquote(outFields.getPointField().getInternalName()))
                .put("outSrid", srid)
                .put("X", getOutXSql(outFields.getXfield().getInternalName(), outFields.getYfield().getInternalName(), isProjected))
                .put("Y", getOutYSql(outFields.getXfield().getInternalName(), outFields.getYfield().getInternalName(), isProjected))
                .put("groupBy", getGroupBySql(outFields.getGroupField()))
                .put("calcMeanX", getMeanXSql(geomColumnName, weightField, isProjected))
                .put("calcMeanY", getMeanYSql(geomColumnName, weightField, isProjected))
                .put("calcMeanZ", isProjected ? "" : ", " + getMeanZSql(geomColumnName, weightField) + " AS " + OUT_Z_COORDINATE_ALIAS)
                .put("appendStatsAggSql", getOutStatistics(dataset, this.parameters.getGroupField(), nameToInternalName))
                .put("appendOutStats", getOutStatsList(outFields.getStatisticsFields()))
                .build();
    }

    /**
     * All three output fields get fresh internal names from the name service. The point field
     * copies the input geometry's extent, so it shares that spatial reference.
     */
    private SqlOutFields createSqlOutFields(HanaDataset dataset, HanaInternalFieldNameService hanaInternalFieldNameService, HanaField geometryField) {
        HanaField outX = new HanaField.Builder(parameters.getOutXField(), FieldType.DOUBLE)
                .withInternalName(hanaInternalFieldNameService.generateInternalName(parameters.getOutXField()))
                .build();
        HanaField outY = new HanaField.Builder(parameters.getOutYField(), FieldType.DOUBLE)
                .withInternalName(hanaInternalFieldNameService.generateInternalName(parameters.getOutYField()))
                .build();
        HanaField outGeom = new HanaField.Builder(parameters.getOutGeomField(), FieldType.GEOMETRY)
                .withInternalName(hanaInternalFieldNameService.generateInternalName(parameters.getOutGeomField()))
                .withGeometryType(POINT)
                .withHanaFieldType(ST_GEOMETRY)
                .withExtent(geometryField.getExtent())
                .withAlias("Location")
                .build();

        // The group field is the existing dataset column, not a new one; it is passed through to
        // the output unchanged.
        HanaField groupField = null;
        if (parameters.getGroupField() != null) {
            groupField = dataset.getField(parameters.getGroupField());
        }

        List<HanaField> statisticsFields = createStatisticsFields(dataset,
                parameters.getStatistics(), hanaInternalFieldNameService)
                .collect(toList());

        return new SqlOutFields(outX, outY, outGeom, groupField, statisticsFields);
    }

    /**
     * A field is kept when it is the geometry field, the weight or group field, or any statistic's
     * field. A null weight or group name matches nothing, because the field name is the receiver
     * of equals.
     */
    private List<HanaField> getUsedFields(HanaDataset dataset) {
        return dataset.getFields().stream()
                .filter(f -> this.parameters.getGeometryField().equals(f.getName())
                        || f.getName().equals(this.parameters.getWeightField())
                        || f.getName().equals(this.parameters.getGroupField())
                        || this.parameters.getStatistics().stream().anyMatch(s -> f.getName().equals(s.getField())))
                .collect(toList());
    }

    /**
     * Raw columns that feed the statistics, returned as ", a,b" for appending to a select list.
     * Each column appears once, and the weight and group columns, already selected, are left out.
     * Returns "" when no further column is needed.
     */
    private String getRawStatisticFields(HanaDataset dataset) {
        final String sql = parameters.getStatistics().stream()
                .filter(f -> f.getField() != null)
                .filter(f -> !f.getField().equals(parameters.getWeightField())
                        && !f.getField().equals(parameters.getGroupField()))
                .map(f -> ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName())
                )
                .distinct()
                .collect(joining(","));
        return sql.length() > 0 ? ", " + sql : "";
    }

    /**
     * Returns an empty string without a group field, so the middle query then aggregates all rows
     * into one result row.
     */
    private static String getGroupBySql(HanaField groupField) {
        if (groupField == null) {
            return "";
        }
        return " GROUP BY " + ENQUOTER.enquote(groupField.getInternalName());
    }

    /**
     * Lists the statistic output columns in the ", a,b" form the outer select appends; empty when
     * there are no statistics.
     */
    private static String getOutStatsList(List<HanaField> statisticsFields) {
        String sql = statisticsFields.stream()
                .map(f -> ENQUOTER.enquote(f.getInternalName()))
                .collect(joining(","));
        return sql.length() > 0 ? ", " + sql : "";
    }

    /**
     * Each statistic becomes an aggregate aliased to its out field's internal name. The outer
     * query selects those names through getOutStatsList, so the aliases must equal the statistic
     * fields' internal names. Two statistics give ",<agg1> AS <a>,<agg2> AS <b>", with the leading
     * comma coming from the joining prefix.
     */
    private String getOutStatistics(HanaDataset dataset, String groupByField, UnaryOperator<String> nameToInternalName) {
        List<String> outStats = new ArrayList<>();
        for (Statistic s : parameters.getStatistics()) {
            outStats.add(
                    AggregateUtils.getAggregateFunctionWithTable(dataset, s, null, newList(groupByField), dataset.getQuery()) +
                            " AS " +
                            ENQUOTER.enquote(nameToInternalName.apply(s.getOutField()))
            );
        }

        return !outStats.isEmpty() ? outStats.stream().collect(joining(",", ",", "")) : "";
    }

    /**
     * The leading comma lets the result follow earlier select items directly; a null field adds
     * nothing.
     */
    private static String appendColumnName(HanaField field) {
        return field == null ? "" : ", " + ENQUOTER.enquote(field.getInternalName());
    }

    /**
     * In the geographic case the longitude is atan2 of the mean Y over the mean X, in degrees. A
     * single point at longitude 90 and latitude 0 has x 0 and y 1, giving π/2 and then 90.
     */
    private static String getOutXSql(String outXColumnName, String outYColumnName, boolean isProjected) {
        if (isProjected) {
            return ENQUOTER.enquote(outXColumnName);
        }

        return StringTemplate.format("atan2(${y}, ${x}) * 180 / ${PI} ")
                .put("PI", PI)
                .put("y", ENQUOTER.enquote(outYColumnName))
                .put("x", ENQUOTER.enquote(outXColumnName))
                .build();
    }

    /**
     * The latitude is atan2 of Z over the length of the XY vector, in degrees. Points at (0,0) and
     * (90,0) average to x 0.5, y 0.5, z 0, giving latitude 0, while getOutXSql gives longitude 45.
     */
    private static String getOutYSql(String outXColumnName, String outYColumnName, boolean isProjected) {
        if (isProjected) {
            return ENQUOTER.enquote(outYColumnName);
        }

        return StringTemplate.format("atan2(${z}, sqrt(power(${x}, 2) + power(${y}, 2))) * 180 / ${PI} ")
                .put("PI", PI)
                .put("x", ENQUOTER.enquote(outXColumnName))
                .put("y", ENQUOTER.enquote(outYColumnName))
                .put("z", OUT_Z_COORDINATE_ALIAS)
                .build();
    }

    /**
     * In the geographic case this is the X component of the unit vector, cos(lat)·cos(lon), with
     * degrees converted to radians. Each ${pointField} and ${PI} occurrence in the chosen
     * expression is filled by the same template.
     */
    private static String getMeanXSql(String geomColumnName, HanaField weightField, boolean isProjected) {
        String x;

        if (isProjected) {
            x = "${pointField}.ST_X()";
        } else {
            x = "cos(${pointField}.ST_Y() * ${PI} / 180) * cos(${pointField}.ST_X() * ${PI} / 180)";
        }

        if (weightField == null) {
            return StringTemplate.format("AVG(" + x + ")")
                    .put("pointField", ENQUOTER.enquote(geomColumnName))
                    .put("PI", PI)
                    .build();
        } else {
            return StringTemplate.format("SUM(${weightField} * " + x + ") / SUM(${weightField})")
                    .put("weightField", ENQUOTER.enquote(weightField.getInternalName()))
                    .put("pointField", ENQUOTER.enquote(geomColumnName))
                    .put("PI", PI)
                    .build();
        }
    }

    /**
     * Same structure as getMeanXSql; the geographic Y component is cos(lat)·sin(lon).
     */
    private static String getMeanYSql(String geomColumnName, HanaField weightField, boolean isProjected) {
        String y;
        if (isProjected) {
            y = "${pointField}.ST_Y()";
        } else {
            y = "cos(${pointField}.ST_Y() * ${PI} / 180) * sin(${pointField}.ST_X() * ${PI} / 180)";
        }

        if (weightField == null) {
            return StringTemplate.format("avg(" + y + ")")
                    .put("pointField", ENQUOTER.enquote(geomColumnName))
                    .put("PI", PI)
                    .build();
        } else {
            return StringTemplate.format("sum(${weightField} * " + y + ") / sum(${weightField})")
                    .put("weightField", ENQUOTER.enquote(weightField.getInternalName()))
                    .put("pointField", ENQUOTER.enquote(geomColumnName))
                    .put("PI", PI)
                    .build();
        }
    }

    /**
     * Used only in the geographic case; the Z component is sin(lat), so a point at latitude 90
     * contributes 1.
     */
    private static String getMeanZSql(String geomColumnName, HanaField weightField) {
        final String z = "sin(${pointField}.ST_Y() * ${PI} / 180) ";
        if (weightField == null) {
            return StringTemplate.format("avg(" + z + ")")
                    .put("pointField", ENQUOTER.enquote(geomColumnName))
                    .put("PI", PI)
                    .build();
        } else {
            return StringTemplate.format("SUM(${weightField} * " + z + ") / SUM(${weightField})")
                    .put("weightField", ENQUOTER.enquote(weightField.getInternalName()))
                    .put("pointField", ENQUOTER.enquote(geomColumnName))
                    .put("PI", PI)
                    .build();
        }
    }

    /**
     * Called only for non-point geometries. Geographic shapes are first transformed to the SRID
     * written here before the centroid is taken. Polygons use their own centroid, and all other
     * types use the centroid of their envelope.
     */
    private static String getCentroidsSql(GeometryType geometryType, String shapeColumnName, boolean isProjected) {
        String shapeField = ENQUOTER.enquote(shapeColumnName);
        if (!isProjected) {
            shapeField = shapeField + ".ST_Transform(1000004326)";
        }
        if (geometryType == POLYGON) {
            return shapeField + ".ST_Centroid()";
        } else {
            return shapeField + ".ST_Envelope().ST_Centroid()";
        }
    }

    /**
     * Fixes the shared out-field holder to HanaField; it adds no members of its own.
     */
    private static class SqlOutFields extends MeanCenterToolOutFields<HanaField> {

        SqlOutFields(HanaField xfield, HanaField yfield, HanaField pointField, HanaField groupField, List<HanaField> statisticsFields) {
            super(xfield, yfield, pointField, groupField, statisticsFields);
        }
    }
}
