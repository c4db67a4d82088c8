/*
 * Holds a type string, one Y field, several X fields and a list of Double coefficients.
 */
package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;

import java.util.List;

public interface IRegressionStatsParameters {
    String getType();

    IField getYField();

    List<IField> getXFields();

    List<Double> getCoefficients(); // Optional
}
