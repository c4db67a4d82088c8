/*
 * Computes box-plot statistics for a value field, optionally grouped by a category field, as an
 * Oracle query, and returns a dataset that reads from it. The constructor validates the field
 * names against the input dataset. execute imports the dataset, picks the entity type and source
 * query covering the needed fields, and chains the BoxPlotUtils CTEs after the source query's WITH
 * entries. It then sends a dataset with a single entity type to the ResultReceiver. uuid is
 * created once per tool instance and passed into the SQL template parameters.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BoxPlotParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.tools.toolutils.BoxPlotUtils;
import com.esri.insights.oracle.utils.OracleUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class BoxPlotTool implements Tool {
    private final Dataset<? extends Field> inDataset;
    private final BoxPlotParameters.Params boxPlotParameters;
    private final DatasetImporterOracle datasetImporter;
    /**
     * Random identifier with the T$IN_BP_ prefix, fixed for the life of this tool and handed to
     * BoxPlotSqlTemplateParams.
     */
    private final String uuid = OracleUtils.generateRandomIdentifier("T$IN_BP_",16);

    public BoxPlotTool(Dataset<? extends Field> dataset, BoxPlotParameters.Params boxPlotParameters, DatasetImporterOracle datasetImporter) {
        this.boxPlotParameters = boxPlotParameters;
        this.inDataset = dataset;
        this.datasetImporter = datasetImporter;
        // Validating in the constructor makes bad parameters fail with IllegalArgumentException
        // before any import or query runs.
        checkParameters();
    }

    /**
     * The value field must exist; the category field is optional, but when given it must also
     * exist.
     */
    private void checkParameters() {
        if (!inDataset.hasField(boxPlotParameters.getValueField())) {
            throw new IllegalArgumentException("BoxPlotParameters value field.");
        }
        if (boxPlotParameters.getCategoryField() != null) {
            if (!inDataset.hasField(boxPlotParameters.getCategoryField())) {
                throw new IllegalArgumentException("BoxPlotParameters category field");
            }
        }
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        // Fields are resolved by name from the imported dataset, so the names checked against
        // inDataset must also exist there.
        OracleDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
        OracleField valueField = dataset.getField(boxPlotParameters.getValueField());

        String categoryFieldName = boxPlotParameters.getCategoryField();
        OracleField categoryField = null;

        //populated in the if statement and used as input to CTE queries
        String categoryFieldRef = null;
        //these are the fields that we eventually return
        List<OracleField> allFields = BoxPlotUtils.getStaticFields(categoryField);

        //populated in either the if or else statement below
        EntityType<OracleField> sourceEntityType;
        QuerySpecification sourceQuery;
        String keyField;

        // With a category, the entity type and query must cover both fields, and the output gets a
        // "category" field typed like the category field and used as the key.
        if (categoryFieldName != null) {
            categoryField = dataset.getField(categoryFieldName);
            categoryFieldRef = categoryField.getInternalName();
            final List<OracleField> fields = Lists.newArrayList(valueField, categoryField);
            sourceEntityType = dataset.getEntityTypeForFields(fields);
            sourceQuery = dataset.getQuerySpec(sourceEntityType, fields);
            allFields.add(new OracleField.Builder("category", categoryField.getType())
                    .withInternalName("category")
                    .withAlias("category")
                    .build());
            keyField = "category";
        } else {
            sourceEntityType = dataset.getEntityTypeForField(valueField);
            sourceQuery = dataset.getQuerySpec(sourceEntityType, Collections.singleton(valueField));
            // Without a category, the output field is named and aliased objectid with type OID,
            // but its internal name is still "category", so the SQL column read is the same in
            // both branches.
            allFields.add(new OracleField.Builder("objectid", FieldType.OID)
                    .withInternalName("category")
                    .withAlias("objectid")
                    .build());
            // Key names match field names, so the key here is "objectid" even though the column is
            // "category".
            keyField = "objectid";
        }

        // categoryFieldRef stays null when no category is given.
        BoxPlotUtils.BoxPlotSqlTemplateParams sqlParams = new BoxPlotUtils.BoxPlotSqlTemplateParams(categoryFieldRef, valueField.getInternalName(), boxPlotParameters.getWhiskerLength(), sourceQuery.getTableSource(), uuid);

        // Parameters come from the whole dataset's query spec, while the WITH list comes from the
        // value field's source query.
        QuerySpecification resultQuerySpec = new QuerySpecification(BoxPlotUtils.getTableSource(sqlParams), getBoxPlotWith(sourceQuery, sqlParams), dataset.getQuerySpec().getParams(), true);

        EntityType<OracleField> entityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType, Collections.singletonList(keyField), allFields);

        // Column names follow the order of allFields and use internal names, so both branches read
        // the "category" column.
        OracleSourceSql source = new OracleSourceSql(resultQuerySpec, allFields.stream().map(OracleField::getInternalName).collect(Collectors.toList()), dataset.getSource());

        // Name, connector id, state and creation come from the imported dataset; only the single
        // box-plot entity type is kept.
        resultReceiver.update(new OracleDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withSource(source)
                .withState(dataset.getState())
                .withCreated(dataset.getCreated())
                .build());

    }

    /**
     * Appends the box-plot CTEs, in this fixed order, after the source query's own WITH entries;
     * in a WITH clause an entry can only refer to entries declared before it.
     */
    List<String> getBoxPlotWith(QuerySpecification querySpec, BoxPlotUtils.BoxPlotSqlTemplateParams sqlParams) {
        List<String> with = querySpec.getWiths();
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
