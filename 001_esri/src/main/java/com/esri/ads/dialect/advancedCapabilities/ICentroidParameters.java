/*
 * Carries a list of extra IField entries and a round-earth boolean.
 */
package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;

import java.util.List;

public interface ICentroidParameters {
    List<IField> getAdditionalFields(); // Optional

    boolean isAsRoundEarth(); // Optional
}
