/*
 * Adds calculated fields to an analytic dataset by parsing each expression in params.calcs, then
 * copying the input into a new result dataset and appending one calculated field per expression to
 * it. Parsing runs first and may swap the input's analytic dataset for a view when an expression
 * is unsupported, after which parsing starts over. Only after every expression parses is the
 * result dataset built, its fields extended, and a feature service published for it. The input
 * dataset field is shared state: a view swap made during parsing also changes the names and extent
 * used when publishing.
 */
package com.esri.insights.tools.calculatefield;

import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.ADSHostedMulti;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.InsightsException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public class CalculateFieldToolADS extends ADSTool<CalculateFieldParameters> {
    private final Context context;
    /**
     * Input dataset; execute may replace its analytic dataset with a view, so later steps read the
     * view rather than the original definition.
     */
    private final ADSDataset<? extends Dataset.Field> dataset;

    
    public CalculateFieldToolADS(CalculateFieldParameters parameters,
            Context context, 
            final ADSDataset ads) {
        super(parameters, context);
        this.context = context;
        this.dataset =  ads; 
    }

    @Override
    protected Dataset execute(String outDataset) {

        List<String> usedFields = new ArrayList<>();
        List<Expression> parsedExpressions = new ArrayList<>();
        AtomicBoolean needsView = new AtomicBoolean();
        try {
            // InsightsException must be unchecked to leave this lambda, so the first failing calc
            // aborts the loop and the remaining calcs are not parsed in this pass.
            params.calcs.forEach(calc -> {
                parseExpression(usedFields, parsedExpressions, needsView, calc);
            });
        } catch (InsightsException e) {
            if (e.getLogCode().equals(LogCode.ADS_UNSUPPORTED_CALCULATE_FIELD)) {
                // For example, with two calcs where the second is unsupported, the input is
                // wrapped in a view and execute restarts with empty lists, so the first calc is
                // parsed again against the view.
                dataset.setAnalyticDataset(new ADSViewCreator(dataset.getAnalyticDataset()).create());
                return execute(outDataset);
            } else {
                throw e;
            }
        }
        
        ADSDataset<? extends Dataset.Field> resultDataset = null;
        // Multi and Simple inputs need different factory calls; the overload is picked by the
        // cast.
        if (dataset instanceof ADSDataset.Multi) {
            resultDataset = createDataset(outDataset, (ADSDataset.Multi) dataset);
        } else {
            resultDataset = createDataset(outDataset, (ADSDataset.Simple) dataset);
        }

        // Calculated fields go onto the new result dataset's analytic definition, not onto the
        // input's.
        AnalyticDataset ads = resultDataset.getAnalyticDataset();
        parsedExpressions.forEach(item -> {
            final AnalyticDataset.CalculatedField adsCalcField = new AnalyticDataset.CalculatedField();
            adsCalcField.name = item.outField;
            adsCalcField.alias = item.outField;
            adsCalcField.type = item.type.name();
            adsCalcField.expression = item.expression;
            //date fields also get their date part fields
            if (adsCalcField.type.equals(esriFieldType.esriFieldTypeDate.name())) {
                ads.fields.addAll(ADSCalcUtils.addDatePartFields(adsCalcField, ads.fields));
            }
            if (ads.keyField != null) {
                adsCalcField.keyField = ads.keyField.name;
            }           
            // Throws if a Simple dataset has a geometry field but no matching location definition,
            // leaving the result partly built.
            addFieldRefToLocationDefinition(adsCalcField, ads);
            ads.fields.add(adsCalcField); //add calc field
        });
        
        // The service name and extent come from the input's analytic dataset, which is the view if
        // a retry happened.
        final AnalyticDataset adsDataset = dataset.getAnalyticDataset();
        resultDataset.createFeatureService(
                "Calculated_" + adsDataset.entity.name,
                dataset.getName(),
                workspace,
                context.featureServiceService,
                null,
                ADSConfigManager.getExtent(dataset, adsDataset.geometryField),
                false
        );

        return resultDataset;
    }
    
    /**
     * Links the new field to the location definition whose geoField matches the geometry field;
     * Multi datasets and datasets without geometry are left unchanged.
     */
    private void addFieldRefToLocationDefinition(AnalyticDataset.CalculatedField adsCalcField,
            AnalyticDataset ads) {
        if (dataset instanceof ADSDataset.Simple) {
            if (ads.geometryField != null) {
                final Optional<AnalyticDataset.LocationDefinition> optional = ads.locationDefinitions.stream()
                        .filter(l -> l.geoField.equals(ads.geometryField.name))
                        .findFirst();
                final AnalyticDataset.LocationDefinition locDef = optional.orElseThrow(() -> new RuntimeException("Location definition not found"));
                locDef.relatedFields.add(adsCalcField.name);
            }
        }
    }
    
    /**
     * Hosted multi datasets are rebuilt with their flat view entity id; any other Multi becomes a
     * join dataset.
     */
    private ADSDataset.Multi createDataset(String outDataset, ADSDataset.Multi dataset) {
        if (dataset instanceof ADSHostedMulti) {
            return ADSDatasetFactory.createADSMultiDataset((ADSHostedMulti) dataset,
                    dataset.getName(),
                    outDataset,
                    dataset.getRequiredItems(),
                    dataset.getUsageIds(),
                    dataset.getState(),
                    dataset.getTimestamp(),
                    dataset.getKeyFields(),
                    workspace,
                    dataset.getManagedEntities(),
                    ((ADSHostedMulti) dataset).flatViewEntityID);
        } else {
            // Copies the key fields into a fresh list so the new dataset does not share the
            // input's collection.
            List<String> keyFields = new ArrayList<String>(dataset.getKeyFields());
            return ADSDatasetFactory.createADSJoinDataset(
                    dataset,
                    outDataset,
                    dataset.getRequiredItems(),
                    dataset.getUsageIds(),
                    dataset.getState(),
                    dataset.getTimestamp(),
                    keyFields, workspace, dataset.getManagedEntities()
            );
        }
    }
    
    private void parseExpression(List<String> usedFields,
            List<Expression> parsedExpressions,
            AtomicBoolean needsView, 
            final Expression calc) {
        ExpressionParser expressionParser = new ExpressionParser(calc.expression);
        try {
            // The visitor receives the expressions parsed so far, so each calc is evaluated with
            // the earlier calcs of the same run available.
            CalcFieldVisitorExecutorADS eval = new CalcFieldVisitorExecutorADS(expressionParser.usedFields,
                    dataset, parsedExpressions);
            com.esri.insights.tools.calculatefield.Expression expression = expressionParser.parse(eval);
            // Field names are merged without duplicates, keeping first-seen order across all
            // calcs.
            expressionParser.usedFields.forEach(f->{ 
                if (!usedFields.contains(f.getName())) {
                    usedFields.add(f.getName());
                }
            });
            expression.outField = calc.outField;
            if(eval.needsView()) {
                needsView.set(true);
            }
            parsedExpressions.add(expression);
        } catch (InsightsException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }    

    private ADSDataset.Simple createDataset(String outDataset, ADSDataset.Simple dataset) {
        return ADSDatasetFactory.createADSDataset(dataset,
                outDataset,
                dataset.getState(),
                dataset.getTimestamp(), workspace
        );
    }


}
