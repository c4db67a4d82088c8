/*
 * Chooses the entity type from which all requested fields are reachable through relationships, and
 * gathers every field reachable from a type. Both searches walk the adjacency multimap depth-first
 * on a per-call copy, deleting edges as they go so that cycles end.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Errors;
import com.esri.insights.api.utils.ListUtils;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EntityTypeUtil<F extends Field, E extends EntityType<F>, R extends Relationship<E>> {

  private final List<E> entityTypes;
  /**
   * Edges run from a relationship's right side to its left; one-to-one relationships also get the
   * reverse edge.
   */
  private final Multimap<E, E> relationships = LinkedListMultimap.create();

  public EntityTypeUtil(List<E> entityTypes, List<R> relationships) {
    this.entityTypes = ListUtils.newList(entityTypes);
    for (R relationship : relationships) {
      this.relationships.put(relationship.getRight(), relationship.getLeft());
      if (relationship.getCardinality() == Relationship.Cardinality.ONE_TO_ONE) {
        this.relationships.put(relationship.getLeft(), relationship.getRight());
      }
    }
  }

  public E findEntity(Collection<? extends Field> requiredFields) {
    if (requiredFields.isEmpty()) {
      throw Errors.NO_QUERYABLE_ENTITY_TYPE_FOUND.exception("fields", "");
    }
    E entityType = null;
    int minEntities = Integer.MAX_VALUE;
    for (E start : entityTypes) {
      Set<E> entityTypesSet = new LinkedHashSet<>(Collections.singleton(start));
      List<? extends Field> fields = new ArrayList<>(requiredFields);
      // The fields and edges are copied each round because visit consumes both; the start always
      // counts as one type.
      visit(fields, entityTypesSet, LinkedListMultimap.create(relationships), start);
      // Strict less-than keeps the earliest start on ties. Example: fields {a,b}, A holds a, B
      // holds b, edge A to B: from A both are found with 2 types; from B, a stays missing.
      if (fields.isEmpty() && entityTypesSet.size() < minEntities) {
        minEntities = entityTypesSet.size();
        entityType = start;
      }
    }
    if (entityType == null) {
      throw Errors.NO_QUERYABLE_ENTITY_TYPE_FOUND.exception("fields", requiredFields.stream().map(Field::getName).collect(Collectors.joining(",")));
    }
    return entityType;
  }

  private void visit(List<? extends Field> fields, Set<E> entityTypes, Multimap<E, E> rels, E fromEntityType) {
    // Only types that supply a still-missing field join the count.
    if (fields.removeAll(fromEntityType.getFields())) {
      entityTypes.add(fromEntityType);
    }
    if (!fields.isEmpty()) {
      // Removing a node's edges means it expands once, which stops cycles; the walk halts once
      // every field is found.
      Collection<E> adjacent = rels.removeAll(fromEntityType);
      for (E adj : adjacent) {
        visit(fields, entityTypes, rels, adj);
      }
    }
  }

  public List<F> getRelatedFields(E entityType) {
    LinkedListMultimap<E, E> rels = LinkedListMultimap.create(relationships);
    return Stream.concat(entityType.getFields().stream(), getFields(entityType, rels))
        .distinct()
        .collect(Collectors.toList());
  }

  private Stream<F> getFields(EntityType entityType, LinkedListMultimap<E, E> rels) {
    // Removing the edges here also bounds the recursion when the relationships form cycles.
    return rels.removeAll(entityType)
        .stream()
        .flatMap(adj -> Stream.concat(adj.getFields().stream(), getFields(adj, rels)));
  }

}
