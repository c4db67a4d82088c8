/*
 * Runs a regression of one y field on a list of x fields entirely through RegressionUtils and
 * hands back regression statistics rather than a new dataset. execute resolves the fields, builds
 * one source query over the entity type holding them all, and reuses that query for every SQL
 * pass.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.OLSParameters;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.tools.toolutils.RegressionUtils;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.regression.MeanStddevResults;
import com.esri.insights.regression.RegressionQueryResults;
import com.esri.insights.regression.StatsUtils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OLSTool implements Tool {

    private final DatasetJDBC dataset;
    private final OLSParameters.Params params;
    private final SQLRunner sqlRunner;
    private final SQLDialect sqlDialect;
    private final RegressionUtils regressionUtils;

    public OLSTool(DatasetJDBC dataset, OLSParameters.Params params, SQLRunner sqlRunner, SQLDialect sqlDialect) {
        this.dataset = dataset;
        this.params = params;
        this.sqlRunner = sqlRunner;
        this.sqlDialect = sqlDialect;
        this.regressionUtils = new RegressionUtils(sqlDialect);
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // Every x field and the y field must belong to one entity type, which
        // getEntityTypeForFields resolves from usedFields, with the x fields first and y last.
        List<FieldJDBC> xfields = params.getXfields().stream().map(dataset::getField).collect(Collectors.toList());
        FieldJDBC yfield = dataset.getField(params.getYfield());
        List<FieldJDBC> usedFields = Stream.concat(xfields.stream(), Stream.of(yfield)).collect(Collectors.toList());
        EntityType<FieldJDBC> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
        QuerySpecification sourceQuery = dataset.getQuerySpecification(sourceEntityType, usedFields, sqlDialect);
        // These steps must run in this order. Means and standard deviations feed matrix
        // generation, the matrix results feed the formulas, and all of them feed
        // getRegressionStats together with the key fields. The same cancellation service is passed
        // to each SQL step.
        MeanStddevResults stats = regressionUtils.getMeanStddevResults(sqlRunner, sourceQuery, xfields, yfield, cancellationService);
        RegressionQueryResults results = regressionUtils.generateMatrix(sqlRunner, sourceQuery, xfields, yfield, stats, null, cancellationService);
        StatsUtils.Formulas formulas = regressionUtils.getFormulas(results, xfields);
        RegressionStats regressionStats = regressionUtils
                .getRegressionStats(sqlRunner, sourceEntityType.getKeyFields(dataset.getFields()), sourceQuery, xfields, yfield, results, stats,
                        formulas.sql, formulas.sqlZ, formulas.lag, formulas.str, formulas.strZ, dataset.getConnectorId(), cancellationService);
        resultReceiver.update(regressionStats);
    }
}
