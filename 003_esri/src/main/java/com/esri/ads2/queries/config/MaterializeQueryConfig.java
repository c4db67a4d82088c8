package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Copies the features of a layer into a new table: every out field and, when asked for, the
 * geometry field, each under its own name, with no record limit. The target table is given as schema and table, where the
 * dialect names it that way.
 */
public class MaterializeQueryConfig extends FeatureLayerQueryConfig {

    private final String schemaName;
    private final String tableName;

    public MaterializeQueryConfig(FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {
        this(dialect, featureLayer, parameters, null, null);
    }

    public MaterializeQueryConfig(FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters parameters,
                                  String schemaName, String tableName) {
        super(dialect, featureLayer, parameters);
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public List<SQLPart> columns(Function<IField, SQLPart> column) {
        List<SQLPart> columns = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        for (IField field : parameters.getOutFields()) {
            if (!isGeometry(field) && names.add(field.getName())) {
                columns.add(as(column.apply(field), field.getName()));
            }
        }
        if (Boolean.TRUE.equals(parameters.isReturnGeometry()) && view.getGeometryField() != null) {
            columns.add(as(column.apply(view.getGeometryField()), view.getGeometryField().getName()));
        }
        return columns;
    }

    @Override
    public List<SQLPart> orderBys(Function<IField, SQLPart> column) {
        return new ArrayList<>();
    }

    @Override
    public Integer limit() {
        return null;
    }
}
