package com.esri.ads.dialect.featurelayer;

// Out Statistics for the query
public interface IOutStatistic {
    esriStatisticType getStatisticType();

    IField getOnStatisticField();

    /**
     * Name given to the computed statistic in the output.
     */
    String getOutStatisticFieldName();
}
