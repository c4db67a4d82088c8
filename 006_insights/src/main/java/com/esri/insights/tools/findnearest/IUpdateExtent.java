/*
 * Callback that updates a geometry field's extent from the join table.
 */
package com.esri.insights.tools.findnearest;

import com.esri.insights.datasets.Dataset;

@FunctionalInterface
public interface IUpdateExtent {
    void execute(Dataset.GeometryField geometryField, String joinTable);
}
