/*
 * Rebuilds an EntityType for a new set of fields, carrying over geodatabase subtype and
 * coded-value domain metadata when the subtype field is kept. generateEntityType keeps names as
 * they are, while getEntityTypeWithRenameFields also maps the subtype field and subtype contents
 * through an original-to-target name map. Both update each subtype through SubtypeUtils and add
 * domains only from fields the source type lacked. When there is no subtype field, both fall back
 * to a plain key-and-fields EntityType.
 */
package com.esri.insights.connectors;

import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.SubtypeUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class SharedEntityTypeUtil {

  /**
   * Throwing here blocks instantiation even through reflection; every member is static.
   */
  private SharedEntityTypeUtil() {
    throw new IllegalAccessError("utility class");
  }

  public static <F extends Field> EntityType<F> generateEntityType(
      EntityType<F> entityType,
      Collection<String> keyFieldNames,
      Collection<F> fields) {
    // The new fields, not the source type's fields, are searched for the subtype field; if it was
    // dropped, no subtype or domain metadata is kept.
    boolean hasTypeIdField = fields.stream()
        .anyMatch(f -> f.getName().equals(entityType.getGdbTypeIdField()));
    EntityType<F> newEntityType;
    if (hasTypeIdField) {
      Set<String> fieldNames = fields.stream().map(Field::getName).collect(Collectors.toSet());
      Collection<SubtypeDataset> subtypeDatasets = ListUtils.newList(entityType.getGdbTypes());
      // A null rename map leaves names unchanged, so each subtype is only updated against the
      // names present in the new field set.
      Collection<SubtypeDataset> updatedSubtypeDatasets = subtypeDatasets.stream()
          .map(s -> SubtypeUtils.getUpdatedSubtype(s, fieldNames, null))
          .collect(Collectors.toList());
      Set<String> entityFieldNames = entityType.getFields().stream().map(Field::getName)
          .collect(Collectors.toSet());
      Collection<CodedValueDomainDataset> gdbDomains = entityType.getGdbDomains();
      // Only fields absent from the source entity type contribute a domain, so an existing field
      // does not add its domain again; domains go straight into the collection returned by
      // getGdbDomains.
      fields.forEach(f -> {
        if (f instanceof WithDomains
            && ((WithDomains) f).getGdbDomain() != null
            && !entityFieldNames.contains(f.getName())) {
          gdbDomains.add(((WithDomains) f).getGdbDomain());
        }
      });
      newEntityType = new EntityType<>(
          keyFieldNames,
          fields,
          entityType.getGdbTypeIdField(),
          updatedSubtypeDatasets,
          gdbDomains);
    } else {
      newEntityType = new EntityType<>(keyFieldNames, fields);
    }
    return newEntityType;
  }

  public static <F extends Field> EntityType<F> getEntityTypeWithRenameFields(
      EntityType<F> entityType,
      Collection<String> keyFieldNames,
      Collection<F> fields,
      Map<String, String> originalToTargetName) {
    // Unlike generateEntityType, the subtype field is looked for among the source type's fields,
    // since the new fields may carry it under a renamed name.
    boolean hasTypeIdField = entityType.getFields().stream()
        .anyMatch(f -> f.getName().equals(entityType.getGdbTypeIdField()));
    EntityType<F> resultEntityType;
    if (hasTypeIdField) {
      Set<String> originalFieldNames = entityType.getFields().stream().map(Field::getName)
          .collect(Collectors.toSet());
      // Example: with the map {A → B} and type-id field A, the subtype field becomes B; with no
      // entry for A it stays A.
      String subtypeFieldName = originalToTargetName.containsKey(entityType.getGdbTypeIdField())
          ? originalToTargetName.get(entityType.getGdbTypeIdField())
          : entityType.getGdbTypeIdField();
      Collection<SubtypeDataset> subtypeDatasets = ListUtils.newList(entityType.getGdbTypes());
      Collection<SubtypeDataset> updatedSubtypeDatasets = subtypeDatasets.stream()
          .map(s -> SubtypeUtils.getUpdatedSubtype(s, originalFieldNames, originalToTargetName))
          .collect(Collectors.toList());
      Collection<CodedValueDomainDataset> gdbDomains = entityType.getGdbDomains();
      fields.forEach(f -> {
        if (f instanceof WithDomains
            && ((WithDomains) f).getGdbDomain() != null
            && !originalFieldNames.contains(f.getName())) {
          gdbDomains.add(((WithDomains) f).getGdbDomain());
        }
      });
      resultEntityType = new EntityType<>(
          keyFieldNames,
          fields,
          subtypeFieldName,
          updatedSubtypeDatasets,
          gdbDomains);
    } else {
      resultEntityType = new EntityType<>(keyFieldNames, fields);
    }
    return resultEntityType;
  }
}
