/*
 * Converts request filter parameters into AnalyticDataset filter trees and provides helpers to
 * walk, test and combine those trees. The Filter-typed convertFilter dispatcher is the entry
 * point. It sends compound filters through a recursive conversion, and attribute filters through a
 * fuzzy-matching check followed by operator and value rewriting. Spatial filters are folded into
 * the dataset's own whereFilter, and their conversion returns empty, so they are absent from the
 * returned tree. Operators are plain strings such as "AND", "OR", "NOT", "IN" and "IS_NULL", and
 * the emptiness, traversal and merge helpers compare against these strings.
 */
package com.esri.insights.tools.ads;

import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriSpatialRelation;
import com.esri.insights.tools.filter.Filter;
import com.esri.insights.tools.filter.FilterParameters;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class FilterTools {

    /**
     * Looks up the catalog field whose name exactly matches the request field, and copies the
     * operator name and values onto a new AttrFilter. checkEdgeCases then rewrites the operator
     * and values, or wraps the filter in a compound filter. The result is always a present
     * Optional; an unknown field throws instead.
     */
    public static Optional<AnalyticDataset.Filter> convertFilter(ADSDataset dataset, FilterParameters.AttributeFilter filter, boolean isFuzzy) {
        FilterParameters.AttributeFilter attrFilter = filter;
        AnalyticDataset.Filter analyticFilter = new AnalyticDataset.AttrFilter();
        AnalyticDataset.AttrFilter aFilter = (AnalyticDataset.AttrFilter) analyticFilter;

        // The first catalog field with a matching name wins, so duplicate names resolve to the
        // earliest entry.
        AnalyticDataset.CatalogField qField = ADSConfigManager.getCatalogFields(dataset.getAnalyticDataset().fields)
                .filter(field -> field.name.equals(attrFilter.field))
                .findFirst()
                .orElse(null);

        //Below code should not happen. Setting for safety.
        if (qField == null)
            throw new RuntimeException("Error: Field not found: " + filter.field);

        aFilter.field = qField.name;

        //        We made this mapping to make sure that our enums are same as esri
        aFilter.operator = attrFilter.op.name();

        // Copies the value references into a list owned by the new filter, so the rewrites in
        // checkEdgeCases replace this list and leave the request's collection alone.
        ArrayList<Object> values = new ArrayList<>();
        attrFilter.value.forEach(val -> values.add(val));

        aFilter.values = values;
        analyticFilter = checkEdgeCases(dataset, aFilter, qField, isFuzzy);
        return Optional.of(analyticFilter);
    }

    /**
     * Rewrites EQUALS and NOT_EQUAL according to the count of values and whether any is null, and
     * converts values to the field's type. For example, non-fuzzy EQUALS with [1, null] becomes
     * OR(EQUALS [1], IS_NULL []). Fuzzy NOT_EQUAL with [" A", "b"] becomes NOT(STR_IN ["a", "b"]).
     * EQUALS with [null] becomes IS_NULL with no values. Every other operator keeps its name and
     * accepts at most one value.
     */
    private static AnalyticDataset.Filter checkEdgeCases(ADSDataset dataset, AnalyticDataset.AttrFilter aFilter, AnalyticDataset.CatalogField filterField, boolean isFuzzy) {
        String type = ADSConfigManager.getFieldType(filterField);
        //When we have multiple values in a filter with EQUAL operator, we need to convert it into compound filter list
        // with OR logical operators, with individual equal operator on each value
        // (value in (1,null)) -> (value = 1) or (value is_null)

        boolean eq = aFilter.operator.equals("EQUALS");

        //When we have multiple values in a filter with NOT_EQUAL operator, we need to convert it into compound filter list
        // with AND logical operators, with individual != operator on each value
        // (value in (1,null)) -> (value != 1) and (value is_not_null)

        boolean neq = aFilter.operator.equals("NOT_EQUAL");

        // Only applies to the EQUALS/NOT_EQUAL branches below; isFuzzy is true only for string
        // fields from Postgres with those operators.
        String fuzzyPrefix = isFuzzy ? "STR_" : "";
        if (neq) {
            aFilter.operator = fuzzyPrefix + "NOT_EQUALS";
        }

        List<Object> values = aFilter.values;
        if ((eq || neq)) {
            // An empty value list skips this branch and reaches get(0) below, which throws
            // IndexOutOfBoundsException.
            if (values.size() > 1) {
                boolean containsNulls = values.stream().anyMatch(Objects::isNull);
                if (containsNulls) {
                    List<AnalyticDataset.Filter> filters = new ArrayList<>();

                    // Each child repeats the parent's entity, field and catalog id, so every
                    // branch of the compound targets the same column.
                    for (Object value : values) {
                        AnalyticDataset.AttrFilter filter = new AnalyticDataset.AttrFilter();
                        filter.entityName = aFilter.entityName;
                        filter.field = aFilter.field;
                        filter.fieldCatalogId = aFilter.fieldCatalogId;

                        // A null value becomes a value-less emptiness test; fuzzy string fields
                        // use the STR_ empty checks instead of IS_NULL.
                        if (value == null) {
                            if (isFuzzy)
                                filter.operator = eq ? "STR_IS_EMPTY" : "STR_IS_NOT_EMPTY";
                            else
                                filter.operator = eq ? "IS_NULL" : "IS_NOT_NULL";
                            filter.values = Collections.emptyList();
                        } else {
                            filter.operator = fuzzyPrefix + (eq ? "EQUALS" : "NOT_EQUALS");
                            filter.values = Collections.singletonList(transformValue(type, value, isFuzzy));
                        }
                        filters.add(filter);
                    }

                    // Equality matches if any value matches, hence OR; inequality must hold
                    // against every value, hence AND.
                    AnalyticDataset.CompoundFilter compoundFilter = new AnalyticDataset.CompoundFilter();
                    compoundFilter.operator = eq ? "OR" : "AND";
                    compoundFilter.values = filters;
                    return compoundFilter;
                } else {
                    if (neq) {
                        //When we have multiple values in a filter with NOT_EQUAL operator without nulls,
                        // we need to convert it into wrap this condition with NOT logical operator
                        // (value in (1,2)) -> not (value in (1,2))

                        aFilter.operator = fuzzyPrefix + "IN";
                        aFilter.values = transformValues(type, aFilter.values, isFuzzy);

                        AnalyticDataset.CompoundFilter compoundFilter = new AnalyticDataset.CompoundFilter();
                        compoundFilter.operator = "NOT";
                        compoundFilter.values = Collections.singletonList(aFilter);
                        return compoundFilter;
                    } else {
                        // Several non-null values with EQUALS collapse into one IN filter over the
                        // converted values.
                        aFilter.operator = fuzzyPrefix + "IN";
                        aFilter.values = transformValues(type, aFilter.values, isFuzzy);
                        return aFilter;
                    }
                }
            } else {
                // Exactly one value reaches this point.
                Object value = aFilter.values.get(0);
                if (value == null) {
                    if (isFuzzy)
                        aFilter.operator = eq ? "STR_IS_EMPTY" : "STR_IS_NOT_EMPTY";
                    else
                        aFilter.operator = eq ? "IS_NULL" : "IS_NOT_NULL";
                    aFilter.values = Collections.emptyList();
                } else {
                    aFilter.operator = fuzzyPrefix + (eq ? "EQUALS" : "NOT_EQUALS");
                    aFilter.values = Collections.singletonList(transformValue(type, value, isFuzzy));
                }
                return aFilter;
            }
        } else {
            // Operators other than equality accept one value at most; with none, the empty list
            // passes through unchanged.
            if (values.size() > 1) {
                throw new RuntimeException("too many values for operator type (" + aFilter.operator + ")");
            } else {
                aFilter.values = transformValues(type, values, isFuzzy);
                return aFilter;
            }
        }
    }

    private static List<Object> transformValues(String type, List<Object> vals, boolean isFuzzy) {
        return vals.stream().map(val -> transformValue(type, val, isFuzzy)).collect(Collectors.toList());
    }

    /**
     * Converts a value through its string form according to the field type. On an integer field,
     * "3.6" becomes Math.round(3.6) = 4, returned as a Long. On a double field, "2" becomes 2.0. A
     * date value must be integral epoch milliseconds and becomes a Timestamp. A fuzzy string field
     * maps "  Foo " to "foo". A null value turns into the text "null", which makes the numeric and
     * date parses throw NumberFormatException.
     */
    private static Object transformValue(String type, Object value, boolean isFuzzy) {
        if (esriFieldType.esriFieldTypeInteger.name().equals(type)
                || esriFieldType.esriFieldTypeSmallInteger.name().equals(type)) {
            return Math.round(Double.parseDouble(value + ""));
        } else if (esriFieldType.esriFieldTypeDouble.name().equals(type)) {
            return Double.parseDouble(value + "");
        } else if (esriFieldType.esriFieldTypeDate.name().equals(type)) {
            return new Timestamp(Long.parseLong(value + ""));
        } else if (esriFieldType.esriFieldTypeString.name().equals(type) && isFuzzy) {
            return ((String) value).trim().toLowerCase();
        } else {
            return value;
        }
    }

    /**
     * Converts each child through the dispatcher and drops those that yield nothing, such as
     * spatial children. If no child remains, the result is empty rather than a compound filter
     * without children. The compound operator is the request op's enum name.
     */
    public static Optional<AnalyticDataset.Filter> convertFilter(ADSDataset dataset, FilterParameters.CompoundFilter filter, boolean fromPostgres) {
        List<AnalyticDataset.Filter> filters = new ArrayList<>();
        FilterParameters.CompoundFilter cFilter = filter;

        for (Filter childFilter : cFilter.filters) {
            Optional<AnalyticDataset.Filter> f = convertFilter(dataset, childFilter, fromPostgres);
            if (f.isPresent())
                filters.add(f.get());
        }

        AnalyticDataset.CompoundFilter aFilter = new AnalyticDataset.CompoundFilter();
        aFilter.operator = cFilter.op.name();
        aFilter.values = filters;

        if (filters.size() == 0)
            return Optional.empty();
        return Optional.of(aFilter);

    }

    /**
     * Maps INTERSECTS and NOT_INTERSECTS to the intersects relation, and WITHIN and NOT_WITHIN to
     * the within relation, against the named geometry field. A negated op wraps the relation in an
     * AttrFilter whose operator is NOT and whose value is the inner filter. The result is ANDed
     * into the dataset's existing whereFilter through mergeFilters.
     */
    public static Optional<AnalyticDataset.Filter> convertFilter(ADSDataset dataset, FilterParameters.SpatialFilterGeometry filter) {

        AnalyticDataset inAds = dataset.getAnalyticDataset();
        AnalyticDataset.CatalogField sourceGeoField = ADSConfigManager.getCatalogFields(inAds.fields)
                .filter(f -> f.name.equals(filter.field))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Error: geometry field not found when executing spatial filter"));

        AnalyticDataset.AttrFilter whereFilter = new AnalyticDataset.AttrFilter();
        switch (filter.op) {
            case INTERSECTS:
            case NOT_INTERSECTS:
                whereFilter.operator = esriSpatialRelation.esriSpatialRelIntersects.name();
                break;
            case WITHIN:
            case NOT_WITHIN:
                whereFilter.operator = esriSpatialRelation.esriSpatialRelWithin.name();
                break;
            default:
                throw new RuntimeException("unknown spatial operator");
        }

        whereFilter.setSource(sourceGeoField);
        whereFilter.value = filter.geometry;

        // Negation is read from the op name; for example, NOT_WITHIN lower-cased is "not_within",
        // which contains "not_".
        if (filter.op.name().toLowerCase().contains("not_")) {
            AnalyticDataset.AttrFilter whereFilterNot = new AnalyticDataset.AttrFilter();
            whereFilterNot.operator = "NOT";
            whereFilterNot.value = whereFilter;
            inAds.whereFilter = mergeFilters(inAds.whereFilter, whereFilterNot);
        } else {
            inAds.whereFilter = mergeFilters(inAds.whereFilter, whereFilter);
        }

        // Stores the updated AnalyticDataset back on the dataset, so the spatial condition lives
        // in dataset state.
        dataset.setAnalyticDataset(inAds);

        // Empty tells the callers to leave this filter out of the attribute tree they are
        // building.
        return Optional.empty();
    }


    /**
     * Checks compound, then attribute, then spatial; any other Filter type yields empty.
     */
    public static Optional<AnalyticDataset.Filter> convertFilter(ADSDataset dataset, Filter filter, boolean fromPostgres) {

        if (filter instanceof FilterParameters.CompoundFilter)
            return convertFilter(dataset, (FilterParameters.CompoundFilter) filter, fromPostgres);

        if (filter instanceof FilterParameters.AttributeFilter) {
            boolean isFuzzy = isFuzzy(dataset, (FilterParameters.AttributeFilter) filter, fromPostgres);
            return convertFilter(dataset, (FilterParameters.AttributeFilter) filter, isFuzzy);
        }
        if ((Object) filter instanceof FilterParameters.SpatialFilterGeometry)
            return convertFilter(dataset, (FilterParameters.SpatialFilterGeometry) (Object) filter);
        return Optional.empty();
    }

    /**
     * Determine if we need to apply fuzzy matching for an attribute filter.
     */
    private static boolean isFuzzy(ADSDataset dataset, FilterParameters.AttributeFilter filter, boolean fromPostgres) {
        // only apply fuzzy matching for string fields using postgres
        // only the EQUALS and NOT_EQUAL operators support fuzzy matching
        AnalyticDataset.Field filterField = dataset.getAnalyticDataset().getField(filter.field);

        boolean isStringField = esriFieldType.esriFieldTypeString.name().equals(ADSConfigManager.getFieldType(filterField));
        boolean isSupportedFuzzyOperator = filter.op == FilterParameters.AttributeFilter.Op.EQUALS || filter.op == FilterParameters.AttributeFilter.Op.NOT_EQUAL;

        // All three conditions must hold; for example, a string field with EQUALS outside Postgres
        // is not fuzzy and gets no STR_ prefix.
        return fromPostgres && isStringField && isSupportedFuzzyOperator;
    }

    public static boolean isNotEmpty(AnalyticDataset.Filter filter) {
        return !isEmpty(filter);
    }

    /**
     * A null filter is empty, and any leaf operator such as EQUALS counts as content. A logical
     * compound is empty only when every child is empty, so a compound with no children is empty.
     * The spatial NOT wrapper is an AttrFilter, not a compound, so it falls through to false and
     * counts as content.
     */
    public static boolean isEmpty(AnalyticDataset.Filter filter) {
        if (filter == null)
            return true;
        if (!filter.operator.equals("AND") && !filter.operator.equals("OR") && !filter.operator.equals("NOT"))
            return false;

        boolean hasAttrFilter = false;
        if (filter instanceof AnalyticDataset.CompoundFilter) {
            AnalyticDataset.CompoundFilter cFilt = (AnalyticDataset.CompoundFilter) filter;
            for (AnalyticDataset.Filter child : cFilt.values) {
                if (!isEmpty(child))
                    hasAttrFilter = true;
            }
            return !hasAttrFilter;
        }
        return false;
    }

    /**
     * applies the consumer function to each attribute filter. OR and NOT compound filters are passed
     * to the consumer as a whole unless deep is set, in which case their children are visited instead.
     */
    public static void filterForEach(Consumer<AnalyticDataset.Filter> f, AnalyticDataset.Filter filter, boolean deep) {
        // The spatial NOT wrapper is an AttrFilter, so it is passed whole and its inner filter is
        // not visited. AND compounds are always descended.
        if (filter == null)
            return;
        if (filter instanceof AnalyticDataset.AttrFilter)
            f.accept(filter);

        if (filter instanceof AnalyticDataset.CompoundFilter) {
            AnalyticDataset.CompoundFilter cFilt = (AnalyticDataset.CompoundFilter) filter;
            if ((cFilt.operator.equals("OR") || cFilt.operator.equals("NOT")) && !deep)
                f.accept(cFilt);
            else
                cFilt.values.forEach(child -> filterForEach(f, child, deep));
        }
    }

    /**
     * applies the consumer function to each leaf filter, together with its parent compound filter.
     */
    public static void filterForEach(BiConsumer<FilterParameters.CompoundFilter, Filter> f, Filter filter) {
        filterForEachImpl(f, filter, null);
    }

    /**
     * Walks children depth-first in list order and passes each leaf its immediate compound parent.
     * A leaf given at top level gets a null parent. The cast is sound because recursion only ever
     * passes a compound as the parent.
     */
    public static void filterForEachImpl(BiConsumer<FilterParameters.CompoundFilter, Filter> f, Filter filter, Filter parent) {
        if ((Filter) filter instanceof FilterParameters.CompoundFilter) {
            FilterParameters.CompoundFilter cFilter = (FilterParameters.CompoundFilter) filter;
            for (int i = 0; i < cFilter.filters.size(); i++) {
                Filter childFilter = cFilter.filters.get(i);
                filterForEachImpl(f, childFilter, filter);
            }
        } else
            f.accept((FilterParameters.CompoundFilter) parent, filter);
    }

    /**
     * combines two filters with AND, leaving out empty ones
     */
    public static AnalyticDataset.Filter mergeFilters(AnalyticDataset.Filter f1, AnalyticDataset.Filter f2) {
        // For example, (null, leaf) returns the leaf, and (leafA, leafB) returns AND[leafA,
        // leafB]. ANDs are not flattened, so merging into an existing AND nests it one level
        // deeper. When both sides are empty, null is returned, which discards any empty compounds.
        if (isEmpty(f1) && isEmpty(f2))
            return null;
        else if (f1 != null && isNotEmpty(f1) && (f2 == null || isEmpty(f2)))
            return f1;
        else if (f2 != null && isNotEmpty(f2) && (f1 == null || isEmpty(f1)))
            return f2;
        else {
            // Reached only when both inputs have content, so the new AND always gets two children
            // here.
            AnalyticDataset.CompoundFilter filter = new AnalyticDataset.CompoundFilter();
            filter.values = new ArrayList<>();
            if (f1 != null && isNotEmpty(f1))
                filter.values.add(f1);
            if (f2 != null && isNotEmpty(f2))
                filter.values.add(f2);
            filter.operator = "AND";
            return filter;
        }
    }

    /**
     * Builds an AND of value-less IS_NOT_NULL filters, one per field. An empty field list gives an
     * AND with no children, which isEmpty treats as empty.
     */
    public static AnalyticDataset.Filter notnullFilter(List<String> fields) {
        List<AnalyticDataset.Filter> subFilters = new ArrayList<>();

        for (String field : fields) {
            AnalyticDataset.AttrFilter attrFilter = new AnalyticDataset.AttrFilter();
            attrFilter.operator = "IS_NOT_NULL";
            attrFilter.field = field;
            subFilters.add(attrFilter);
        }

        AnalyticDataset.CompoundFilter compoundFilter = new AnalyticDataset.CompoundFilter();
        compoundFilter.operator = "AND";
        compoundFilter.values = subFilters;

        return compoundFilter;
    }
}
