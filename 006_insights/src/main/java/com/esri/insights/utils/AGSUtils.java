package com.esri.insights.utils;

import com.esri.insights.datasets.BDFS;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;

public final class AGSUtils {
    /**
     * Throws so the class cannot be instantiated even through reflection.
     */
    private AGSUtils () { throw new IllegalAccessError("Utility class");}

    /**
     * Determine if a dataset represents a Big Data type (either BDS or the BDFS copy).
     *
     * @param dataset
     *            The dataset to check as a Big Data type.
     *
     * @return True if the dataset represents a BDS or BDFS copy, false otherwise.
     */
    public static boolean bigDataType(Dataset dataset) {
        // A null dataset yields false, since instanceof is false for null.
        return dataset instanceof BDFS || dataset instanceof BDSDataset;
	}
}
