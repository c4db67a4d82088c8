/*
 * Computes box-plot statistics in SQL Server. Value and optional category fields are checked when
 * the tool is built. execute imports the dataset if the connector does not own it, selects the
 * value (and category) columns from their entity type, and chains BoxPlotUtils CTEs onto that
 * source query. The receiver gets a new dataset with a single entity type made of BoxPlotUtils'
 * static fields, keyed by "category" when grouping and "objectid" otherwise.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BoxPlotParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.tools.toolutils.BoxPlotUtils;
import com.esri.insights.sqlserver.utils.OidNameGenerator;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class BoxPlotTool implements Tool {
    private final Dataset<? extends Field> inDataset;
    private final BoxPlotParameters.Params boxPlotParameters;
    private final DatasetImporterSqlServer datasetImporter;
    /**
     * Created once per tool instance and passed into the SQL template parameters.
     */
    private final String uuid = OidNameGenerator.getUUID();

    public BoxPlotTool(Dataset<? extends Field> dataset, BoxPlotParameters.Params boxPlotParameters, DatasetImporterSqlServer datasetImporter) {
        this.boxPlotParameters = boxPlotParameters;
        inDataset = dataset;
        this.datasetImporter = datasetImporter;
        // Validation runs in the constructor, so unknown field names fail before execute is ever
        // called.
        checkParameters();
    }

    private void checkParameters() {
        if (!inDataset.hasField(boxPlotParameters.getValueField())) {
            throw new IllegalArgumentException("BoxPlotParameters value field.");
        }

        // The category field is optional; null means no grouping, but a non-null name must exist
        // in the dataset.
        if (boxPlotParameters.getCategoryField() != null && !inDataset.hasField(boxPlotParameters.getCategoryField())) {
            throw new IllegalArgumentException("BoxPlotParameters category field");
        }
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // Everything below needs SQL Server fields and query specs, so a dataset from another
        // source is imported first.
        final SqlServerDataset dataset = this.datasetImporter.importIfNotOwned(inDataset, resultReceiver,
                toolServices.getQueryServiceProvider(), cancellationService);
        final SqlServerField valueField = dataset.getField(boxPlotParameters.getValueField());
        final String categoryFieldName = boxPlotParameters.getCategoryField();
        SqlServerField categoryField = null;
        final EntityType<SqlServerField> sourceEntityType;
        final QuerySpecification sourceQuery;
        final String keyField;

        // With a category, the entity type must cover both fields and the query selects both;
        // otherwise only the value field is selected.
        if (categoryFieldName != null) {
            categoryField = dataset.getField(categoryFieldName);
            final List<SqlServerField> fields = Lists.newArrayList(valueField, categoryField);
            sourceEntityType = dataset.getEntityTypeForFields(fields);
            sourceQuery = dataset.getQuerySpec(sourceEntityType, fields);
            keyField = "category";
        } else {
            sourceEntityType = dataset.getEntityTypeForField(valueField);
            sourceQuery = dataset.getQuerySpec(sourceEntityType, Collections.singleton(valueField));
            keyField = "objectid";
        }

        // Internal names are passed because the templates use them as SQL column names; the
        // category stays null when no category is set.
        final BoxPlotUtils.BoxPlotSqlTemplateParams sqlParams = new BoxPlotUtils.BoxPlotSqlTemplateParams(
                boxPlotParameters.getCategoryField() == null ? null : dataset.getField(boxPlotParameters.getCategoryField()).getInternalName(),
                dataset.getField(boxPlotParameters.getValueField()).getInternalName(),
                boxPlotParameters.getWhiskerLength(),
                sourceQuery.getTableSource(),
                uuid
        );

        // The table source comes from BoxPlotUtils, the declares from the dataset's full query
        // spec, and the CTE list from the source query plus the box-plot CTEs.
        final QuerySpecification resultQuerySpec = new QuerySpecification(
                BoxPlotUtils.getTableSource(sqlParams), dataset.getQuerySpec().getDeclares(),
                getBoxPlotWith(sourceQuery, sqlParams)
        );

        final List<SqlServerField> fields = BoxPlotUtils.getStaticFields(categoryField);
        final EntityType<SqlServerField> entityType = SharedEntityTypeUtil.generateEntityType(
                sourceEntityType,
                Collections.singletonList(keyField),
                fields);
        final SqlServerSourceSql source = new SqlServerSourceSql(
                resultQuerySpec,
                fields.stream().map(SqlServerField::getInternalName).collect(Collectors.toList()),
                dataset.getSource()
        );

        // The result keeps the input's name, connector, source items, state and creation time, but
        // has no relationships.
        resultReceiver.update(
                new SqlServerDataset.Builder()
                        .withName(dataset.getName())
                        .withConnectorId(dataset.getConnectorId())
                        .withEntityTypes(Collections.singletonList(entityType))
                        .withSource(source)
                        .withSourceItems(dataset.getSourceItems())
                        .withState(dataset.getState())
                        .withCreated(dataset.getCreated())
                        .build()
        );
    }

    /**
     * Adds the eight box-plot CTEs after the source query's own, in the order they will appear in
     * the WITH clause, to the list getWiths returns, and returns that same list.
     */
    List<String> getBoxPlotWith(QuerySpecification querySpec, BoxPlotUtils.BoxPlotSqlTemplateParams sqlParams) {
        final List<String> with = querySpec.getWiths();
        with.add(BoxPlotUtils.getRawDataCte(sqlParams));
        with.add(BoxPlotUtils.getBaseStatsCte(sqlParams));
        with.add(BoxPlotUtils.getStatsPivotedCte(sqlParams));
        with.add(BoxPlotUtils.getBoxPlotBaseCte(sqlParams));
        with.add(BoxPlotUtils.getLowCountCte(sqlParams));
        with.add(BoxPlotUtils.getHighCountCte(sqlParams));
        with.add(BoxPlotUtils.getMaxValueCte(sqlParams));
        with.add(BoxPlotUtils.getMinValueCte(sqlParams));

        return with;
    }
}
