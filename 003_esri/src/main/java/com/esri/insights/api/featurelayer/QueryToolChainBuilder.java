/*
 * Builds the ordered list of analysis tools that carries out a feature-layer query. Each tool
 * reads the output dataset of the tool before it, starting from the given dataset id or from the
 * last supplied input tool. build appends an optional filter stage for the where clause and map
 * geometry, then at most one calc or aggregate stage chosen by boxSize and the return flags.
 * Count, extent and bin stages set clearQueryFields, after which getOutFields and getOrderByFields
 * return empty lists, so those getters are meaningful only after build. Every new tool gets a
 * random UUID as its output dataset id.
 */
package com.esri.insights.api.featurelayer;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.AggregateParameters;
import com.esri.insights.api.analysis.CalcFieldParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.utils.GeometryUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class QueryToolChainBuilder {

    private final String datasetId;
    private final QueryParameters queryParameters;
    private final Dataset dataset;
    private final List<ToolParameters> inputToolParameters;

    /**
     * Stays false until build picks a stage whose output no longer has the requested fields.
     */
    private boolean clearQueryFields;
    /**
     * Taken from the query parameters at construction; the getters return copies of it.
     */
    private List<String> outFields;
    private List<OrderBy> orderByFields;

    public QueryToolChainBuilder(Dataset dataset, String datasetId, QueryParameters queryParameters,
                                 List<ToolParameters> inputToolParameters) {
        this.dataset = dataset;
        this.datasetId = datasetId;
        this.queryParameters = queryParameters;
        this.inputToolParameters = ListUtils.newList(inputToolParameters);
        this.outFields = queryParameters.getOutFields();
        this.orderByFields = queryParameters.getOrderByFields();
    }

    /**
     * Builds a single aggregate with one COUNT statistic whose output is named "COUNT", the key
     * QueryResult.buildCount reads. Callers pass a null field when no single field applies.
     */
    private static List<ToolParameters> getCountTools(String inDataset, final String field) {

        Statistic count = new Statistic(StatisticType.COUNT, field, StatisticType.COUNT.name());
        final AggregateParameters.Params params = new AggregateParameters.Params(inDataset,
            Collections.singletonList(count),
            new ArrayList<>(), new ArrayList<>());

        return new ArrayList<>(Arrays.asList(new AggregateParameters(newOutDatasetId(), params)));
    }

    private static Geometry expandToBinExtent(MapGeometry mapGeometry, double boxSize) {
        final Envelope env = new Envelope();
        mapGeometry.getGeometry().queryEnvelope(env);

        com.esri.core.geometry.SpatialReference sref = mapGeometry.getSpatialReference();
        // Snaps the envelope outward to multiples of boxSize and clamps each side to the spatial
        // reference's full world extent. For example, with boxSize 100, xmin -130 becomes
        // floor(-1.3)*100 = -200 and xmax 370 becomes 400. The map geometry must carry a spatial
        // reference.
        double newXMin = Math.floor(env.getXMin() / boxSize) * boxSize;
        newXMin = newXMin < sref.getFullWorldExtent().xmin ? sref.getFullWorldExtent().xmin : newXMin;
        double newXMax = Math.ceil(env.getXMax() / boxSize) * boxSize;
        newXMax = newXMax > sref.getFullWorldExtent().xmax ? sref.getFullWorldExtent().xmax : newXMax;
        double newYMin = Math.floor(env.getYMin() / boxSize) * boxSize;
        newYMin = newYMin < sref.getFullWorldExtent().ymin ? sref.getFullWorldExtent().ymin : newYMin;
        double newYMax = Math.ceil(env.getYMax() / boxSize) * boxSize;
        newYMax = newYMax > sref.getFullWorldExtent().ymax ? sref.getFullWorldExtent().ymax : newYMax;

        return GeometryUtils.createPolygon(newXMin, newYMin, newXMax, newYMax);
    }

    public static FilterParams.Spatial.Operator fromSpatialRel(SpatialRel rel) {
        // Operators are matched by the relation's string name, and an unknown name throws. WITHIN
        // and CONTAINS are swapped, which reverses which side of the relation the query geometry
        // stands on; every other operator passes through unchanged.
        FilterParams.Spatial.Operator operator = FilterParams.Spatial.Operator.fromString(rel.toString());

        if (operator == null) {
            throw new UnsupportedOperationException("Unknown SpatialRel type for QueryToolChainBuilder");
        } else {
            if (operator == FilterParams.Spatial.Operator.WITHIN) {
                operator = FilterParams.Spatial.Operator.CONTAINS;
            } else if (operator == FilterParams.Spatial.Operator.CONTAINS) {
                operator = FilterParams.Spatial.Operator.WITHIN;
            }
        }
        return operator;
    }

    private static String newOutDatasetId() {
        // A fresh random id for each tool's output keeps the chained datasets distinct.
        return UUID.randomUUID().toString();
    }

    public List<String> getOutFields() {
        // Returns a new empty list after a count, extent or bin stage was chosen; otherwise
        // returns a copy of the fields read at construction.
        return clearQueryFields ? new ArrayList<>() : new ArrayList<>(outFields);
    }

    public List<OrderBy> getOrderByFields() {
        return clearQueryFields ? new ArrayList<>() : new ArrayList<>(orderByFields);
    }

    public List<ToolParameters> build() {

        // 1. init
        String inDatasetId = datasetId;
        // Starts from the caller's tools so the query stages extend an existing chain.
        List<ToolParameters> toolParameters = new ArrayList<>(inputToolParameters);

        if (ListUtils.isNotEmpty(toolParameters)) {
            // With prior tools, the query reads the last tool's output instead of the raw dataset.
            inDatasetId = Iterables.getLast(toolParameters).getOutDataset();
        }

        // 2. build query toolchain
        if (queryParameters.hasWhere() || queryParameters.hasMapGeometry()) {
            // The filter stage comes first so every later aggregate works only on matching rows.
            toolParameters.addAll(getQueryTools(inDatasetId));
            inDatasetId = Iterables.getLast(toolParameters).getOutDataset();
        }

        // 3. process returnXXX flags
        if (queryParameters.hasBoxSize()) {
            // At most one branch runs. The order parallels QueryResult.generate, which decodes the
            // output of the chosen stage. Distinct values and out statistics leave the query
            // fields in place, and when no flag applies nothing beyond the filter is added.
            toolParameters.addAll(getQueryBins(inDatasetId));
            clearQueryFields = true;
        } else if (queryParameters.isReturnCountOnly() && queryParameters.isReturnExtentOnly()) {
            toolParameters.addAll(getCountAndExtentTools(inDatasetId));
            clearQueryFields = true;
        } else if (queryParameters.isReturnCountOnly() && queryParameters.isReturnDistinctValues()) {
            toolParameters.addAll(getCountDistinctTools(inDatasetId));
            clearQueryFields = true;
        } else if (queryParameters.isReturnDistinctValues()) {
            toolParameters.addAll(getDistinctTools(inDatasetId));
        } else if (queryParameters.isReturnCountOnly()) {
            toolParameters.addAll(getReturnCountOnly(inDatasetId));
            clearQueryFields = true;
        } else if (queryParameters.isReturnExtentOnly()) {
            toolParameters.addAll(getExtentTools(inDatasetId));
            clearQueryFields = true;
        } else if (queryParameters.hasOutStatistics()) {
            toolParameters.addAll(getOutStatisticsTools(inDatasetId));
        }

        return toolParameters;
    }


    private List<ToolParameters> getReturnCountOnly(String inDataset) {

        // 1. get count of all fields
        if (queryParameters.getOutFields().isEmpty()) {
            // With no out fields, the tool counts rows.
            return getCountTools(inDataset, null);
        }

        // 2. get number of entities
        long totalEntities = queryParameters.getOutFields().stream().map(dataset::getField)
            .map(dataset::getEntityTypeForField).distinct().count();

        // 3. check if request has multi-entity fields
        if (totalEntities > 1) {
            // Fields spread over more than one entity type also fall back to a row count. For
            // example, two fields of one entity type give a count of the first field, while fields
            // of two types give a row count.
            return getCountTools(inDataset, null);
        }

        // 4. get count
        final AggregateParameters.Params params = new AggregateParameters.Params(inDataset, Collections.singletonList(
            new Statistic(StatisticType.COUNT, queryParameters.getOutFields().get(0), StatisticType.COUNT.name())),
            new ArrayList<>(), new ArrayList<>());

        return new ArrayList<>(Arrays.asList(new AggregateParameters(newOutDatasetId(), params)));
    }

    // count(distinct name)
    private List<ToolParameters> getCountDistinctTools(String inDataset) {

        // Zero fields gives a row count, and one field gives a single COUNT_DISTINCT statistic.
        // Two or more fields chain a distinct group-by with a row count of its output, which
        // counts distinct combinations: for example, fields a and b are grouped by a,b and then
        // the groups are counted.
        if (queryParameters.getOutFields().isEmpty()) {
            return getCountTools(inDataset, null);
        }

        if (queryParameters.getOutFields().size() == 1) {
            return getCountDistinctStatistic(inDataset);
        }

        final List<ToolParameters> params = new ArrayList<>();

        // get distinct
        params.addAll(getDistinctTools(inDataset));
        // get count of distinct
        params.addAll(getCountTools(Iterables.getLast(params).getOutDataset(), null));

        return params;
    }

    private List<ToolParameters> getCountDistinctStatistic(String inDataset) {

        // Repeats the single-field precondition in case of a direct call.
        if (queryParameters.getOutFields().size() != 1) {
            throw new UnsupportedOperationException("count distinct statistic supports single outField");
        }

        // Statistic
        String field = queryParameters.getOutFields().get(0);
        // The output is named "COUNT" instead of COUNT_DISTINCT so QueryResult.buildCount finds
        // it.
        Statistic countDistinct = new Statistic(StatisticType.COUNT_DISTINCT, field, StatisticType.COUNT.name());

        // AggregateParams
        final AggregateParameters.Params params = new AggregateParameters.Params(inDataset,
            Collections.singletonList(countDistinct), new ArrayList<>(), new ArrayList<>());

        return new ArrayList<>(Arrays.asList(new AggregateParameters(newOutDatasetId(), params)));
    }

    // calculate distinct values in requested fields
    private List<ToolParameters> getDistinctTools(String inDataset) {

        // With no fields nothing is added, and the previous stage's output stays the result.
        if (queryParameters.getOutFields().isEmpty()) {
            return new ArrayList<>();
        }


        // Distinct values are computed as an aggregate without statistics that groups by the
        // non-geometry fields; geometry fields go in the separate last list. Each field is looked
        // up in the dataset twice, once for each filter.
        final AggregateParameters.Params params = new AggregateParameters.Params(inDataset,
            new ArrayList<>(), queryParameters.getOutFields().stream()
            // filter non-geometry
            .filter(f -> dataset.getField(f).getType() != FieldType.GEOMETRY).collect(Collectors.toList()),
            queryParameters.getOutFields().stream()
                // filter geometry
                .filter(f -> dataset.getField(f).getType() == FieldType.GEOMETRY).collect(Collectors.toList()));

        return new ArrayList<>(Arrays.asList(new AggregateParameters(newOutDatasetId(), params)));
    }

    private List<ToolParameters> getExtentTools(String inDataset) {

        com.esri.insights.api.analysis.Field geometry = queryParameters.getOutFieldGeometry();
        // Names the output after the statistic type, the key QueryResult.buildSpatialExtent reads.
        Statistic extent =
            new Statistic(StatisticType.SPATIAL_EXTENT, geometry.getName(), StatisticType.SPATIAL_EXTENT.name());

        final AggregateParameters.Params params = new AggregateParameters.Params(inDataset,
            Collections.singletonList(extent),
            new ArrayList<>(), new ArrayList<>());

        return new ArrayList<>(Arrays.asList(new AggregateParameters(newOutDatasetId(), params)));
    }

    private List<ToolParameters> getCountAndExtentTools(String inDataset) {

        com.esri.insights.api.analysis.Field geometryField = queryParameters.getOutFieldGeometry();
        List<Statistic> statistics = new ArrayList<>();
        // Both statistics share one aggregate so their values land in the same row, which
        // QueryResult.buildCountAndExtent reads.
        statistics.add(new Statistic(StatisticType.COUNT, null, StatisticType.COUNT.name()));
        statistics.add(new Statistic(StatisticType.SPATIAL_EXTENT, geometryField.getName(),
            StatisticType.SPATIAL_EXTENT.name()));

        final AggregateParameters.Params params = new AggregateParameters.Params(inDataset, statistics,
            new ArrayList<>(), new ArrayList<>());

        return new ArrayList<>(Arrays.asList(new AggregateParameters(newOutDatasetId(), params)));
    }

    // pass-through
    private List<ToolParameters> getOutStatisticsTools(String inDataset) {
        // Each requested statistic is rebuilt as an analysis Statistic and grouped by the
        // request's group-by fields; QueryResult returns the output as is.
        List<Statistic> statistics = queryParameters.getOutStatistics().stream()
            .map(s -> new Statistic(s.getType(), s.getField(), s.getOutField())).collect(Collectors.toList());
        final AggregateParameters.Params params = new AggregateParameters.Params(inDataset, statistics,
            queryParameters.getGroupByFieldsForStatistics(), new ArrayList<>());
        return new ArrayList<>(Arrays.asList(new AggregateParameters(newOutDatasetId(), params)));
    }

    private List<ToolParameters> getQueryBins(String inDataset) {

        com.esri.insights.api.analysis.Field geometryField = queryParameters.getOutFieldGeometry();

        // supported only for points geometries
        if (!(((GeometryField<?>) geometryField).getGeometryType() == GeometryType.POINT)) {
            // Binning needs point geometry because the calculations use POINTX and POINTY; the
            // cast requires a GeometryField.
            throw new UnsupportedOperationException("Invalid geometry type for QueryBins");
        }

        // create gridX calc
        final String gridXCalc = StringTemplate.format("FLOOR(POINTX(${shape})/${boxSize})")
            .put("shape", geometryField.getName()).put("boxSize", queryParameters.getBoxSize()).build();
        // create gridY calc
        final String gridYCalc = StringTemplate.format("FLOOR(POINTY(${shape})/${boxSize})")
            .put("shape", geometryField.getName()).put("boxSize", queryParameters.getBoxSize()).build();

        // These names must match the attribute keys QueryResult.generateBinGeometry reads.
        final String gridX = "gridX";
        final String gridY = "gridY";

        final List<CalcFieldParameters.Params.Calculation> calculations = new ArrayList<>();
        calculations.add(new CalcFieldParameters.Params.Calculation(gridXCalc, gridX));
        calculations.add(new CalcFieldParameters.Params.Calculation(gridYCalc, gridY));

        // aggregate bins
        final CalcFieldParameters.Params calcParams = new CalcFieldParameters.Params(inDataset, calculations);
        final List<ToolParameters> toolParameters = new ArrayList<>();
        // Two stages: the calc tool adds the grid indices, then the aggregate groups by them. For
        // example, the point (250, -30) with boxSize 100 lands in gridX 2, gridY -1.
        toolParameters.add(new CalcFieldParameters(newOutDatasetId(), calcParams));

        // The out statistics apply per bin; with none, the aggregate only groups.
        final List<Statistic> statistics = queryParameters.getOutStatistics().stream()
            .map(s -> new Statistic(s.getType(), s.getField(), s.getOutField())).collect(Collectors.toList());

        final List<String> groupBy = new ArrayList<>();
        groupBy.add(gridX);
        groupBy.add(gridY);

        // AggregateParams
        final AggregateParameters.Params aggParams =
            new AggregateParameters.Params(Iterables.getLast(toolParameters).getOutDataset(),
                statistics, groupBy, new ArrayList<>());

        toolParameters.add(new AggregateParameters(newOutDatasetId(), aggParams));
        return toolParameters;
    }

    private List<ToolParameters> getQueryTools(String inDataset) {

        final List<FilterParams.Condition> filters = new ArrayList<>();

        // 1. add where clause
        if (queryParameters.hasWhere()) {
            // create where clause
            final FilterParams.ExpressionFilter exprFilter = new FilterParams.ExpressionFilter(queryParameters.getWhere(), true);
            // The where clause becomes an expression filter that is combined later.
            filters.add(exprFilter);
        }

        // The expansion below replaces the geometry on the MapGeometry held by the query
        // parameters, so the change is visible to every later reader of those parameters.
        if (queryParameters.getMapGeometry() != null) {

            MapGeometry mapGeometry = queryParameters.getMapGeometry();
            // 2. expand shape if hasBoxSize
            if (queryParameters.hasBoxSize()) {
                // Enlarges the filter to whole bins so points in partly covered edge bins are
                // still counted.
                mapGeometry.setGeometry(expandToBinExtent(mapGeometry, queryParameters.getBoxSize()));
            }

            // 3. create spatial filter
            com.esri.insights.api.analysis.Field geometryField = queryParameters.getOutFieldGeometry();
            // Filters on the output geometry field using the mapped spatial operator.
            FilterParams.Spatial.Operator operator = fromSpatialRel(queryParameters.getSpatialRel());
            final FilterParams.Spatial spatialFilter = new FilterParams.Spatial(geometryField.getName(), operator, mapGeometry, null);

            // 4. return if where clause is empty
            if (filters.isEmpty()) {
                // filter
                FilterParams params = new FilterParams(spatialFilter, inDataset);
                // A spatial-only query uses the spatial filter directly, without a compound
                // wrapper.
                return new ArrayList<>(Arrays.asList(new FilterParameters(newOutDatasetId(), params)));
            } else {
                // 5. add spatial filter
                filters.add(spatialFilter);
            }
        }

        // 6. default filter params
        final FilterParams params = new FilterParams(new FilterParams.Compound(filters, FilterParams.Compound.Operator.AND), inDataset);
        // The where filter and any spatial filter are joined with AND; a where-only query becomes
        // a compound of one condition.
        return new ArrayList<>(Arrays.asList(new FilterParameters(newOutDatasetId(), params)));
    }

}
