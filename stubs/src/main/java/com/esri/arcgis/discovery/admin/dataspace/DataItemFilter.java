// Stand-in for the application-server host's DataItemFilter, written for this project.
package com.esri.arcgis.discovery.admin.dataspace;

import java.util.function.Predicate;

public final class DataItemFilter {

    private final Predicate<DataItem> predicate;

    private DataItemFilter(Predicate<DataItem> predicate) {
        this.predicate = predicate;
    }

    /**
     * Items whose info flag isManaged (false when absent) equals the given value.
     */
    public static DataItemFilter newManagedFilter(boolean managed) {
        return new DataItemFilter(item -> item.getInfo().optBoolean("isManaged", false) == managed);
    }

    boolean accepts(DataItem item) {
        return predicate.test(item);
    }
}
