/*
 * A field that also exposes an ITerm as its expression.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.featurelayer.calculation.ITerm;

public interface ICalculatedField extends IField {
    ITerm getExpression();
}
