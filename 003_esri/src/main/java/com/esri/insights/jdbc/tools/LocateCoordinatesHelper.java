/*
 * Helps derive a new entity type from an existing one. fixupRelationships points relationships at
 * the new type, and generateKeyFieldAliases makes renamed copies of key fields whose names clash
 * with no dataset field, the geometry field or each other. Implementors supply cloneKeyField,
 * which builds each copy.
 */
package com.esri.insights.jdbc.tools;

import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.connectors.InternalFieldNameService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public interface LocateCoordinatesHelper<F extends Field & InternalField, D extends Dataset<F>>  {

    default List<Relationship<EntityType<F>>> fixupRelationships(List<Relationship<EntityType<F>>> relationships,
                                                                 EntityType<F> sourceEntityType,
                                                                 EntityType<F> newEntityType) {
        return relationships.stream()
                .map(r -> {
                    // Any side equal to the source type is replaced and the cardinality is kept,
                    // so a source-to-source self-relationship becomes new-to-new. Relationships
                    // that do not involve the source type are returned unchanged.
                    if (Objects.equals(r.getLeft(), sourceEntityType)) {
                        return new Relationship<>(newEntityType,
                                Objects.equals(r.getRight(), sourceEntityType) ? newEntityType : r.getRight(),
                                r.getCardinality());
                    } else if (Objects.equals(r.getRight(), sourceEntityType)) {
                        return new Relationship<>(r.getLeft(), newEntityType, r.getCardinality());
                    }
                    return r;
                })
                .collect(Collectors.toList());
    }

    default List<KeyFieldAlias<F>> generateKeyFieldAliases(D sourceDataset,
                                                           List<F> sourceKeyFields,
                                                           InternalFieldNameService<F> internalFieldNameService,
                                                           F geometryField) {
        // Names already in the dataset, plus the geometry field's name, are reserved before any
        // alias is chosen.
        Set<String> otherNames = sourceDataset.getFields().stream().map(Field::getName).collect(Collectors.toSet());
        otherNames.add(geometryField.getName());

        List<KeyFieldAlias<F>>result = new ArrayList<>();

        for (F sourceKeyField: sourceKeyFields) {

            String aliasFieldName = FieldUtils.getUniqueName(sourceKeyField.getName(), otherNames);
            // Reserving each chosen alias keeps two key fields with the same name from getting the
            // same alias.
            otherNames.add(aliasFieldName);

            // The column name is generated from the alias rather than the source column, and the
            // result keeps the order of sourceKeyFields.
            String aliasColumnName = internalFieldNameService.generateInternalName(aliasFieldName);
            F newKeyField = cloneKeyField(sourceKeyField, aliasFieldName, aliasColumnName);

            result.add(new KeyFieldAlias<>(sourceKeyField, newKeyField));
        }

        return result;
    }

    F cloneKeyField(F keyField, String fieldName, String columnName);

}
