/*
 * Immutable holder for a single count result, which may be null.
 */
package com.esri.ads.dialect.results;

public class Count {

  public final Integer count;

  public Count(Integer count) {
    this.count = count;
  }

}
