/*
 * Adds a moving-average column to a JDBC dataset by generating SQL; no query is run here. execute
 * resolves the date, value and optional group-by fields, obtains an internal name for the new
 * DOUBLE column, and swaps the entity type holding those fields for a copy that carries it. It
 * then passes the rebuilt dataset to the receiver. createSql nests three selects: rows are
 * aggregated per cast date (and group), a dialect sliding-average window runs over those per-date
 * values, and the result is left-joined back onto every source row.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.MovingAverageParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.connector.jdbc.services.InternalFieldNameServiceJDBC;
import com.esri.insights.connector.jdbc.tools.toolutils.AggregateUtils;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.IdentifierEnquoter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Computes sliding average value for continuous time interval. Sliding average is averaged over RANGE or PARTITIONED RANGE,
 * using {@link SQLFunctionName#SLIDING_AVG} and {@link SQLFunctionName#PARTITIONED_SLIDING_AVG} respectively.
 */
public class MovingAverageTool implements Tool {

    private final DatasetJDBC dataset;
    private final MovingAverageParameters.Params params;
    private final SQLDialect sqlDialect;
    private final IdentifierEnquoter enquoter;

    public MovingAverageTool(DatasetJDBC dataset, MovingAverageParameters params, SQLDialect sqlDialect) {
        this.dataset = dataset;
        this.params = params.getParams();
        this.sqlDialect = sqlDialect;
        this.enquoter = sqlDialect.getIdentifierEnquoter();
    }

    /**
     * The column list is every field's internal name across all entity types, in their order, so
     * it includes the new output column. The query becomes a new SQL source layered on the input
     * dataset's source, and relationships are recomputed for the new entity types.
     */
    private DatasetJDBC createDataset(List<EntityType<FieldJDBC>> entityTypes, QuerySpecification query) {
        List<String> columns = entityTypes.stream()
                .map(EntityType::getFields)
                .flatMap(Collection::stream)
                .map(FieldJDBC::getInternalName)
                .collect(Collectors.toList());
        SourceSqlJDBC source = new SourceSqlJDBC(query, columns, dataset.getSource());
        return new DatasetJDBC.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(entityTypes)
                .withState(dataset.getState())
                .withRelationships(CardinalityService.getUpdatedRelationships(dataset.getRelationships(), entityTypes))
                .withCreated(dataset.getCreated())
                .withSource(source)
                .build();
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // inFields holds the date and value fields, plus the group-by field only when a group-by
        // name is given.
        FieldJDBC dateField = dataset.getField(params.getDateField());
        FieldJDBC aggregateField = dataset.getField(params.getField());
        List<FieldJDBC> inFields = new ArrayList<>();
        inFields.add(dateField);
        inFields.add(aggregateField);
        String groupBy = params.getGroupBy();
        FieldJDBC groupByField = null;
        if (groupBy != null) {
            groupByField = dataset.getField(groupBy);
            inFields.add(groupByField);
        }
        List<FieldJDBC> datasetFields = dataset.getFields();
        String outFieldName = params.getOutField();
        // This one name-service instance also produces the aggregate and date aliases in
        // createSql, and it is seeded with the dataset's current fields.
        InternalFieldNameServiceJDBC nameService = new InternalFieldNameServiceJDBC(datasetFields, sqlDialect);
        String outFieldInternalName = nameService.generateInternalName(outFieldName);
        FieldJDBC movingAverageField = createField(outFieldName, outFieldInternalName);
        // Only the entity type holding all input fields gains the new column, and it keeps its key
        // fields; the list returned by getFields is appended to directly.
        EntityType<FieldJDBC> targetEntityType = dataset.getEntityTypeForFields(inFields);
        List<FieldJDBC> resultFields = targetEntityType.getFields();
        resultFields.add(movingAverageField);
        EntityType<FieldJDBC> resultEntityType = SharedEntityTypeUtil.generateEntityType(targetEntityType, targetEntityType.getKeyFieldNames(), resultFields);
        // Matching is by reference, so the other entity types pass through unchanged and in their
        // original order.
        List<EntityType<FieldJDBC>> entityTypes = dataset.getEntityTypes().stream().map(e -> {
            if (e == targetEntityType) {
                return resultEntityType;
            }
            return e;
        }).collect(Collectors.toList());
        QuerySpecification querySpec = createSql(dateField.getInternalName(), groupByField != null ? groupByField.getInternalName() : null, outFieldInternalName,
                aggregateField, nameService, datasetFields);
        resultReceiver.update(createDataset(entityTypes, querySpec));
    }

    private QuerySpecification createSql(String dateFieldInternalName, @Nullable String groupByFieldInternalName, String outFieldInternalName, FieldJDBC aggregateField, InternalFieldNameServiceJDBC nameService, List<FieldJDBC> datasetFields) {
        // Both strings stay empty without a group-by, so the ${groupByField} and
        // ${groupByCondition} placeholders drop out. For a group-by column region with an enquoter
        // that wraps in double quotes, groupBy becomes , "region" and groupByCondition becomes and
        // t."region" = f."region". That adds the column to the inner selects, the grouping and the
        // join.
        String groupByCondition = "";
        String groupBy = "";
        if (groupByFieldInternalName != null) {
            groupBy = enquoter.enquote(groupByFieldInternalName);
            groupByCondition = MessageFormat.format("and t.{0} = f.{0}", groupBy);
            groupBy = ", " + groupBy;
        }
        String aggregateFunctionAlias = nameService.generateInternalName(aggregateField.getInternalName() + "_aggregate");
        String dateAlias = nameService.generateInternalName(dateFieldInternalName + "_castedDate");
        // The parameters choose the per-date statistic, so the window averages that statistic
        // rather than raw values; AggregateUtils renders it against table alias a.
        Statistic statistic = new Statistic(params.getType(), params.getField(), aggregateFunctionAlias);
        String enquotedTableAlias = enquoter.enquote("a");
        String aggregateFunction = AggregateUtils.getStatisticsSql(
                dataset,
                Collections.singleton(statistic),
                enquotedTableAlias,
                nameService.fieldNameToInternalName(),
                sqlDialect);
        String dateType = sqlDialect.getColumnTypes().get(SQLParameterType.DATE);
        // The literal ${dateField} placeholder is left inside this cast and is only filled when
        // the final StringTemplate is built, so the string is only valid when spliced into that
        // template.
        String tableAliasCastedDate = sqlDialect
                .getFunction(SQLFunctionName.CAST).translate(enquotedTableAlias + ".${dateField}", dateType);
        String castedAggregateToFloat = sqlDialect
                .getFunction(SQLFunctionName.CAST).translate(enquoter.enquote(aggregateFunctionAlias), sqlDialect.getColumnTypes().get(SQLParameterType.FLOAT));
        String movingAvg;
        // Both variants take previousDays and followingDays as the window bounds around each cast
        // date. The partitioned one also gets the quoted group-by column so the window is computed
        // within each group.
        if (groupByFieldInternalName == null) {
            movingAvg = sqlDialect.createSql(SQLFunctionName.SLIDING_AVG, castedAggregateToFloat, enquoter.enquote(dateAlias),
                    params.getPreviousDays(), params.getFollowingDays());
        } else {
            movingAvg = sqlDialect.createSql(SQLFunctionName.PARTITIONED_SLIDING_AVG, castedAggregateToFloat, enquoter.enquote(groupByFieldInternalName), enquoter.enquote(dateAlias),
                    params.getPreviousDays(), params.getFollowingDays());
        }
        // Read inside out: the innermost select groups source rows under alias a by cast date (and
        // group), and p applies the sliding average to those rows. f is then left-joined onto
        // source rows t on the cast date (and group). Every source row is kept, and one with no
        // matching date in f gets a null moving average.
        String sql = new StringTemplate("select t.*, f.${movAvgAlias} from (${source}) t left join ( "
                + "select ${castedDateAlias}, ${movingAvg} as ${movAvgAlias} ${groupByField} from ( "
                + "select " + tableAliasCastedDate + " as ${castedDateAlias}, ${aggregateFunction} ${groupByField} from (${source}) ${tableAlias} "
                + "group by " + tableAliasCastedDate + " ${groupByField}) p ) f on "
                + sqlDialect.getFunction(SQLFunctionName.CAST).translate("t.${dateField}", dateType) + " = f.${castedDateAlias} ${groupByCondition}")
                .put("movingAvg", movingAvg)
                .put("movAvgAlias", enquoter.enquote(outFieldInternalName))
                .put("dateField", enquoter.enquote(dateFieldInternalName))
                .put("source", dataset.getQuerySpecification(datasetFields, enquoter).getTableSource())
                .put("groupByField", groupBy)
                .put("aggregateFunction", aggregateFunction)
                .put("tableAlias", enquotedTableAlias)
                .put("groupByCondition", groupByCondition)
                .put("castedDateAlias", enquoter.enquote(dateAlias))
                .build();
        return QuerySpecification.newInstance(sql, dataset.getQuerySpecification(enquoter));
    }

    /**
     * The display name doubles as the alias; the generated internal name is the one used in SQL.
     */
    private FieldJDBC createField(String name, String internalName) {
        return new FieldJDBC.Builder<>(name, FieldType.DOUBLE)
                .withInternalName(internalName)
                .withAlias(name)
                .build();
    }
}
