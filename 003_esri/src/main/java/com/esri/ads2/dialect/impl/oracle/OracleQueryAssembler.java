package com.esri.ads2.dialect.impl.oracle;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.AbstractQueryAssembler;
import com.esri.insights.oracle.db.DBRelease;

/**
 * Builds SELECT statements in Oracle syntax. Oracle 12c and later page with OFFSET ... ROWS FETCH
 * NEXT ... ROWS ONLY; Oracle 11g, which has no such clause, pages over ROWNUM, the row number
 * then coming as an extra column "RN". A materializing select is written as a plain select; the
 * dialect creates the table around it.
 */
public class OracleQueryAssembler extends AbstractQueryAssembler {

    private final DBRelease dbRelease;

    /**
     * The syntax depends on the release only; the view of the query does not change it.
     */
    public OracleQueryAssembler(DBRelease dbRelease, IAbstractView view) {
        this.dbRelease = dbRelease;
    }

    private boolean pagesOverRowNum() {
        return dbRelease == DBRelease.ORACLE_RELEASE_11;
    }

    @Override
    protected SQLPart tableOfSelectWithoutOne() {
        return new CompoundExpression().append("DUAL");
    }

    @Override
    protected SQLPart page(CompoundExpression statement, SQLPart limitExpr, SQLPart offsetExpr) {
        if (CompoundExpression.isEmpty(limitExpr) && CompoundExpression.isEmpty(offsetExpr)) {
            return statement;
        }
        if (pagesOverRowNum()) {
            return pageOverRowNum(statement, limitExpr, offsetExpr);
        }
        if (!CompoundExpression.isEmpty(offsetExpr)) {
            statement.append(SQL.OFFSET).append(offsetExpr).append("ROWS");
        }
        if (!CompoundExpression.isEmpty(limitExpr)) {
            statement.append("FETCH NEXT").append(limitExpr).append("ROWS ONLY");
        }
        return statement;
    }

    /**
     * SELECT * FROM (SELECT paged.*, ROWNUM RN FROM (statement) paged WHERE ROWNUM <= offset +
     * limit) WHERE RN > offset; without an offset, the rows up to the limit.
     */
    private SQLPart pageOverRowNum(SQLPart statement, SQLPart limitExpr, SQLPart offsetExpr) {
        if (CompoundExpression.isEmpty(offsetExpr)) {
            return new CompoundExpression().append("SELECT * FROM (").append(statement).append(") WHERE ROWNUM <=").append(limitExpr);
        }
        CompoundExpression paged = new CompoundExpression().append("SELECT * FROM (SELECT paged.*, ROWNUM RN FROM (")
                .append(statement).append(") paged");
        if (!CompoundExpression.isEmpty(limitExpr)) {
            paged.append("WHERE ROWNUM <=").append(offsetExpr).append("+").append(limitExpr);
        }
        return paged.append(") WHERE RN >").append(offsetExpr);
    }
}
