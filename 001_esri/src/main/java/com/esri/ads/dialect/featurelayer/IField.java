/*
 * Base field contract with a name and a statistic type. Through its parents it is also field
 * metadata, a condition term and a calculation term.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.featurelayer.calculation.ICalculationTerm;
import com.esri.ads.dialect.featurelayer.calculation.IConditionTerm;

public interface IField extends IFieldInfo, IConditionTerm, ICalculationTerm {

    String getName();

    esriStatisticType getStatistic();
}
