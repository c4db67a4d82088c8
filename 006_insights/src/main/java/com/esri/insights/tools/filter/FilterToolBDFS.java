package com.esri.insights.tools.filter;

import com.esri.insights.Context;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.BDFS;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.tools.AGSTool;

/**
 * Filtering a BDFS dataset only records the where clause on a new dataset pointing at the same
 * source; no data is read here.
 */
public class FilterToolBDFS extends AGSTool<FilterParameters> {
    private final BDFS bdfs;

    public FilterToolBDFS(FilterParameters parameters, Context context, BDFS bdfs) {
        super(parameters, context);
        this.bdfs = bdfs;
    }

    @Override
    protected Dataset execute(String outDataset) {
        // The result keeps the source's name and URL. A where clause the source already carries is
        // kept and joined to the new one with AND, each side in parentheses.
        BDFS resultDataset = AGSDatasetFactory.createBDFS(outDataset, bdfs.getName(), bdfs.getUrl(), workspace);
        resultDataset.setWhere(bdfs.getWhere() == null ? params.where : params.where == null ? bdfs.getWhere()
                : String.format("(%s) AND (%s)", bdfs.getWhere(), params.where));
        bdfs.getFields().stream()
                .map(DatasetFactory::clone)
                .forEach(resultDataset::addField);
        return resultDataset;
    }
}
