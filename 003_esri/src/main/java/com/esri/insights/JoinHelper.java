package com.esri.insights;

import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.connectors.RightField;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Helper class for join init methods
 *
 * @param <F> concrete {@link InternalField} implementation
 * @param <D> concrete {@link Dataset} implementation
 */
public abstract class JoinHelper<F extends InternalField, D extends Dataset<F>> {

  protected abstract InternalFieldNameService<F> createInternalFieldNameService(Collection<F> inFields);

  /**
   * Creates a map containing the all of the additional fields from right dataset mapped to the internal field
   *
   * @param leftDataset  left side Dataset
   * @param rightDataset right side Dataset
   * @param renameFields the names of the joined fields in the output Dataset
   * @return map containing the additional fields from right dataset mapped to the internal field
   */
  public Map<String, RightField> getRenameFieldsMap(D leftDataset, D rightDataset, Collection<JoinParameters.FieldRename> renameFields) {

    // Internal names for the right-side fields are generated against the left dataset's fields.
    InternalFieldNameService<F> internalFieldNameService = createInternalFieldNameService(leftDataset.getFields());
    // A null rename list means no renames. toMap throws IllegalStateException if two renames name
    // the same field.
    Map<String, String> renameFieldsMap = renameFields != null ? renameFields.stream().collect(Collectors.toMap(JoinParameters.FieldRename::getField, JoinParameters.FieldRename::getOutField)) : Map.of();
    // Keys are right-side field names, which must be unique or toMap throws. The output name is
    // the rename or the original name. The internal name is generated from the rename or, without
    // one, from the field's internal name.
    return rightDataset.getFields().stream().collect(Collectors.toMap(
        Field::getName,
        f -> new RightField(renameFieldsMap.getOrDefault(f.getName(), f.getName()), internalFieldNameService.generateInternalName(renameFieldsMap.getOrDefault(f.getName(), f.getInternalName()))))
    );
  }
}
