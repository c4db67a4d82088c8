/*
 * Defines the contract for writing rows into a table and for exposing a table as a dataset. The
 * static helper optionally splits date fields into derived child fields before either step.
 */
package com.esri.insights.api;

import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public interface InsertService<D extends Dataset<? extends Field>> {

    /**
     * Any value other than EXPAND, including null, returns the input list unchanged with an empty
     * virtual list. Under EXPAND, each date, time or timestamp field is passed to the expander,
     * and the field is replaced in place by withChildFields(field, children) while the children
     * are collected as virtual fields. For example, [a:STRING, d:DATE] becomes concrete [a, d']
     * and virtual [d's children], with order kept.
     */
    @SuppressWarnings("unchecked")
    static <F extends InternalField> Pair<List<F>, List<F>> handleDateFields(final List<F> allFields, final InsertService.DateFields dateFieldHandling, final BiFunction<F, Collection<F>, F> withChildFields, final DateFieldExpander<F> dateFieldExpander) {
        if (dateFieldHandling != InsertService.DateFields.EXPAND) {
            return Pair.of(allFields, Collections.emptyList());
        }
        // Seeds the names already taken by the input, so the expander can avoid clashes. The loop
        // adds each child's names, which means later date fields also avoid the names of earlier
        // children.
        final Set<String> usedNames = allFields.stream().map(Field::getName).collect(Collectors.toSet());
        final Set<String> usedInternalNames = allFields.stream().map(InternalField::getInternalName).collect(Collectors.toSet());
        final List<F> virtualFields = new LinkedList<>();
        // The mapping lambda fills virtualFields and the name sets as a side effect, and relies on
        // this stream running sequentially in list order.
        final List<F> concreteFields = allFields.stream().map(f -> {
            if (f.getType().isDateType()) {
                final Collection<F> children = dateFieldExpander.expandDateChildren(f, usedNames, usedInternalNames);
                children.forEach(child -> {
                    virtualFields.add(child);
                    usedNames.add(child.getName());
                    usedInternalNames.add(child.getInternalName());
                });
                return withChildFields.apply(f, children);
            } else {
                return f;
            }
        }).collect(Collectors.toList());
        return Pair.of(concreteFields, virtualFields);
    }

    /**
     * Note the argument order: resultName comes first here but fifth in the abstract method. Date
     * fields are always kept unchanged.
     */
    default D viewTableAsDataset(String resultName, String schema, String tableName, EntityType<? extends InternalField> entityType, CancellationService cancellationService) {
        return viewTableAsDataset(schema, tableName, entityType, InsertService.DateFields.RETAIN_UNCHANGED, resultName, cancellationService);
    }

    enum DateFields {
        @JsonProperty("EXPAND")
        EXPAND,
        @JsonProperty("RETAIN_UNCHANGED")
        RETAIN_UNCHANGED
    }

    D viewTableAsDataset(String schema, String tableName, EntityType<? extends InternalField> entityType, InsertService.DateFields dateFieldHandling, String resultName, CancellationService cancellationService);

    void insert(String itemIdOrFolderName, String workbookOauthToken, EntityType<? extends InternalField> entityType, QueryService.GeometryFormat geometryFormat, Iterator<? extends List<Object>> rows, CancellationService cancellationService);

    /**
     * Receives the date field together with the names in use and returns its child fields. The
     * caller records the children's names only after this returns.
     */
    @FunctionalInterface
    interface DateFieldExpander<F> {
        Collection<F> expandDateChildren(F dateField, Set<String> usedNames, Set<String> usedInternalNames);
    }
}
