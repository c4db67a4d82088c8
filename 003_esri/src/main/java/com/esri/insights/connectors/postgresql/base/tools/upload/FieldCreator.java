package com.esri.insights.connectors.postgresql.base.tools.upload;

import com.esri.insights.Field;
import com.esri.insights.ParserFieldType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Format;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.DateComponentUtils;
import com.esri.insights.upload.FileUpload;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public interface FieldCreator {

    /**
     * Creates a {@link PostgresField} instance based on the input field and other configuration variables.
     *
     * @return a new {@link PostgresField} instance
     */
    static PostgresField createField(Field field, FieldType fieldType, Set<String> usedFieldNames,
                                     Set<String> usedInternalNames, List<String> datePartSql, List<PostgresField> datasetFields, String schemaTableName) {
        // The display name is lowercased before it is checked against usedFieldNames, while the
        // internal name below keeps the original case. The two names are derived independently and
        // can differ.
        String sanitizedName = FieldUtils.ArcGISNameSanitizer.getValidUnescapedFieldName(
                field.name.toLowerCase(Locale.ENGLISH), usedFieldNames);
        String internalName = PostgresIdentifierUtils
                .getValidUnescapedFieldName(field.name, usedInternalNames);

        PostgresField newField = new PostgresField.Builder(sanitizedName, fieldType)
                .withInternalName(internalName)
                .withAlias(field.alias)
                .withRole(FileUpload.getEsriRole(field.fldType))
                .withTable(schemaTableName)
                .withFormat(getFormat(field))
                .build();

        // Both names are registered before addDateParts so the date component names created next
        // treat them as taken.
        usedFieldNames.add(newField.getName());
        usedInternalNames.add(newField.getInternalName());

        // The decision uses the mapped FieldType, not field.fldType. Only a field mapped to DATE
        // gets component columns.
        if (fieldType == FieldType.DATE) {
            newField = addDateParts(newField, usedFieldNames, usedInternalNames, datePartSql, datasetFields);
        }
        return newField;
    }

    /**
     * Returns a {@link Format} instance corresponding to the date type {@link ParserFieldType}, or null for other types.
     */
    static Format getFormat(Field field) {
        // Null for every parser type other than DATE, TIME and DATETIME.
        Format format = null;
        if (field.fldType == ParserFieldType.DATE) {
            format = Format.DATE;
        } else if (field.fldType == ParserFieldType.TIME) {
            format = Format.TIME;
        } else if (field.fldType == ParserFieldType.DATETIME) {
            format = Format.TIMESTAMP;
        }
        return format;
    }

    /**
     * Adds date component fields for a date field to the {@code datasetFields} and returns the field
     * updated with child fields (which are the date components of the date field).
     *
     * @param field          The date field in dataset
     * @param usedInternalNames The internal names used in dataset.
     * @param datasetFields  The fields in the dataset.
     * @return a new {@link PostgresField} instance corresponding to the {@code field} with child fields
     */
    static PostgresField addDateParts(PostgresField field, Set<String> usedFieldNames,
                                      Set<String> usedInternalNames, Collection<String> datePartSql, Collection<PostgresField> datasetFields) {

        // The component names are reserved in the same two sets, so they cannot clash with later
        // fields.
        List<PostgresField> datePartFields = DateComponentUtils.createDateComponentFields
                (
                        field.getName(), field.getInternalName(), field.getAlias(), field.getTable(), usedFieldNames, usedInternalNames, field.getFormat());

        // names of the date component fields become the child fields of the date field
        List<String> childField = datePartFields.stream()
                .map(AbstractField::getName)
                .collect(Collectors.toList());

        // The components are appended here, before the caller adds the parent field. The parent
        // therefore follows its components in datasetFields.
        datasetFields.addAll(datePartFields);
        // One SQL fragment per date field. The fragments are later joined into the dataset's
        // SELECT list.
        datePartSql.add(DateComponentUtils.createDateComponentsSql(datePartFields));

        // The returned copy carries the child names. The field passed in is never stored.
        return new PostgresField.Builder(field).withChildFields(childField).build();
    }
}
