/*
 * Immutable result that carries a count, an extent, or both. Each constructor sets mode to say
 * which fields are meaningful, and the fields that constructor does not take stay null.
 */
package com.esri.ads.dialect.results;

import com.esri.core.geometry.Envelope;

public class CountOrExtent {

  public static enum Mode {
    COUNT_ONLY, EXTENT_ONLY, BOTH;
  }

  public final Mode mode;
  public final Envelope extent;
  public final Integer count;

  public CountOrExtent(Envelope extent) {
    this.extent = extent;
    this.count = null;
    this.mode = Mode.EXTENT_ONLY;
  }

  public CountOrExtent(Integer count) {
    this.extent = null;
    this.count = count;
    this.mode = Mode.COUNT_ONLY;
  }

  /**
   * A null count or extent is stored as is, so mode BOTH does not by itself prove that both values
   * are present.
   */
  public CountOrExtent(Integer count, Envelope extent) {
    this.extent = extent;
    this.count = count;
    this.mode = Mode.BOTH;
  }

}
