/*
 * A right-side result field that also carries a role and the name of the date field it belongs to.
 */
package com.esri.insights.connectors;

import com.esri.insights.api.analysis.Role;

public class RightDatePartField extends RightField {
    private final Role role;
    private final String parentDateName;

    /**
     * Only the target name and target internal name are taken from rightField.
     */
    public RightDatePartField(RightField rightField, Role role, String parentDateName) {
        super(rightField.getTargetName(), rightField.getTargetInternalName());
        this.role = role;
        this.parentDateName = parentDateName;
    }

    public Role getRole() {
        return role;
    }

    public String getParentDateName() {
        return parentDateName;
    }
}
