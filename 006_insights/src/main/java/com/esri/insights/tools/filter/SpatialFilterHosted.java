/*
 * Holds one spatial filter resolved against data-store tables: the source table and geometry
 * column, then either a target table and column or a literal geometry expression with its WKB
 * bytes. It also stores the SDE function name and a negation flag. FilterToolSQL reads these
 * fields to build an IN or NOT IN subquery.
 */
package com.esri.insights.tools.filter;

import com.esri.insights.utils.Utils;

public class SpatialFilterHosted extends Filter {

    public final String sourceTable;
    public final String sourceGeometryField;

    public final String targetTable;
    public final String targetGeometryField;

    public final String op;
    public final boolean negateOp;

    /**
     * True when targetTable was created only for this filter, so the materialization batch drops
     * it.
     */
    public final boolean targetTableIsTemp;

    /**
     * Non-null only for a literal geometry; its bytes fill the ? inside targetGeometryField.
     */
    public final Utils.WKBGeometry wkbGeometry;

    SpatialFilterHosted(FilterParameters.SpatialOp op, String sourceTable, String sourceGeometryField,
                        String targetTable, String targetGeometryField, boolean targetTableIsTemp, Utils.WKBGeometry wkbGeometry) {

        this.sourceTable = sourceTable;
        this.sourceGeometryField = sourceGeometryField;
        this.targetTable = targetTable;
        this.targetGeometryField = targetGeometryField;
        this.targetTableIsTemp = targetTableIsTemp;
        this.wkbGeometry = wkbGeometry;

        // Each NOT_ variant reuses its positive function and sets negateOp; e.g. NOT_WITHIN gives
        // SDE.ST_WITHIN with negateOp true, which becomes NOT IN.
        switch (op) {
            case INTERSECTS:
            case NOT_INTERSECTS:
                this.op = "SDE.ST_INTERSECTS";
                this.negateOp = op == FilterParameters.SpatialOp.NOT_INTERSECTS;
                break;
            case WITHIN:
            case NOT_WITHIN:
                this.op = "SDE.ST_WITHIN";
                this.negateOp = op == FilterParameters.SpatialOp.NOT_WITHIN;
                break;
            default:
                throw new RuntimeException("unknown spatial operator");
        }
    }
}
