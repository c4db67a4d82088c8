/*
 * Inputs for a classification request: a where condition, the definition, and limits on unique
 * values and sample size.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.featurelayer.calculation.ICondition;

public interface IClassificationParameters {

    ICondition getWhere();

    IClassificationDefinition getClassificationDefinition();

    int getMaxUniqueValues();

    int getMaxSampleSize();
}
