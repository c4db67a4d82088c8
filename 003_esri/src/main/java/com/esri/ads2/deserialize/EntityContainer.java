package com.esri.ads2.deserialize;

import com.esri.ads.dialect.featurelayer.IEntity;

/**
 * Finds the entities of a view by name.
 */
public interface EntityContainer {

    IEntity byName(String name);
}
