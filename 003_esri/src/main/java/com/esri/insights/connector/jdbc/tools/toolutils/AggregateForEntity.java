/*
 * Builds SQL text for aggregate queries over a JDBC dataset. Subclasses supply the main query
 * shapes, and the shared helpers here add a spatial-extent column or attach one geometry per group
 * to a grouped query. The constructor sorts the incoming statistics into three groups that
 * subclasses read: field statistics, field-less COUNT statistics, and the spatial-extent
 * statistic. All function calls, casts and identifier quoting go through the dialect.
 */
package com.esri.insights.connector.jdbc.tools.toolutils;

import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.connector.jdbc.services.ExtentServiceJDBC;
import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public abstract class AggregateForEntity {
    protected static final String STARSTAT_SUBQUERY = "cq";
    protected final SQLDialect sqlDialect;
    protected final DatasetJDBC dataset;
    protected final UnaryOperator<String> nameToInternalName;
    protected final IdentifierEnquoter enquoter;
    protected final Collection<Statistic> statistics;
    protected final Collection<Statistic> starStatistics;
    protected final Statistic spatialExtent;

    public AggregateForEntity(SQLDialect sqlDialect, DatasetJDBC dataset,
                              Collection<Statistic> statistics,
                              UnaryOperator<String> nameToInternalName) {

        this.sqlDialect = sqlDialect;
        this.dataset = dataset;
        this.nameToInternalName = nameToInternalName;
        this.enquoter = sqlDialect.getIdentifierEnquoter();
        // Keeps statistics that name a field. Spatial-extent statistics are excluded here even
        // when they name a geometry field, because they are handled separately.
        this.statistics = statistics.stream().filter(statistic -> statistic.getField() != null && statistic.getType() != StatisticType.SPATIAL_EXTENT).collect(Collectors.toList());
        // Field-less COUNT statistics become star counts. A field-less statistic of any other type
        // lands in none of the three groups.
        this.starStatistics = statistics.stream().filter(statistic -> statistic.getField() == null && statistic.getType() == StatisticType.COUNT).collect(Collectors.toList());
        // Null when no spatial-extent statistic was requested; subclasses check for that before
        // calling createSpatialExtentQuery.
        this.spatialExtent = statistics.stream().filter(statistic -> statistic.getType() == StatisticType.SPATIAL_EXTENT).reduce(StreamUtils.onlyOne()).orElse(null);
    }

    public abstract QuerySpecification getQueryWithoutGroupBy();

    public abstract QuerySpecification getQueryWithGroupBy(Collection<String> groupByFields, Collection<String> outFields, Collection<GeometryFieldJDBC> geometryFields);

    /**
     * Requires spatialExtent to be non-null, since its field selects the geometry column. The
     * dialect's bounding-box columns are rendered as one text value of the form (xmin ymin,xmax
     * ymax), returned as a scalar subquery.
     */
    public String createSpatialExtentQuery() {
        GeometryFieldJDBC geometryField = dataset.getGeometryField(spatialExtent.getField());
        String query = ExtentServiceJDBC.getBBoxQuery(
                sqlDialect,
                sqlDialect.enquote(geometryField.getInternalName()),
                dataset.getQuerySpecification(enquoter).getTableSource(),
                geometryField.getGeometryType()
        );

        // Quoted SQL literals alternate with column references, so a box spanning x 1..5 and y
        // 2..9 yields (1 2,5 9).
        String extentExpression = concatenate("'('",
                sqlDialect.enquote("xmin"), "' '", sqlDialect.enquote("ymin"), "','",
                sqlDialect.enquote("xmax"), "' '", sqlDialect.enquote("ymax"), "')'"
        );

        return String.format("(SELECT %s AS %s FROM (%s) s) %s", extentExpression,
                sqlDialect.enquote(spatialExtent.getOutField()), query, sqlDialect.enquote(spatialExtent.getOutField())
        );
    }

    /**
     * Concatenate strings using string_concat function of sql dialect
     */
    private String concatenate(String... tokens) {
        // Starts from an empty SQL literal and folds each token in with the dialect's two-argument
        // concat. For example, tokens a and b become concat(concat('', a), b), in whatever syntax
        // translate produces.
        String output = "''";
        SQLFunction concat = sqlDialect.getFunction(SQLFunctionName.STRING_CONCAT);

        for (String token : tokens) {
            output = concat.translate(output, token);
        }

        return output;
    }

    /**
     * Wraps baseQuery as t and LEFT JOINs one subquery per geometry field, which numbers source
     * rows per group and keeps row 1. Callers only pass a non-empty geometryFields.
     */
    public String addOutGeometry(Collection<GeometryFieldJDBC> geometryFields, Collection<FieldJDBC> groupByFields, String baseQuery) {
        final String groupBy;

        // When the dialect cannot partition by floating-point columns, those columns are cast to
        // its FIXED type, but only inside the row-number partition. The join still compares the
        // raw columns.
        if (!sqlDialect.supportCapability(Capabilities.FLOAT_IN_PARTITION_BY) &&
                groupByFields.stream().anyMatch(f -> f.getType().isFloatingPoint())) {
            SQLFunction cast = sqlDialect.getFunction(SQLFunctionName.CAST);
            String fixedType = sqlDialect.getColumnTypes().get(SQLParameterType.FIXED);

            groupBy = groupByFields.stream()
                    .map(f -> !f.getType().isFloatingPoint() ?
                            enquoter.enquote(f.getInternalName()) :
                            cast.translate(enquoter.enquote(f.getInternalName()), fixedType))
                    .collect(Collectors.joining(","));
        } else {
            groupBy = groupByFields.stream().map(f -> enquoter.enquote(f.getInternalName())).collect(Collectors.joining(","));
        }

        // The ${groupBy} placeholders stay literal here and are filled when the shape-query
        // template is built below.
        String rownum = sqlDialect.createSql(SQLFunctionName.PARTITIONED_ROW_NUMBER, "${groupBy}", "${groupBy}");
        String sourceQuery = dataset.getQuerySpecification(dataset.getFields(), enquoter).getTableSource();
        String groupbyFields = groupByFields.stream().map(f -> enquoter.enquote(f.getInternalName())).collect(Collectors.joining(","));
        AtomicInteger counter = new AtomicInteger(0);
        String inSelect = geometryFields.stream().map(geometryField -> "s" + counter.getAndIncrement() + "." + enquoter.enquote(geometryField.getInternalName()) + " as " + enquoter.enquote(geometryField.getInternalName())).collect(Collectors.joining(","));
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT t.*,").append(inSelect)
                .append("FROM (").append(baseQuery).append(") t");
        // Reset so the join subqueries reuse the aliases s0, s1, … in the same order as the select
        // list above.
        counter.set(0);
        String subQueries = geometryFields.stream().map(geometryField -> {
            String sub = "s" + counter.getAndIncrement();
            String shapeQuery = new StringTemplate(" SELECT ${geometryField}, ${groupByFields}, ${rownum} AS rn FROM (${sourceQuery}) p ")
                    .put("geometryField", enquoter.enquote(geometryField.getInternalName()))
                    .put("rownum", rownum)
                    .put("sourceQuery", sourceQuery)
                    .put("groupBy", groupBy)
                    .put("groupByFields", groupbyFields)
                    .build();

            String geometryNotNull1 = sqlDialect.getFunction(SQLFunctionName.IS_NOT_NULL).translate("${geometryField}");
            // Matching rn = 1 plus every group-by column picks one row per partition, so the join
            // does not multiply rows of t.
            return new StringTemplate("(${shapeQuery}) ${sub} ON ${sub}.rn = 1 AND ${joinSql}")
                    .put("baseQuery", baseQuery)
                    .put("shapeQuery", shapeQuery)
                    .put("joinSql", createJoinExpression(groupByFields, sub, "t"))
                    .put("geometryField", enquoter.enquote(geometryField.getInternalName()))
                    .put("geometryNotNull", geometryNotNull1)
                    .put("sub", sub)
                    .build();
        }).collect(Collectors.joining(" LEFT JOIN ", " LEFT JOIN ", ""));
        sql.append(subQueries);
        // Drops rows where any geometry column is null, with one IS NOT NULL test per geometry
        // field joined by AND.
        String geometryNotNull = geometryFields.stream().map(geometryField -> sqlDialect.getFunction(SQLFunctionName.IS_NOT_NULL).translate(enquoter.enquote(geometryField.getInternalName()))).collect(Collectors.joining(" AND ", " WHERE ", ""));
        sql.append(geometryNotNull);

        return sql.toString();
    }

    /**
     * For field a with sides s0 and t this gives s0.a = t.a; fields a and b give s0.a = t.a AND
     * s0.b = t.b.
     */
    private String createJoinExpression(Collection<FieldJDBC> groupBy, String left, String right) {
        // Join the two sides on equality of every group-by column
        return groupBy.stream()
                .map(field -> String.format("%2$s.%1$s = %3$s.%1$s",
                        enquoter.enquote(field.getInternalName()), left, right
                ))
                .collect(Collectors.joining(" AND "));
    }
}
