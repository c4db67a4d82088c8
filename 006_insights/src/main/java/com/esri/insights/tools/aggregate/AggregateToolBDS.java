/*
 * Aggregates a BDSDataset.Simple with the shared AggregateToolSimple flow and only supplies the
 * result dataset; the constructor rejects more than one group-by field with BDS_GROUP_BY_ERROR.
 */
package com.esri.insights.tools.aggregate;

import com.esri.insights.Context;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.utils.InsightsException;

public class AggregateToolBDS extends AggregateToolSimple<BDSDataset.Simple>
{
    public AggregateToolBDS(AggregateParameters params,
                            Context context,
                            BDSDataset.Simple dataset)
    {
        super(params,context,dataset);
        if(params.groupBy.size()>1)
            throw new InsightsException(LogCode.BDS_GROUP_BY_ERROR);
    }

    /**
     * The result is a new BDS dataset named outDataset that points at the source dataset's name
     * and keeps its state.
     */
    @Override
    protected BDSDataset.Simple getResultDataset(String outDataset) {
        return AGSDatasetFactory.createBDSDataset(
                outDataset,
                dataset.getName(),
                serviceUrlProvider,
                workspace,
                dataset.getState()
        );
    }
}
