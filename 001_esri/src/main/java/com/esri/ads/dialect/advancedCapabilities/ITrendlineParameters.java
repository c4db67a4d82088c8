/*
 * Carries X and Y fields and a type string for a trendline.
 */
package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;

public interface ITrendlineParameters {
    IField getXField();

    IField getYField();

    String getType();
}
