/*
 * Read-only contract for a view: its fields, geometry and object-id fields, id, and a check
 * against an esriEntityRelationshipType value.
 */
package com.esri.ads.dialect.featurelayer;

import java.util.List;

public interface IAbstractView {
    List<IField> getFields();

    IGeometryField getGeometryField();

    IField getObjectIdField();

    String getId();

    String getOIDFieldName();

    boolean contains(esriEntityRelationshipType esriEntityRelationshipType);
}
