package com.esri.insights.connectors.postgresql.base.tools.upload;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.DateComponentUtils;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds PostgresFields from TableField input, including geometry columns. Geometry fields get the
 * spatial reference service result and the configured spatial type.
 */
public class UploadFileFieldCreator {

    private SpatialReferenceService spatialReferenceService;
    private SpatialType spatialType;
    public UploadFileFieldCreator(SpatialReferenceService spatialReferenceService, SpatialType spatialType) {
        this.spatialReferenceService = spatialReferenceService;
        this.spatialType = spatialType;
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
    private static PostgresField addDateParts(PostgresField field, Set<String> usedFieldNames,
                                              Set<String> usedInternalNames, Collection<String> datePartSql, Collection<PostgresField> datasetFields) {

        // The component names are reserved in the shared sets, so later fields cannot reuse them.
        List<PostgresField> datePartFields = DateComponentUtils.createDateComponentFields
                (
                        field.getName(), field.getInternalName(), field.getAlias(), field.getTable(), usedFieldNames, usedInternalNames, field.getFormat());

        // names of the date component fields become the child fields of the date field
        List<String> childField = datePartFields.stream()
                .map(AbstractField::getName)
                .collect(Collectors.toList());

        // Components are appended before the caller adds the parent field.
        datasetFields.addAll(datePartFields);
        datePartSql.add(DateComponentUtils.createDateComponentsSql(datePartFields));

        // The returned copy carries the child names. The original field is not stored.
        return new PostgresField.Builder(field).withChildFields(childField).build();
    }
    /**
     * Creates a {@link PostgresField} instance based on the input tableField and other configuration variables.
     *
     * @return a new {@link PostgresField} instance
     */
    public PostgresField createField(TableField tableField, Set<String> usedFieldNames,
                                     Set<String> usedInternalNames, List<String> datePartSql, List<PostgresField> datasetFields, String schemaTableName) {
        // The display name is lowercased before it is checked against the used names. The internal
        // name keeps the original case.
        String sanitizedName = FieldUtils.ArcGISNameSanitizer.getValidUnescapedFieldName(
                tableField.getFieldName().toLowerCase(Locale.ENGLISH), usedFieldNames);
        String internalName = PostgresIdentifierUtils
                .getValidUnescapedFieldName(tableField.getFieldName(), usedInternalNames);
        PostgresField newField;
        if (tableField.isGeometricField()) {
            Extent extent = tableField.getExtent();
            // A geometric field must carry an extent, or this line throws. The extent's spatial
            // reference is resolved to an SDE one, which the stored extent then uses.
            SpatialReferenceSde spatialReferenceSde = spatialReferenceService.ensureSpatialReference(extent.getSpatialReference());
            newField = new PostgresField.Builder(sanitizedName, FieldType.GEOMETRY)
                    .withGeometryType(tableField.getGeometryType())
                    .withExtent(new ExtentSde(extent.getXmin(), extent.getYmin(),  extent.getXmax(), extent.getYmax(), spatialReferenceSde))
                    .withInternalName(internalName)
                    .withAlias(tableField.getFieldAlias())
                    .withTable(schemaTableName)
                    .withSpatialType(spatialType)
                    .build();
        } else {
            // Non-geometric fields keep the TableField's own type and get no role or format.
            newField = new PostgresField.Builder(sanitizedName, tableField.getFieldType())
                    .withInternalName(internalName)
                    .withAlias(tableField.getFieldAlias())
                    .withTable(schemaTableName)
                    .build();
        }

        // Registered before addDateParts so the component names avoid these two.
        usedFieldNames.add(newField.getName());
        usedInternalNames.add(newField.getInternalName());

        // Only DATE fields get date component columns.
        if (tableField.getFieldType() == FieldType.DATE) {
            newField = addDateParts(newField, usedFieldNames, usedInternalNames, datePartSql, datasetFields);
        }
        return newField;
    }
}
