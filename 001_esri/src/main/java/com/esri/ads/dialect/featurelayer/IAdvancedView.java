/*
 * A view that adds a type string, lookup of another view by id, and a related view id.
 */
package com.esri.ads.dialect.featurelayer;

public interface IAdvancedView extends IAbstractView {
    String getType();

    IAbstractView getView(String id);

    String getRelatedViewID();
}
