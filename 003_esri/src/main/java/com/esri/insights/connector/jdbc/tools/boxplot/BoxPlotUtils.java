/*
 * Shared by both box-plot tools: createSourceQuery narrows the input dataset's query to the value
 * and optional category fields, and createResultDataset wraps a result query in a new dataset
 * whose twelve-column schema comes from createResultFields. The result keeps the input's name,
 * connector id, created value and parent source, and its entity type is derived from the input
 * fields actually used.
 */
package com.esri.insights.connector.jdbc.tools.boxplot;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class BoxPlotUtils {

  /**
   * Throwing here also blocks instantiation through reflection.
   */
  private BoxPlotUtils() {
    throw new IllegalAccessError("utility class");
  }
  public static QuerySpecification createSourceQuery(DatasetJDBC dataset, FieldJDBC categoryField, FieldJDBC valueField, IdentifierEnquoter enquoter) {
    List<FieldJDBC> requiredFields = new ArrayList<>();
    requiredFields.add(valueField);
    if (categoryField != null) {
      requiredFields.add(categoryField);
    }
    return dataset.getQuerySpecification(requiredFields, enquoter);
  }

  public static DatasetJDBC createResultDataset(DatasetJDBC dataset, FieldJDBC categoryField, FieldJDBC valueField, QuerySpecification resultQuery, State state) {
    final List<FieldJDBC> resultFields = createResultFields(categoryField);
    final List<FieldJDBC> usedFields;
    // The key column is category when grouping by a category and objectid otherwise, matching the
    // name given to the first result field.
    final String keyField;
    if (categoryField != null) {
      usedFields = List.of(categoryField, valueField);
      keyField = "category";
    } else {
      usedFields = List.of(valueField);
      keyField = "objectid";
    }
    final EntityType<FieldJDBC> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
    // The entity type is generated from the used fields' entity type, passing keyField as the only
    // key name and resultFields as the field list.
    EntityType<FieldJDBC> entityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType, Collections.singletonList(keyField), resultFields);

    var source = new SourceSqlJDBC(resultQuery, resultFields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toList()), dataset.getSource());
    return new DatasetJDBC.Builder()
            .withName(dataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(entityType))
            .withSource(source)
            .withState(state)
            .withCreated(dataset.getCreated())
            .build();
  }

  private static List<FieldJDBC> createResultFields(FieldJDBC categoryField) {
    var fields = new ArrayList<FieldJDBC>();
    if (categoryField != null) {
      fields.add(new FieldJDBC.Builder<>("category", categoryField.getType())
              .withAlias("category")
              .build());
    } else {
      // Without a category the first field is an OID named objectid, but its internal name stays
      // category, so the column list given to SourceSqlJDBC starts with category in both cases.
      fields.add(new FieldJDBC.Builder<>("objectid", FieldType.OID)
              .withInternalName("category")
              .withAlias("objectid")
              .build());
    }
    // Field order sets the column list order: category, three low-outlier columns, five whisker
    // and quartile columns, then three high-outlier columns.
    fields.add(new FieldJDBC.Builder<>("lowMin", FieldType.DOUBLE).withAlias("lowMin").build());
    fields.add(new FieldJDBC.Builder<>("lowMax", FieldType.DOUBLE).withAlias("lowMax").build());
    fields.add(new FieldJDBC.Builder<>("lowCount", FieldType.INT).withAlias("lowCount").build());

    fields.add(new FieldJDBC.Builder<>("minimum", FieldType.DOUBLE).withAlias("minimum").build());
    fields.add(new FieldJDBC.Builder<>("maximum", FieldType.DOUBLE).withAlias("maximum").build());
    fields.add(new FieldJDBC.Builder<>("q1", FieldType.DOUBLE).withAlias("q1").build());
    fields.add(new FieldJDBC.Builder<>("median", FieldType.DOUBLE).withAlias("median").build());
    fields.add(new FieldJDBC.Builder<>("q3", FieldType.DOUBLE).withAlias("q3").build());

    fields.add(new FieldJDBC.Builder<>("highMin", FieldType.DOUBLE).withAlias("highMin").build());
    fields.add(new FieldJDBC.Builder<>("highMax", FieldType.DOUBLE).withAlias("highMax").build());
    fields.add(new FieldJDBC.Builder<>("highCount", FieldType.INT).withAlias("highCount").build());

    return fields;
  }
}
