/*
 * Models the request body of the filter tool: an input dataset name and a tree of conditions,
 * where Jackson picks each node's class by its "type" property. Compound conditions nest other
 * conditions under AND or OR, and attribute, spatial, expression and limit conditions are the
 * leaves. validate resolves the input dataset through the ResultProvider and walks the tree, and
 * each condition checks itself against that dataset, throwing on the first problem. The static
 * helpers walk the same tree to find spatial conditions that name a target dataset, which the tool
 * lists as extra inputs.
 */
package com.esri.insights.api.analysis;

import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.featurelayer.OrderBy;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;

@JsonDeserialize(as = FilterParams.class)
public class FilterParams {
  private final FilterParams.Condition condition;
  private final String inDataset;

  public FilterParams(@JsonProperty("filter") FilterParams.Condition condition,
                      @JsonProperty("dataset") String inDataset) {
    this.condition = condition;
    this.inDataset = inDataset;
  }

  /**
   * Walks the condition tree with a deque instead of recursion and gathers the dataset name of
   * every spatial condition that has a target dataset. Attribute, expression and limit conditions
   * add nothing. For example, a compound holding two spatial filters on "b" and one attribute
   * filter returns just "b", because the result is a set.
   */
  public static Collection<String> collectInputDatasets(Condition condition) {
    Collection<String> datasets = new HashSet<>();
    ArrayDeque<Condition> conditions = new ArrayDeque<>();
    // ArrayDeque rejects null, so a null condition, or a null entry inside a compound, ends in a
    // NullPointerException.
    conditions.push(condition);
    while (!conditions.isEmpty()) {
      Condition newCondition = conditions.pop();
      if (newCondition instanceof Compound) {
        conditions.addAll(((Compound) newCondition).getFilters());
      } else if (newCondition instanceof Spatial) {
        Spatial spatialCondition = (Spatial) newCondition;
        if (spatialCondition.getTargetDataset() != null) {
          datasets.add(spatialCondition.getTargetDataset().getDataset());
        }
      }
    }
    return datasets;
  }

  /**
   * Recursive form of the same test: it returns true as soon as any spatial condition in the tree
   * names a target dataset. A null condition gives false.
   */
  private static boolean hasSpatialDatasetFilter(Condition c) {
    return (c instanceof Spatial && ((Spatial) c).getTargetDataset() != null) ||
        (c instanceof Compound && ((Compound) c).getFilters().stream().anyMatch(FilterParams::hasSpatialDatasetFilter));
  }

  @JsonIgnore
  public boolean hasSpatialDatasetFilter() {
    return hasSpatialDatasetFilter(condition);
  }

  public Condition getCondition() {
    return condition;
  }

  public String getInDataset() {
    return inDataset;
  }

  /**
   * Only the filtered dataset is resolved; spatial target datasets are not checked here. The
   * resolved dataset is passed down so each condition can check its field names and value types.
   */
  public void validate(ResultProvider resultProvider) {
    Dataset<? extends Field> input = resultProvider.get(getInDataset(), Dataset.class);
    condition.validate(input);
  }

  @Override
  public String toString() {
    return "FilterParams{" +
        "condition=" + condition +
        ", inDataset='" + inDataset + '\'' +
        '}';
  }

  /**
   * The "type" property selects the subclass, so {"type":"compound","op":"AND","filters":[...]}
   * becomes a Compound.
   */
  @JsonTypeInfo(
      use = JsonTypeInfo.Id.NAME,
      include = JsonTypeInfo.As.PROPERTY,
      property = "type")
  @JsonSubTypes({
      @JsonSubTypes.Type(value = Attribute.class, name = "attribute"),
      @JsonSubTypes.Type(value = Compound.class, name = "compound"),
      @JsonSubTypes.Type(value = Spatial.class, name = "spatial"),
      @JsonSubTypes.Type(value = ExpressionFilter.class, name = "expression"),
      @JsonSubTypes.Type(value = LimitFilter.class, name = "limit"),
  })
  public interface Condition {
    void validate(Dataset<? extends Field> inDataset);
  }

  public static class LimitFilter implements Condition {
    private final List<OrderBy> orderByFields;
    private final int limit;

    /**
     * orderByFields arrives as one string and is parsed by OrderBy.toList. Because limit is a
     * primitive int, it is 0 when absent from JSON.
     */
    public LimitFilter(@JsonProperty("orderByFields") String orderByFields, @JsonProperty("limit") int limit) {
      this.orderByFields = OrderBy.toList(orderByFields);
      this.limit = limit;
    }

    public List<OrderBy> getOrderByFields() {
      return new ArrayList<>(orderByFields);
    }

    public int getLimit() {
      return limit;
    }

    @Override
    public void validate(Dataset<? extends Field> inDataset) {
      // Only the sort fields are checked: a limit filter without them fails, while the limit value
      // itself is not checked.
      if(orderByFields == null || orderByFields.isEmpty()) {
        throw Errors.INVALID_PARAMETER.exception("orderByFields parameter are missing");
      }
    }

    @Override
    public String toString() {
      return "LimitFilter{" +
          "orderByFields=" + orderByFields +
          ", limit=" + limit +
          '}';
    }
  }

  public static class ExpressionFilter implements Condition {
    private final String expression;
    private final boolean standardizedSql;

    public ExpressionFilter(@JsonProperty("value") String expression, @JsonProperty("standardizedSql") boolean standardizedSql) {
      this.expression = expression;
      this.standardizedSql = standardizedSql;
    }

    public String getExpression() {
      return expression;
    }

    public boolean isStandardizedSql() {
      return standardizedSql;
    }

    @Override
    public void validate(Dataset<? extends Field> inDataset) {
     // Rejects a null or empty expression; the text is not checked against the dataset's fields.
     if(expression == null || expression.isEmpty()) {
       throw Errors.INVALID_PARAMETER.exception("expression in expression filter is missing");
     }
    }

    @Override
    public String toString() {
      return "ExpressionFilter{" +
          "expression='" + expression + '\'' +
          ", standardizedSql=" + standardizedSql +
          '}';
    }
  }

  public static class Compound implements Condition {
    /**
     * Operators are read and written as "AND" and "OR". The operator plays no part in validation.
     */
    public enum Operator {
      @JsonProperty("AND")
      AND,

      @JsonProperty("OR")
      OR;
    }

    private final List<Condition> filters;
    private final Operator operator;

    public Compound(@JsonProperty("filters") List<Condition> filters,
                    @JsonProperty("op") Operator operator) {
      // The list is copied, so later changes to the caller's list do not reach the tree. A null
      // list throws NullPointerException here.
      this.filters = new ArrayList<>(filters);
      this.operator = operator;
    }

    public List<Condition> getFilters() {
      return new ArrayList<>(filters);
    }

    public Operator getOperator() {
      return operator;
    }

    @Override
    public void validate(Dataset<? extends Field> inDataset) {
      // Each child validates itself against the same dataset, so nested compounds are checked
      // recursively. A limit filter directly under any compound is refused with
      // IllegalStateException rather than the INVALID_PARAMETER error. The first failing child in
      // list order stops the check.
      filters.forEach(filter -> {
        if(filter instanceof LimitFilter) {
          throw new IllegalStateException("Cannot use limit in a compound filter");
        } else {
          filter.validate(inDataset);
        }
      });
    }

    @Override
    public String toString() {
      return "Compound{" +
          "filters=" + filters +
          ", operator=" + operator +
          '}';
    }
  }

  public static class Attribute implements Condition {
    public enum Operator {
      EQ("="),
      NEQ("<>"),
      GT(">"),
      LT("<"),
      GTE(">="),
      LTE("<=");

      private final String symbol;

      Operator(String name) {
        symbol = name;
      }

      /**
       * The comparison symbol is the JSON form: ">=" reads as GTE, and toString writes GTE back as
       * ">=". An unknown symbol throws IllegalArgumentException with no message.
       */
      @JsonCreator
      public static Operator forSymbol(String symbol) {
        for (Operator op : Operator.values()) {
          if (op.symbol.equals(symbol)) {
            return op;
          }
        }
        throw new IllegalArgumentException();
      }

      @JsonValue
      public String toString() {
        return symbol;
      }
    }

    private final String field;
    private final Operator op;
    private final List<Object> values;

    public Attribute(@JsonProperty("field") String field,
                     @JsonProperty("op") Operator op,
                     @JsonProperty("value") List<Object> values) {
      this.field = field;
      // A missing op defaults to EQ, so {"field":"f","value":[1]} is read as field f with EQ and
      // the single value 1.
      this.op = op != null ? op : Operator.EQ;
      // The JSON "value" list is copied; a null or missing list throws NullPointerException here.
      this.values = new ArrayList<>(values);
    }

    /**
     * Null values match any field type. Numeric and date fields need a Number, and text fields
     * need a String; any other field type throws instead of returning false. For example, the
     * value "5" against a numeric field gives false, and so does 5 against a text field.
     */
    private static boolean hasSameType(Object val, Field field) {
      if (val == null) {
        return true;
      }

      FieldType type = field.getType();
      if (type.isNumeric() || type.isDateType()) {
        return val instanceof Number;
      } else if (type.isText()) {
        return val instanceof String;
      } else {
        throw Errors.INVALID_PARAMETER.exception("Unsupported data type for filter " + type);
      }
    }

    public String getField() {
      return field;
    }

    public Operator getOperator() {
      return op;
    }

    public List<Object> getValues() {
      return new ArrayList<>(values);
    }

    @Override
    public void validate(Dataset<? extends Field> inDataset) {
      // Checks run in order: the field must exist, every value must match its type, and the range
      // operators >, <, >= and <= take at most one value. EQ and NEQ accept several values, and an
      // empty list passes all three checks.
      if (!inDataset.hasField(field)) {
        throw Errors.INVALID_PARAMETER.exception("Field not found " + field);
      }

      Field filterField = inDataset.getField(field);
      if (values.stream().anyMatch(val -> !hasSameType(val, filterField))) {
        throw Errors.INVALID_PARAMETER.exception("Incompatible value type");
      }

      if (Arrays.asList(Operator.GT, Operator.LT, Operator.GTE, Operator.LTE).contains(op) && values.size() > 1) {
        throw Errors.INVALID_PARAMETER.exception("Too many values for operator type: " + op);
      }
    }

    @Override
    public String toString() {
      return "Attribute{" +
          "field='" + field + '\'' +
          ", op=" + op +
          ", values=" + values +
          '}';
    }
  }

  /**
   * NON_NULL leaves a null field, geometry or target dataset out of serialized JSON.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Spatial implements Condition {
    /**
     * Each operator keeps one or more accepted spellings, and the first spelling is the one
     * written to JSON.
     */
    public enum Operator {
      INTERSECTS("INTERSECTS", "esriSpatialRelIntersects"),
      NOT_INTERSECTS("NOT_INTERSECTS"),
      WITHIN("WITHIN", "esriSpatialRelWithin"),
      NOT_WITHIN("NOT_WITHIN"),
      CONTAINS("esriSpatialRelContains"),
      CROSSES("esriSpatialRelCrosses"),
      ENVELOPE_INTERSECTS("esriSpatialRelEnvelopeIntersects"),
      INDEX_INTERSECTS("esriSpatialRelIndexIntersects"),
      OVERLAPS("esriSpatialRelOverlaps"),
      TOUCHES("esriSpatialRelTouches");

      private final List<String> textValues;

      Operator(String... textValues) {
        this.textValues = Arrays.asList(textValues);
      }

      /**
       * Matches any spelling, so "esriSpatialRelWithin" reads as WITHIN and is written back as
       * "WITHIN". Null or unknown text gives null, which the Spatial constructor turns into
       * INTERSECTS.
       */
      @JsonCreator
      public static Operator fromString(String text) {
        if (text != null) {
          for (Operator operator : Operator.values()) {
            if (operator.textValues.contains(text)) {
              return operator;
            }
          }
        }
        return null;
      }

      @JsonValue
      public String toString() {
        return textValues.get(0);
      }

      public boolean isNegated() {
        return this.equals(NOT_INTERSECTS) || this.equals(NOT_WITHIN);
      }
    }

    private final String field;
    private final Operator operator;
    private final TargetDataset targetDataset;
    private final MapGeometry geometry;

    public Spatial(@JsonProperty("field") String field,
                   @JsonProperty("op") Operator operator,
                   @JsonProperty("geometry") MapGeometry geometry,
                   @JsonProperty("value") TargetDataset value) {
      this.field = field;
      this.operator = MoreObjects.firstNonNull(operator, Operator.INTERSECTS);
      this.geometry = geometry;
      // The target dataset comes from the JSON "value" property; both it and geometry are optional
      // here.
      this.targetDataset = value;
    }

    public String getField() {
      return field;
    }

    public Operator getOperator() {
      return operator;
    }

    public TargetDataset getTargetDataset() {
      return targetDataset;
    }

    public MapGeometry getGeometry() {
      return geometry;
    }

    /**
     * Iterative form of the tree test that stops at the first spatial condition with a target
     * dataset. Unlike the recursive helper in FilterParams, a null condition throws
     * NullPointerException, because ArrayDeque rejects nulls.
     */
    public static boolean hasSpatialDatasetFilter(Condition condition) {
      Deque<Condition> conditions = new ArrayDeque<>();
      conditions.add(condition);
      boolean isSpatialDataset = false;
      while (!conditions.isEmpty() && !isSpatialDataset) {
        Condition current = conditions.pop();
        if (current instanceof Compound) {
          conditions.addAll(((Compound) current).getFilters());
        } else if (current instanceof Spatial) {
          isSpatialDataset = ((Spatial) current).getTargetDataset() != null;
        }
      }
      return isSpatialDataset;
    }

    @Override
    public void validate(Dataset<? extends Field> inDataset) {
      // Only the field name is checked against the input dataset; geometry, operator and target
      // dataset pass as given.
      if (!inDataset.hasField(field)) {
        throw Errors.INVALID_PARAMETER.exception("Field not found " + field);
      }
    }

    @Override
    public String toString() {
      // The geometry is replaced by a fixed placeholder, so its value never reaches the string.
      return "Spatial{" +
          "field='" + field + '\'' +
          ", operator=" + operator +
          ", targetDataset=" + targetDataset +
          ", geometry=<scrubbed>" +
          '}';
    }
  }

  /**
   * Names another dataset and its geometry field for a spatial condition; the dataset name is what
   * collectInputDatasets gathers.
   */
  public static class TargetDataset {
    private final String dataset;
    private final String geometryField;

    public TargetDataset(@JsonProperty("dataset") String dataset, @JsonProperty("geometryField") String geometryField) {
      this.dataset = dataset;
      this.geometryField = geometryField;
    }

    public String getDataset() {
      return dataset;
    }

    public String getGeometryField() {
      return geometryField;
    }

    @Override
    public String toString() {
      return "TargetDataset{" +
          "dataset='" + dataset + '\'' +
          ", geometryField='" + geometryField + '\'' +
          '}';
    }
  }
}
