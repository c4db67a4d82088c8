/*
 * Compares sources by root only: 0 when rootsEqual holds, otherwise 1, never a negative value.
 */
package com.esri.insights.api.analysis.source;

import java.util.Comparator;

public final class SourceComparator implements Comparator<Source> {

  @Override
  public int compare(Source first, Source second) {
    return first.rootsEqual(second) ? 0 : 1;
  }
}
