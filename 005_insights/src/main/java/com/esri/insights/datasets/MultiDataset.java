/*
 * Dataset of multi-entity fields that also exposes the multi-entity operations.
 */
package com.esri.insights.datasets;

public interface MultiDataset extends Dataset<Dataset.Field.Multi>, Dataset.MultiEntity {
}
