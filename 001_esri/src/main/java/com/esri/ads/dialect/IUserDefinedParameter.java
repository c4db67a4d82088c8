/*
 * Describes one user parameter: name, label, type string, default value and requiredness.
 */
package com.esri.ads.dialect;

public interface IUserDefinedParameter {
    String getName();

    String getLabel();

    Object getDefaultValue();

    String getType();

    boolean isRequired();
}
