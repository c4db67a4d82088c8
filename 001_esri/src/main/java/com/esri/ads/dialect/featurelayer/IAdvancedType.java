package com.esri.ads.dialect.featurelayer;

import java.util.List;

/**
 * Groups the fields, key field, geometry and related view ID of an advanced type.
 */
public interface IAdvancedType {
    List<IField> describeFields();

    // The ID/Key field.
    IField getObjectIdField();

    String getOIDFieldName();

    // View's GeometryColumn
    IGeometryField getGeometryField();

    // View's related View ID
    String getRelatedViewID();
}
