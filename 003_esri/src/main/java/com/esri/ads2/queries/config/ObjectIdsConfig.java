/*
 * Lists the object id of every feature that passes the inherited conditions, including the time
 * filter, sorted by object id. Paging is switched off, so the whole id set comes back in one
 * result.
 */
package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The object ids of all matching features, in order, without a record limit.
 */
public class ObjectIdsConfig extends FeatureLayerQueryConfig {

    public ObjectIdsConfig(FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {
        super(dialect, featureLayer, parameters);
    }

    @Override
    public List<SQLPart> columns(Function<IField, SQLPart> column) {
        List<SQLPart> columns = new ArrayList<>();
        // The view must have an object id field; the column is aliased by that field's own name.
        IField oid = view.getObjectIdField();
        columns.add(as(column.apply(oid), oid.getName()));
        return columns;
    }

    @Override
    public List<SQLPart> orderBys(Function<IField, SQLPart> column) {
        List<SQLPart> orderBys = new ArrayList<>();
        // The order is always by object id, whatever order fields the request names.
        orderBys.add(column.apply(view.getObjectIdField()));
        return orderBys;
    }

    @Override
    public Integer limit() {
        return null;
    }

    @Override
    public Integer offset() {
        return null;
    }
}
