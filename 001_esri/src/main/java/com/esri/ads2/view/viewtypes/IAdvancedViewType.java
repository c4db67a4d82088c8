package com.esri.ads2.view.viewtypes;

import com.esri.ads.dialect.featurelayer.IAdvancedViewField;

/**
 * One output field of an advanced view type, listed as a constant of the type's field enum.
 */
public interface IAdvancedViewType {

    IAdvancedViewField generateField();
}
