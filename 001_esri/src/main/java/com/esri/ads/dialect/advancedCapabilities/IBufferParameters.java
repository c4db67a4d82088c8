/*
 * Holds a double buffer size and a list of additional fields.
 */
package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;

import java.util.List;

public interface IBufferParameters {
    double getBufferSize();

    List<IField> getAdditionalFields();
}
