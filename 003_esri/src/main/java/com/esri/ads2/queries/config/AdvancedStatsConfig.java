package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.sql.SQLPart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The rows of a view an advanced statistic is computed from: the out fields of the given query,
 * without order or record limit.
 */
public class AdvancedStatsConfig extends ViewQueryConfig {

    public AdvancedStatsConfig(ViewQueryConfig config) {
        super(config.getDialect(), config.getView(), config.getParameters());
    }

    @Override
    public List<SQLPart> orderBys(Function<IField, SQLPart> column) {
        return new ArrayList<>();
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
