/*
 * An entity that wraps an IAbstractView.
 */
package com.esri.ads.dialect.featurelayer;

public interface IViewEntity extends IEntity {

    IAbstractView getView();
}
