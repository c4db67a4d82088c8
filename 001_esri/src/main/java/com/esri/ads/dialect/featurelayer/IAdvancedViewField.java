/*
 * Marker subtype of IField that declares no members of its own.
 */
package com.esri.ads.dialect.featurelayer;

public interface IAdvancedViewField extends IField {
}
