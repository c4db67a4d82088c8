/*
 * Functional interface that builds a CancellationService for a given string id.
 */
package com.esri.insights.api;

@FunctionalInterface
public interface CancellationServiceFactory {
  CancellationService build(String id);
}
