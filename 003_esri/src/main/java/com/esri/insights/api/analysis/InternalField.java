package com.esri.insights.api.analysis;

/**
 * A Field that also carries an internal name.
 */
public interface InternalField extends  Field {

    /**
     * Returns the internal name
     *
     */
    String getInternalName();
}
