/*
 * Lists the two buffer kinds that BufferParameters.type can select.
 */
package com.esri.insights.tools.buffer;

public enum BufferType {
    euclidean,
    travelmode
}
