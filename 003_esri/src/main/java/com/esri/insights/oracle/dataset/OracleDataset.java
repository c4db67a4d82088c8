/*
 * Oracle dataset that holds a SQL source and derives per-entity-type queries from it. The
 * constructor makes sure the source is SQL. Without a source it builds one from the builder's
 * querySpec and every field's internal name. With a table source plus a querySpec it wraps the
 * table as the base of a new SQL source. The getQuerySpec overloads wrap the source query as a
 * subquery: a dataset with a single entity type simply selects keys and requested fields. Datasets
 * with several entity types go through getQuerySpecWithPartition, which uses ROW_NUMBER to keep
 * one row per partition. getKeyFields and getPartitionFields choose the partition columns.
 */
package com.esri.insights.oracle.dataset;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.analysis.AbstractDataset;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@ResultType(name = "oracle-dataset")
@JsonDeserialize(builder = OracleDataset.Builder.class)
public class OracleDataset extends AbstractDataset<OracleField> {

  public OracleDataset(OracleDataset.Builder builder) {
    super(builder);
    // The column list is built from all entity types' fields in order. If querySpec was also not
    // set, it is passed on as null.
    if (this.source == null) {
      List<String> columns = super.getEntityTypes().stream()
          .map(EntityType::getFields)
          .flatMap(Collection::stream)
          .map(OracleField::getInternalName)
          .collect(Collectors.toList());
      this.source = new OracleSourceSql(builder.querySpec, columns, null/*since this source is new, it has no base source*/);
    } else if (this.source instanceof OracleSourceTable && builder.querySpec != null) {
      // The table's own columns are reused, and the table source becomes the base of the new SQL
      // source.
      this.source = new OracleSourceSql(builder.querySpec, ((OracleSourceTable) this.source).getColumns(), this.source);
    }
  }

  @Override
  public SourceDatabase<QuerySpecification> getSource() {
    return (SourceDatabase<QuerySpecification>) this.source;
  }

  public QuerySpecification getQuerySpec() {
    // The source query, with identifiers quoted by the Oracle enquoter.
    return getSource().getQuerySpec(IdentifierEnquoterOracle.ENQUOTER);
  }

  public QuerySpecification getQuerySpec(EntityType<OracleField> entityType, Collection<OracleField> fields) {
    return getQuerySpec(entityType, fields, Collections.emptyList());
  }

  public QuerySpecification getQuerySpec(EntityType<OracleField> entityType, Collection<OracleField> fields, Collection<OracleField> groupByFields) {
    final List<EntityType<OracleField>> allEntityTypes = getEntityTypes();
    // With one entity type, entityType and groupByFields are ignored. Empty fields return the
    // source query as is. Otherwise keys [ID] and fields [NAME] give SELECT <ID>,<NAME> FROM
    // (<source>) p, with each internal name enquoted and the source spec passed as base.
    if (allEntityTypes.size() == 1) {
      if (fields.isEmpty()) {
        return getQuerySpec();
      } else {
        return QuerySpecification.newInstance(
            String.format("SELECT %s FROM (%s) p", ListUtils.merge(allEntityTypes.get(0).getKeyFields(getFields()), fields).stream()
                .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()))
                .collect(Collectors.joining(",")), getQuerySpec().getTableSource()),
            getQuerySpec());
      }
    }
    return getQuerySpecWithPartition(entityType, fields, groupByFields);
  }

  public QuerySpecification getQuerySpecWithPartition(EntityType<OracleField> entityType, Collection<OracleField> fields,
                                                      Collection<OracleField> groupByFields) {
    List<OracleField> relatedFields = getRelatedFields(entityType);
    // An empty request means every field related to the entity type. Any requested field outside
    // that set raises InsightsException.
    if (fields.isEmpty()) {
      fields = relatedFields;
    } else if (fields.stream().anyMatch(f -> !relatedFields.contains(f))) {
      throw InsightsException.unknown("One or more fields are not related to entity type");
    }
    // Keys are chosen from the request before the merge, so another entity type's keys count only
    // if the caller asked for all of them.
    List<OracleField> keyFields = getKeyFields(entityType, fields);
    Set<String> partitionFields = getPartitionFields(keyFields, groupByFields);
    // merge with keys
    fields = ListUtils.merge(entityType.getKeyFields(getFields()), fields);

    // The inner query drops rows whose key fields are all null; they are joined with OR, so one
    // non-null key keeps the row. It then numbers rows within each partition, and the outer query
    // keeps rownumber 1. Because the ORDER BY repeats the partition columns, which row survives is
    // not fixed. Example: three rows with CUST_ID 7 become one.
    return QuerySpecification.newInstance(
            StringTemplate.format("SELECT ${fields} FROM (SELECT ${fields}, ROW_NUMBER() OVER(PARTITION BY ${partitionFields} ORDER BY " +
                            "${partitionFields}) rownumber " +
                            "FROM (${query}) basequery WHERE  ${keysNotNull}) p " +
                            "WHERE rownumber = 1")
                .put("partitionFields", partitionFields.stream()
                    .map(IdentifierEnquoterOracle.ENQUOTER::enquote)
                    .collect(Collectors.joining(",")))
                .put("fields", fields.stream()
                    .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()))
                    .collect(Collectors.joining(",")))
                .put("query", getQuerySpec().getTableSource())
                .put("keysNotNull", keyFields.stream()
                    .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()) + " IS NOT NULL")
                    .collect(Collectors.joining(" OR ")))

                .build(),
            getQuerySpec());
  }

  /**
   * Returns the entity type's own key fields plus the keys of each other entity type whose key
   * names are all among the requested names. Example: A keyed by A_ID, B by B_ID. Requesting
   * [A_ID, B_ID, X] gives [A_ID, B_ID], while [X] gives [A_ID]. Matching uses field names, whereas
   * the queries use internal names.
   */
  public List<OracleField> getKeyFields(EntityType<OracleField> entityType, Collection<OracleField> fields) {
    Set<String> requestedFields = fields.stream().map(AbstractField::getName).collect(Collectors.toSet());
    List<OracleField> otherKeyFieldsRequested = getEntityTypes().stream().filter(e -> e != entityType)
        .filter(e -> requestedFields.containsAll(e.getKeyFieldNames()))
        .map(EntityType::getKeyFieldNames)
        .flatMap(Collection::stream)
        .distinct()
        .map(this::getField)
        .collect(Collectors.toList());
    List<OracleField> keyFields = entityType.getKeyFields(getFields());
    keyFields.addAll(otherKeyFieldsRequested);
    return keyFields;
  }

  /**
   * Group-by fields become the partition only when the list is non-empty and all of its internal
   * names are keys; otherwise the keys are used. Example: keys [A_ID, B_ID] with group-by [A_ID]
   * give [A_ID], and with group-by [X] give [A_ID, B_ID]. LinkedHashSet keeps that order and drops
   * repeated names.
   */
  public Set<String> getPartitionFields(Collection<OracleField> keyFields, Collection<OracleField> groupByFields) {
    Set<String> partitionFields = new LinkedHashSet<>();

    List<String> keyFieldNames = keyFields.stream().map(OracleField::getInternalName).collect(Collectors.toList());
    List<String> groupByFieldNames = groupByFields.stream().map(OracleField::getInternalName).collect(Collectors.toList());

    if (!groupByFields.isEmpty() && keyFieldNames.containsAll(groupByFieldNames)) {
      partitionFields.addAll(groupByFieldNames);
    } else {
      partitionFields.addAll(keyFieldNames);
    }

    return partitionFields;
  }

  @Override
  public boolean timeSupported() {
    return false;
  }

  @Override
  public Builder getBuilderClone() {
    return new Builder(this);
  }

  @JsonPOJOBuilder
  public static class Builder extends AbstractDataset.Builder<OracleField, Builder> {

    /**
     * Only the constructor reads this. Builder(OracleDataset) does not copy it.
     */
    @JsonIgnore
    private QuerySpecification querySpec;

    @JsonProperty("querySpec")
    private Builder withQuerySpec(QuerySpecification value) {
      this.querySpec = value;
      return self();
    }

    public Builder() {
    }

    public Builder(OracleDataset from) {
      super(from);
    }

    @Override
    protected Builder self() {
      return this;
    }

    @Override
    public OracleDataset build() {
      return new OracleDataset(this);
    }
  }
}
