package com.esri.core.geometry;

/**
 * Small mutable holders passed to the shape decoders.
 */
final class HelperDataStructuresInsights {
  private HelperDataStructuresInsights() {
  }

  /** An int that a callee advances, such as a read position. */
  static final class IntRef {
    int value;
  }
}
