/*
 * A marker type returned by QueryService.query and cast by its defaults.
 */
package com.esri.insights.api;

public interface QueryResult {

}
