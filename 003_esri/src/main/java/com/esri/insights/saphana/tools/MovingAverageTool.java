/*
 * Adapts the generic moving-average tool to SAP HANA by overriding the base class's hooks, so that
 * the base drives the calculation and this class supplies only HANA-specific pieces. These pieces
 * are the query spec and table source, the aggregate SQL text, the output field and the result
 * dataset. MIN and MAX aggregates are cast to float, while other statistics pass through
 * unchanged. The result dataset wraps the final query as an SQL source and copies its name,
 * connector, state and creation time from the input dataset.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.MovingAverageParameters;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.toolutils.AggregateUtils;
import com.esri.insights.tools.MovingAverageToolBase;

import java.util.List;
import java.util.Set;

public class MovingAverageTool extends MovingAverageToolBase<HanaField, HanaDataset, HanaSpatialReference, HanaSQLRunner, HanaQuery> {

    public MovingAverageTool(Dataset<? extends Field> dataset, MovingAverageParameters parameters, DatasetImporterHana datasetImporter) {
        super(dataset, parameters, datasetImporter, IdentifierEnquoterHANA.ENQUOTER);
    }

    @Override
    protected String enquoteConnectorSpecificTableAlias(String tableAlias) {
        // No HANA-specific quoting is applied, so the alias is returned exactly as the base class
        // supplied it.
        return tableAlias;
    }

    @Override
    protected HanaQuery buildQuerySpec(HanaDataset dataset, String from) {
        return HanaQuery.newInstance(from, dataset.getQuery());
    }

    @Override
    protected String getSource(HanaDataset dataset) {
        return dataset.getQuery().getTableSource();
    }
    
    @Override
    protected String getAggregateFunction(StatisticType type, HanaField aggregateField, String aggregateFunctionAlias, String tableAlias) {
        // The statistic expression comes from AggregateUtils and is qualified by the table alias.
        // Only MIN and MAX are wrapped in a cast; every other statistic type is used as returned.
        String function = AggregateUtils.getStatisticFunction(type, aggregateField, tableAlias);
        if (type.equals(StatisticType.MIN) || type.equals(StatisticType.MAX))
            function = castToFloat(function);
        // For example, a MIN expression written as MIN(t.x) with alias avg1 becomes "
        // CAST(MIN(t.x) as float)  as " followed by the enquoted avg1.
        return function + " as " + enquote(aggregateFunctionAlias);
    }

    private String castToFloat(String label) {
        return String.format(" CAST(%s as float) ", label);
    }
  
    @Override
    protected HanaField createField(String outFieldName, String outFieldInternalName) {
        // Each moving-average output is typed DOUBLE, whatever the type of the source field, and
        // its display alias equals its name.
        return new HanaField.Builder(outFieldName, FieldType.DOUBLE).withInternalName(outFieldInternalName).withAlias(outFieldName).build();
    }

    @Override
    protected HanaDataset createDataset(HanaDataset dataset, List<EntityType<HanaField>> entityTypes, HanaQuery query, List<String> columns) {
        // The new source keeps the input dataset's source alongside the final query and its column
        // list.
        HanaSourceSql source = new HanaSourceSql(query, columns, dataset.getSource());
        // Relationships are recomputed against the new entity types through CardinalityService
        // rather than copied unchanged.
        return new HanaDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(entityTypes)
                .withState(dataset.getState())
                .withRelationships(CardinalityService.getUpdatedRelationships(dataset.getRelationships(), entityTypes))
                .withCreated(dataset.getCreated())
                .withSource(source)
                .build();
    }

    @Override
    protected String getValidFieldName(String field, Set<String> otherNames) {
        return HanaUtils.getValidFieldName(field, otherNames);
    }
}
