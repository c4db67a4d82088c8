/*
 * Builds a SqlServerField for one source column, keeping its display and internal names unique
 * within the name sets the caller passes in. createField picks the final field type and builds the
 * field. It then adds the new names to those sets. For date-like types it calls addDateParts,
 * which appends the date component fields to the caller's datasetFields list and one SQL string to
 * datePartSql. The caller owns these sets and lists, and every call changes them, so calls for one
 * dataset must share the same instances.
 */
package com.esri.insights.sqlserver.utils;

import com.esri.insights.ParserFieldType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.SqlServerNameSanitizer;
import com.esri.insights.sqlserver.tools.toolutils.DateComponentUtils;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public interface FieldCreator {

  static SqlServerField createField(final String name,
                                    final String alias,
                                    final FieldType fieldType,
                                    final ParserFieldType ptype,
                                    final Set<String> usedFieldNames,
                                    final Set<String> usedInternalNames,
                                    final List<String> datePartSql,
                                    final List<SqlServerField> datasetFields,
                                    final CatalogId catalogId,
                                    final Role fieldRole,
                                    final boolean nameIsLowerCase) {
    // The display name is lowercased (English locale) only when nameIsLowerCase is set and is
    // sanitized by the ArcGIS rules. The internal name always comes from the raw name and is
    // sanitized by the SQL Server rules. Each is checked against its own set, so the two names can
    // differ.
    final String sanitizedName = FieldUtils.ArcGISNameSanitizer.getValidUnescapedFieldName(nameIsLowerCase?name.toLowerCase(Locale.ENGLISH):name, usedFieldNames);
    final String sanitizedInternalName = SqlServerNameSanitizer.getValidUnescapedFieldName(name, usedInternalNames);
    final CatalogId colCatalogId = CatalogId.createColumn(catalogId.getSchema(), catalogId.getTable(), sanitizedInternalName);
    FieldType updatedFieldType = fieldType;
    // Date-like types with no parser type always become TIMESTAMP. With a parser type, the mapping
    // below picks DATE, TIME or TIMESTAMP. Other types pass through unchanged.
    if ((ptype == null) && (fieldType.isDateType())) {
      updatedFieldType = FieldType.TIMESTAMP;
    } else if ((ptype != null) && (fieldType.isDateType())) {
      updatedFieldType = getDateFieldFormat(ptype);
    }
    final SqlServerField.Builder fieldBuilder = new SqlServerField.Builder(sanitizedName, updatedFieldType)
        .withInternalName(sanitizedInternalName)
        .withAlias(alias)
        .withRole(fieldRole)
        .withCatalogId(colCatalogId);

    SqlServerField newField = fieldBuilder.build();
    // Both names are recorded before the date components are created, so the component fields
    // cannot take the same names.
    usedFieldNames.add(newField.getName());
    usedInternalNames.add(newField.getInternalName());
    // The test uses the incoming fieldType rather than updatedFieldType, so every date-like input
    // gets components whatever type it was mapped to.
    if (fieldType.isDateType()) {
      newField = addDateParts(newField, usedFieldNames, usedInternalNames, datePartSql, datasetFields);
    }
    return newField;
  }

  static SqlServerField addDateParts(final SqlServerField field, final Set<String> usedFieldNames,
                                     final Set<String> usedInternalNames, final Collection<String> datePartSql,
                                     final Collection<SqlServerField> datasetFields) {
    // The component fields are created against the same name sets, so their names avoid the
    // parent's names and each other's.
    List<SqlServerField> datePartFields = DateComponentUtils.createDateComponentFields(
        field,
        usedFieldNames,
        usedInternalNames
    );
    List<String> childField = datePartFields.stream().map(AbstractField::getName).collect(Collectors.toList());
    datasetFields.addAll(datePartFields);

    // All components yield a single SQL string, appended once for each date field.
    datePartSql.add(DateComponentUtils.createDateComponentsSql(datePartFields));

    // The result is a copy of the field carrying the component names as child fields, and it
    // replaces the field returned by createField.
    return new SqlServerField.Builder(field).withChildFields(childField).build();
  }

  /**
   * ParserFieldType DATE, TIME and DATETIME map to FieldType DATE, TIME and TIMESTAMP. Any other
   * parser type leaves the result null.
   */
  static FieldType getDateFieldFormat(final ParserFieldType ptype) {
    FieldType format = null;

    if (ptype == ParserFieldType.DATE) {
      format = FieldType.DATE;
    } else if (ptype == ParserFieldType.TIME) {
      format = FieldType.TIME;
    } else if (ptype == ParserFieldType.DATETIME) {
      format = FieldType.TIMESTAMP;
    }
    return format;
  }
}
