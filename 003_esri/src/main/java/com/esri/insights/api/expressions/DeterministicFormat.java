/*
 * Declares the fixed Format an expression reports, which the date nodes and FieldReference supply.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.analysis.Format;

public interface DeterministicFormat {
  Format format();
}
