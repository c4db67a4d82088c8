/*
 * Pairs one Y field with a list of X fields.
 */
package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;

import java.util.List;

public interface IOLSMatricesParameters {
    IField getYField();

    List<IField> getXFields();
}
