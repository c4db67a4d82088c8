/*
 * Contract for connectors that derive date-part fields, such as year or month, from a parent date
 * field and render the SQL for the chosen parts; the field type is a type parameter.
 */
package com.esri.insights.connectors;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DateComponentUtil<F extends AbstractField> {
  String UNSUPPORTED_IN_CONNECTOR = "This method is not supported in this connector";

  List<F> createDateComponentFields(F parentField, String parentFieldAlias, String parentFieldInternalName, Set<String> usedFieldNames, Set<String> usedInternalNames,
                                    FieldType dateFormat, boolean excludeFromQuery, Map<String, RightDatePartField> preselectedDateComponentFieldCache);

  String createDateComponentsSql(List<F> requiredDateComponents);
}
