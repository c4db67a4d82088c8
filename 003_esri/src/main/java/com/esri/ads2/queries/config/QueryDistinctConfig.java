/*
 * Returns each distinct combination of the non-geometry out fields of the matching features.
 * DISTINCT is attached to the first column rather than to the SELECT keyword, because the
 * assembler writes SELECT and then joins the columns with commas.
 */
package com.esri.ads2.queries.config;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The distinct combinations of the out fields, without geometry.
 */
public class QueryDistinctConfig extends FeatureLayerQueryConfig {

    public QueryDistinctConfig(FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {
        super(dialect, featureLayer, parameters);
    }

    @Override
    public List<SQLPart> columns(Function<IField, SQLPart> column) {
        List<SQLPart> columns = new ArrayList<>();
        for (IField field : parameters.getOutFields()) {
            if (!isGeometry(field)) {
                SQLPart item = as(column.apply(field), field.getName());
                // Only the first accepted column is wrapped, giving SELECT DISTINCT a AS a, b AS
                // b. If every out field is a geometry, the list stays empty.
                columns.add(columns.isEmpty() ? new CompoundExpression().append(SQL.DISTINCT).append(item) : item);
            }
        }
        return columns;
    }

    /**
     * Only the requested order: the object id is not among the distinct columns.
     */
    @Override
    public List<SQLPart> orderBys(Function<IField, SQLPart> column) {
        // With no requested order the list is empty, so a paged request gets no object id order
        // here.
        if (parameters.getOrderByFields() == null || parameters.getOrderByFields().isEmpty()) {
            return new ArrayList<>();
        }
        return super.orderBys(column);
    }
}
