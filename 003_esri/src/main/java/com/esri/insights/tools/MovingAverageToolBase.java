/*
 * Builds a moving-average result by wrapping the input dataset's source query in SQL that averages
 * an aggregated value over a window of date-ordered rows. execute imports the dataset, resolves
 * the date field, the value field and an optional group-by field, and reserves an unused internal
 * name for the output column. It then replaces the entity type holding those fields with one that
 * also carries the new column, and passes the generated query and the full column list to
 * createDataset. Subclasses supply the dialect pieces: the source text, the aggregate expression,
 * field creation, name validation and the query-spec wrapping.
 */
package com.esri.insights.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.MovingAverageParameters;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.DatasetImporter;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SQLRunner;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class MovingAverageToolBase<F extends InternalField, D extends Dataset<F>, S extends SpatialReference, R extends SQLRunner, Q extends QuerySpec>
    implements Tool {

  protected final Dataset<? extends Field> inDataset;
  /**
   * Unwrapped once here, so every later call reads the same parameter object.
   */
  protected final MovingAverageParameters.Params params;
  protected final DatasetImporter<F, D, S, R, Q> datasetImporter;
  private final IdentifierEnquoter identifierEnquoter;

  public MovingAverageToolBase(
      Dataset<? extends Field> dataset,
      MovingAverageParameters params,
      DatasetImporter<F, D, S, R, Q> datasetImporter,
      IdentifierEnquoter identifierEnquoter) {
    this.inDataset = dataset;
    this.params = params.getParams();
    this.datasetImporter = datasetImporter;
    this.identifierEnquoter = identifierEnquoter;
  }

  @Override
  public void execute(
      ResultReceiver resultReceiver,
      ToolServices toolServices,
      CancellationService cancellationService) {

    // All later lookups use the dataset the importer returns, typed D, and not inDataset.
    D dataset =
        datasetImporter.importIfNotOwned(
            inDataset,
            resultReceiver,
            toolServices.getQueryServiceProvider(),
            cancellationService);

    // need dateField and targetField
    F dateField = dataset.getField(params.getDateField());
    F aggregateField = dataset.getField(params.getField());

    List<F> inFields = new ArrayList<>();
    inFields.add(dateField);
    inFields.add(aggregateField);

    String groupBy = params.getGroupBy();
    F groupByField = null;
    // The group-by field joins the list only when one is set, so the chosen entity type covers
    // every field the SQL reads.
    if (groupBy != null) {
      groupByField = dataset.getField(groupBy);
      inFields.add(groupByField);
    }

    // generate sql and new dataset
    Set<String> usedInternalNames =
        dataset
            .getFields()
            .stream()
            .map(InternalField::getInternalName)
            .collect(Collectors.toSet());

    String outFieldName = params.getOutField();

    // Only the internal name is checked against existing internal names, so the new column cannot
    // clash with one; the display name is kept as given.
    String outFieldInternalName = getValidFieldName(outFieldName, usedInternalNames);
    F movingAverageField = createField(outFieldName, outFieldInternalName);

    EntityType<F> targetEntityType = dataset.getEntityTypeForFields(inFields);

    List<F> resultFields = targetEntityType.getFields();
    // The moving-average field is appended after the entity type's existing fields, and the result
    // type keeps the same key fields.
    resultFields.add(movingAverageField);

    EntityType<F> resultEntityType =
        SharedEntityTypeUtil.generateEntityType(
            targetEntityType, targetEntityType.getKeyFieldNames(), resultFields);

    List<EntityType<F>> entityTypes =
        dataset
            .getEntityTypes()
            .stream()
            .map(
                e -> {
                  // Matching is by identity, so only the entity type instance found for the input
                  // fields is swapped; the others pass through in their original order.
                  if (e == targetEntityType) {
                    return resultEntityType;
                  } else {
                    return e;
                  }
                })
            .collect(Collectors.toList());

    Q querySpec =
        createSql(
            dataset,
            dateField.getInternalName(),
            groupByField != null ? groupByField.getInternalName() : null,
            outFieldInternalName,
            aggregateField);

    // These are the internal names of every field across all entity types, in order, including the
    // new moving-average column.
    List<String> columns =
        entityTypes
            .stream()
            .map(EntityType::getFields)
            .flatMap(Collection::stream)
            .map(InternalField::getInternalName)
            .collect(Collectors.toList());

    dataset = createDataset(dataset, entityTypes, querySpec, columns);

    resultReceiver.update(dataset);
  }

  private Q createSql(
      D dataset,
      String dateFieldInternalName,
      @Nullable String groupByFieldInternalName,
      String outFieldInternalName,
      F aggregateField) {

    String partitionBy = "";
    String groupByCondition = "";
    String groupBy = "";
    // Aliases are checked against this set, which starts with the output name and grows after each
    // alias is chosen, so the aggregate alias, the date alias and the output column never share a
    // name.
    Set<String> subQueryUsedFieldNames = new HashSet<>(Set.of(outFieldInternalName));

    if (groupByFieldInternalName != null) {
      groupBy = enquote(groupByFieldInternalName);
      partitionBy = MessageFormat.format("partition by {0}", groupBy);
      groupByCondition = MessageFormat.format("and t.{0} = f.{0}", groupBy);
      // The leading comma lets the same text follow both the select items and the group-by
      // expression; it stays empty when there is no group-by field.
      groupBy = ", " + groupBy;

      subQueryUsedFieldNames.add(groupByFieldInternalName);
    }

    // For an internal name "sales", the alias starts as "sales_aggregate", and getValidFieldName
    // may change it if that name is taken.
    String aggregateFunctionAlias =
        getValidFieldName(aggregateField.getInternalName() + "_aggregate", subQueryUsedFieldNames);
    subQueryUsedFieldNames.add(aggregateFunctionAlias);

    String dateAlias =
        getValidFieldName(dateFieldInternalName + "_castedDate", subQueryUsedFieldNames);
    subQueryUsedFieldNames.add(dateAlias);

    String tableAlias = "a";

    String aggregateFunction =
        getAggregateFunction(params.getType(), aggregateField, aggregateFunctionAlias, tableAlias);

    // The raw alias "a" goes to getAggregateFunction, while the quoted form is what appears in the
    // SQL.
    String enquotedTableAlias = enquoteConnectorSpecificTableAlias(tableAlias);

    // This yields "CAST (<alias>.${dateField} as DATE)", with the placeholder left for
    // StringTemplate to fill with the quoted date field.
    String tableAliasCastedDate = getCastedDateWithAliasPrefix("dateField", enquotedTableAlias);

    // The innermost query groups source rows by cast date (and group field) and computes one
    // aggregate per date. The middle query averages that aggregate over a row window within each
    // partition. The outer query left joins every source row to its date's average. The window
    // counts grouped date rows, not calendar days: with 2 preceding and 0 following, it averages
    // the current date and the two prior dates present, however far apart they are.
    String sql =
        new StringTemplate(
                "select t.*, f.${movAvgAlias} from (${source}) t left join ( select ${castedDateAlias}, avg(${aggregateFunctionAlias})"
                    + " over(${partitionBy} order by ${castedDateAlias} rows between ${precedingDays} preceding"
                    + " and ${followingDays} following ) as ${movAvgAlias} ${groupByField} from ( select "
                    + tableAliasCastedDate
                    + " as ${castedDateAlias}, ${aggregateFunction} ${groupByField}"
                    + " from (${source}) ${tableAlias} group by "
                    + tableAliasCastedDate
                    + " ${groupByField}) p"
                    + " ) f on "
                    + getCastedDateWithAliasPrefix("dateField", "t")
                    + " = f.${castedDateAlias} ${groupByCondition}")
            .put("movAvgAlias", enquote(outFieldInternalName))
            .put("dateField", enquote(dateFieldInternalName))
            .put("source", getSource(dataset))
            .put("aggregateFunctionAlias", enquote(aggregateFunctionAlias))
            .put("precedingDays", params.getPreviousDays())
            .put("followingDays", params.getFollowingDays())
            .put("partitionBy", partitionBy)
            .put("groupByField", groupBy)
            .put("aggregateFunction", aggregateFunction)
            .put("tableAlias", enquotedTableAlias)
            .put("groupByCondition", groupByCondition)
            .put("castedDateAlias", enquote(dateAlias))
            .build();

    return buildQuerySpec(dataset, sql);
  }

  protected String enquoteConnectorSpecificTableAlias(String tableAlias) {
    return identifierEnquoter.enquote(tableAlias);
  }

  /**
   * For ("dateField", "t") this returns "CAST (t.${dateField} as DATE)", so the outer join
   * compares dates the same way the inner grouping does.
   */
  protected String getCastedDateWithAliasPrefix(String label, String alias) {
    return String.format("CAST (%s.${%s} as DATE)", alias, label);
  }

  protected abstract Q buildQuerySpec(D dataset, String sql);

  protected abstract String getSource(D dataset);

  protected String enquote(String fieldName) {
    return identifierEnquoter.enquote(fieldName);
  }

  /**
   * The result is placed as a select item in a query grouped by cast date, and the middle query
   * reads it by the quoted alias, so it must be an aggregate expression named with that alias.
   */
  protected abstract String getAggregateFunction(
      StatisticType type, F field, String alias, String tableAlias);

  protected abstract F createField(String name, String internalName);

  protected abstract D createDataset(
      D dataset, List<EntityType<F>> entityTypes, Q querySpec, List<String> columns);

  /**
   * Must return a name absent from usedNames. In createSql each returned name is then added to the
   * set by the caller.
   */
  protected abstract String getValidFieldName(String name, Set<String> usedNames);
}
