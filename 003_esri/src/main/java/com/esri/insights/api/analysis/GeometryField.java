package com.esri.insights.api.analysis;

import com.esri.insights.api.featurelayer.Extent;

/**
 * Field holding geometry values.
 *
 * @param <E> geometry field's extent implementation
 */
public interface GeometryField<E extends Extent> extends Field, WithGeometry<E> {

}
