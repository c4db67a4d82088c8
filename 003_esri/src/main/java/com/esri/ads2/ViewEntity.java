/*
 * Adds to Entity a fixed reference to the view it reads, set once in the constructor. Name, filter
 * and relationships behave as they do in Entity.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;

/**
 * An entity whose rows come from another view.
 */
public class ViewEntity extends Entity implements IViewEntity {

    private final IAbstractView view;

    public ViewEntity(String name, ICondition filter, IAbstractView view) {
        super(name, filter);
        this.view = view;
    }

    @Override
    public IAbstractView getView() {
        return view;
    }
}
