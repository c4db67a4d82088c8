/*
 * Travel modes; every mode except StraightLine counts as a network buffer, and that flag is left
 * out of JSON.
 */
package com.esri.insights.enums;

import com.fasterxml.jackson.annotation.JsonIgnore;

public enum travelMode {
    StraightLine,
    Driving,
    Trucking,
    Walking;

    @JsonIgnore
    public boolean isNetworkBuffer() {
        return this == Driving || this == Trucking || this == Walking;
    }

}
