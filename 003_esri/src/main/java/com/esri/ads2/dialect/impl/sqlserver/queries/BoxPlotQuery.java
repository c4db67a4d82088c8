package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.impl.boxplot.BoxPlotQueryBase;

/**
 * The box plot statistics on SQL Server, where PERCENTILE_CONT is a window function: each
 * series' quartiles are taken once from its rows.
 */
public class BoxPlotQuery extends BoxPlotQueryBase {

    public BoxPlotQuery(FunctionDialect dialect, IBoxPlotParameters parameters, IAbstractView view) {
        super(dialect, parameters, view);
    }

    @Override
    protected SQLPart quartiles(SQLPart valuesQuery) {
        return new CompoundExpression().append(SQL.SELECT).append(SQL.DISTINCT)
                .append(quartileColumns())
                .append(SQL.FROM).append(SQL.LEFT_BRACKET).append(valuesQuery).append(SQL.RIGHT_BRACKET)
                .append(qualifyUtil.qualify(VALUES_ALIAS));
    }
}
