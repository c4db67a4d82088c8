package com.esri.ads.dialect.featurelayer;

import java.util.List;

public interface IFeatureLayer {
    /**
     * This is a boxed Integer, so null is a possible return value.
     */
    Integer getMaxRecordCount();

    ITimeInfo getTimeInfo();

    // QueryFeatures Queryable Fields
    IAbstractView getView();

    // OutFields
    List<IField> getFields();

    IGeometryField getGeometryField();

    // A field with the name or key of the unique object for a feature
    IField getObjectIdField();
}
