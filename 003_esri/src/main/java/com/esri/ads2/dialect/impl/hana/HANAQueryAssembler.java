package com.esri.ads2.dialect.impl.hana;

import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.AbstractQueryAssembler;

/**
 * Builds SELECT statements in SAP HANA syntax, with LIMIT and OFFSET at the end and DUMMY as the
 * table of a select without one. A materializing select is written as a plain select; the
 * dialect creates the table around it. Only the top-most query also emits the WITH list and
 * footers.
 */
public class HANAQueryAssembler extends AbstractQueryAssembler {

    @Override
    protected SQLPart tableOfSelectWithoutOne() {
        return new CompoundExpression().append("DUMMY");
    }
}
