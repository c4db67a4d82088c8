/*
 * Empty marker interface; esriEntityRelationshipOperator implements it.
 */
package com.esri.ads.dialect.featurelayer;

public interface IEntityRelationshipOperator {
}
