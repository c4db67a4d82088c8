/*
 * Carries a distance, result limit, target view id and same-source flag.
 */
package com.esri.ads.dialect.advancedCapabilities;

public interface IFindNearestParameters {
    double getDistance();

    int getLimit();

    String getToViewId();

    boolean isSameSource();
}
