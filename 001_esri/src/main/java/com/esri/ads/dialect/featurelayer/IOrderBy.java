/*
 * One sort key, a field or an out statistic, paired with an ASC or DESC direction.
 */
package com.esri.ads.dialect.featurelayer;

// Order by Clause
public interface IOrderBy {
    IField getField();

    IOutStatistic getOutStatistic();

    esriOrderByDirection getDirection();
}
