/*
 * Computes the bounding envelope of the features' non-null geometries by unioning them in the
 * given spatial reference and querying the union's envelope.
 */
package com.esri.insights.api.utils;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.featurelayer.Feature;

import java.util.ArrayList;
import java.util.List;

public interface GeometryBBoxUtils {

  static Envelope getBBox(SpatialReference spatialReference, Iterable<Feature> features) {
    List<Geometry> geometries = new ArrayList<>();
    for (Feature feature : features) {
      if (feature.getGeometry() != null) {
        geometries.add(feature.getGeometry());
      }
    }
    Geometry[] toUnion = new Geometry[geometries.size()];
    toUnion = geometries.toArray(toUnion);
    Geometry union = GeometryEngine.union(toUnion, spatialReference);

    Envelope bbox = new Envelope();
    // With no geometries the default-constructed envelope is returned and the union result is not
    // used.
    if (!geometries.isEmpty()) {
      union.queryEnvelope(bbox);
    }
    return bbox;
  }
}
