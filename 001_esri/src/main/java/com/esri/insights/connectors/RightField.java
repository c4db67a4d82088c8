/*
 * Holds the display name and internal name that a right-side join field takes in the result.
 */
package com.esri.insights.connectors;

public class RightField {

    private final String targetInternalName;

    private final String targetName;

    /**
     * Takes the display name first, then the internal name.
     */
    public RightField(String targetName, String targetInternalName) {
        this.targetName = targetName;
        this.targetInternalName = targetInternalName;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetInternalName() {
        return targetInternalName;
    }
}
