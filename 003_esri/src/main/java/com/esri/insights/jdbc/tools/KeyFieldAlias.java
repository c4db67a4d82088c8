/*
 * Pairs an original key field with the renamed copy that stands in for it, as built by
 * LocateCoordinatesHelper.
 */
package com.esri.insights.jdbc.tools;

import com.esri.insights.api.analysis.InternalField;

public class KeyFieldAlias<F extends InternalField> {
    private final F source;
    private final F target;

    public KeyFieldAlias(F source, F target) {
        this.source = source;
        this.target = target;
    }

    public F getSource() {
        return source;
    }

    public F getTarget() {
        return target;
    }
}
