/*
 * Marker subtype of IEntityField that declares no members of its own.
 */
package com.esri.ads.dialect.featurelayer;

public interface IViewField extends IEntityField {
}
