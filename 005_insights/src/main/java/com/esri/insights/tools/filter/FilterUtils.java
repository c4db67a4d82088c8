/*
 * Turns filter trees into SQL-style where clauses and attaches them to a dataset's feature-layer
 * query. finishRemoteDatasetFilter copies the source fields into the result and reads the layer's
 * query and time settings. It then renders the filter and adds it to a new query built from the
 * source query. Rendering depends on the filter kind: compound filters join their rendered
 * children with AND or OR inside parentheses, and attribute filters become a comparison, an IS
 * NULL test or an IN list. Each literal is formatted according to its field's type.
 */
package com.esri.insights.tools.filter;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.utils.TimeZoneUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class FilterUtils {
    /**
     * Fills result with the source dataset's fields, each mapped through DatasetFactory.clone, and
     * with a query carrying the rendered filter; result is changed in place and also returned.
     * Layer info is fetched before rendering because date literals depend on its
     * standardized-query flag, time info and date-field time reference.
     */
    public SimpleDataset finishRemoteDatasetFilter(ServiceUrlProvider serviceUrlProvider,
                                                   SimpleDataset dataset,
                                                   SimpleDataset result,
                                                   Filter f) {
        dataset.getFields().stream().map(DatasetFactory::clone).forEach(result::addField);

        // The filter is added to this new FeatureLayerQuery instance, not to the object returned
        // by getFeatureLayerQuery.
        FeatureLayerQuery featureLayerQuery = new FeatureLayerQuery(dataset.getFeatureLayerQuery());
        FeatureLayerClient featureLayerClient = new FeatureLayerClient(serviceUrlProvider.constructUrl(featureLayerQuery.url));
        FeatureLayer featureLayer = featureLayerClient.getInfo();

        boolean useStandardizedQueries = featureLayer.useStandardizedQueries;
        FeatureLayer.TimeInfo ti = featureLayer.timeInfo;
        FeatureClass.TimeReference tr = featureLayer.dateFieldsTimeReference;
        String where = toWhere(dataset, f, useStandardizedQueries, ti, tr);

        featureLayerQuery.addFilter(where);

        result.setFeatureLayerQuery(featureLayerQuery);

        return result;
    }

    /**
     * Only attribute and compound filters are supported; anything else throws. A compound filter
     * with one child is rendered as that child alone, without parentheses, so an OR group holding
     * just status = 'open' yields status = 'open'.
     */
    public String toWhere(Dataset dataset, Filter filter, boolean useStandardizedQueries, FeatureLayer.TimeInfo ti, FeatureClass.TimeReference tr) {
        if (filter instanceof FilterParameters.AttributeFilter) {
            return toWhere(dataset, ((FilterParameters.AttributeFilter) filter), useStandardizedQueries, ti, tr);
        } else if (filter instanceof FilterParameters.CompoundFilter) {
            FilterParameters.CompoundFilter cf = (FilterParameters.CompoundFilter) filter;
            if (cf.filters.size() == 1) {
                return toWhere(dataset, cf.filters.get(0), useStandardizedQueries, ti, tr);
            } else {
                return toWhere(dataset, (FilterParameters.CompoundFilter) filter, useStandardizedQueries, ti, tr);
            }
        } else {
            throw new RuntimeException("unsupported filter");
        }
    }

    /**
     * Renders each child and joins them with the separator from getJoiner, then wraps the result
     * in parentheses so it keeps its grouping when combined with other clauses. For example, AND
     * over a = 1 and b = 'x' gives (a = 1 AND b = 'x'), and an empty child list gives ().
     */
    private String toWhere(Dataset dataset, FilterParameters.CompoundFilter filter, boolean useStandardizedQueries, FeatureLayer.TimeInfo ti, FeatureClass.TimeReference tr) {
        String w = filter.filters.stream()
                .map(f -> toWhere(dataset, f, useStandardizedQueries, ti, tr))
                .collect(getJoiner(filter));
        return "(" + w + ")";
    }

    /**
     * The collector is built before the stream runs, so an unknown operator throws before any
     * child is rendered.
     */
    public static Collector<CharSequence, ?, String> getJoiner(FilterParameters.CompoundFilter filter) {
        Collector<CharSequence, ?, String> res;
        switch (filter.op) {
            case OR:
                res = Collectors.joining(" OR ");
                break;
            case AND:
                res = Collectors.joining(" AND ");
                break;
            default:
                throw new RuntimeException("invalid operator");
        }
        return res;
    }

    /**
     * The query uses the field's internal name, not the name in the filter. The field itself is
     * passed on so that its type can choose the literal format.
     */
    private String toWhere(Dataset dataset, FilterParameters.AttributeFilter filter, boolean useStandardizedQueries, FeatureLayer.TimeInfo ti, FeatureClass.TimeReference tr) {
        Dataset.Field field = dataset.getField(filter.field);
        String fieldName = field.getInternalName();
        return getWhere(field, fieldName, filter, useStandardizedQueries, ti, tr);
    }

    /**
     * Chooses the clause shape by value count and nullness. One non-null value uses the mapped
     * comparison operator, as in count > 5. One null value is allowed only with EQUALS or
     * NOT_EQUAL, giving IS NULL or IS NOT NULL. Two or more values are also allowed only with
     * those two operators, giving IN or NOT IN, as in id IN (1,2,3). An empty list, or any other
     * combination, throws.
     */
    public String getWhere(Dataset.Field field, String fieldName, FilterParameters.AttributeFilter filter, boolean useStandardizedQueries, FeatureLayer.TimeInfo ti, FeatureClass.TimeReference tr) {
        List<Object> values = filter.value;
        FilterParameters.AttributeFilter.Op op = filter.op;
        if (values.size() == 1) {
            Object value = filter.value.get(0);
            if (value != null) {
                return String.format("%s %s %s", fieldName, getOp(op), getValue(field, value, useStandardizedQueries, ti, tr));
            } else {
                if (op == FilterParameters.AttributeFilter.Op.EQUALS) {
                    return String.format("%s IS NULL", fieldName);
                } else if (op == FilterParameters.AttributeFilter.Op.NOT_EQUAL) {
                    return String.format("%s IS NOT NULL", fieldName);
                }
            }
        } else if (values.size() > 1) {
            if (op == FilterParameters.AttributeFilter.Op.EQUALS) {
                return String.format("%s IN (%s)", fieldName, getValues(field, values, useStandardizedQueries, ti, tr));
            } else if (op == FilterParameters.AttributeFilter.Op.NOT_EQUAL) {
                return String.format("%s NOT IN (%s)", fieldName, getValues(field, values, useStandardizedQueries, ti, tr));
            }
        }
        throw new RuntimeException("invalid filter definition");
    }

    /**
     * Used only for a single non-null value; the null and multi-value cases write their own
     * keywords.
     */
    protected String getOp(FilterParameters.AttributeFilter.Op op) {
        String strOp;
        switch (op) {
            case EQUALS:
                strOp = "=";
                break;
            case NOT_EQUAL:
                strOp = "<>";
                break;
            case GREATER_THAN:
                strOp = ">";
                break;
            case GREATER_THAN_OR_EQUAL:
                strOp = ">=";
                break;
            case LESS_THAN:
                strOp = "<";
                break;
            case LESS_THAN_OR_EQUAL:
                strOp = "<=";
                break;
            default:
                throw new RuntimeException("invalid operator");
        }
        return strOp;
    }

    /**
     * Formats each value by the field type and joins them with commas and no spaces, for use
     * inside the IN or NOT IN parentheses.
     */
    private static String getValues(Dataset.Field field, List<Object> values, boolean useStandardizedQueries, FeatureLayer.TimeInfo ti, FeatureClass.TimeReference tr) {
        return values.stream()
                .map(v -> getValue(field, v, useStandardizedQueries, ti, tr))
                .collect(Collectors.joining(","));
    }

    /**
     * Integer, OID, small integer, double and single fields get bare numeric literals. Date fields
     * go to TimeZoneUtils.getTimeStampSQL with the layer's time settings, and their value must be
     * a Long or the cast throws ClassCastException. Every other type becomes a single-quoted
     * string.
     */
    private static String getValue(Dataset.Field field, Object value, boolean useStandardizedQueries, FeatureLayer.TimeInfo ti, FeatureClass.TimeReference tr) {
        String res;
        switch (field.getType()) {
            case esriFieldTypeInteger:
            case esriFieldTypeOID:
            case esriFieldTypeSmallInteger:
            case esriFieldTypeDouble:
            case esriFieldTypeSingle:
                res = toNumericLiteral(value);
                break;
            case esriFieldTypeDate:
                res = TimeZoneUtils.getTimeStampSQL(field, (Long) value, useStandardizedQueries, ti, tr);
                break;
            default:
                // quotes inside the literal are doubled so the value cannot end the string early
                res = String.format("'%s'", String.valueOf(value).replace("'", "''"));
                break;
        }
        return res;
    }

    /**
     * Numbers are written with String.valueOf. Other values are trimmed and kept only if
     * BigDecimal can parse them, so " 42 " becomes 42 while "abc" throws. The trimmed text itself
     * is returned, not BigDecimal's rendering, so "1e3" stays 1e3.
     */
    private static String toNumericLiteral(Object value) {
        if (value instanceof Number) {
            return String.valueOf(value);
        }
        String s = String.valueOf(value).trim();
        try {
            new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new RuntimeException("invalid numeric filter value", e);
        }
        return s;
    }
}
