package com.esri.insights.api.analysis.source;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Where a dataset's data comes from. Implementations are registered by name through a
 * SourceTypeProvider (the name of their SourceType annotation), and that name is the type id
 * written with them in JSON.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public interface Source {

  /**
   * Whether the other source reads the same original data. Sources that are not derived from
   * another source compare with equals.
   */
  default boolean rootsEqual(Object o) {
    return equals(o);
  }
}
