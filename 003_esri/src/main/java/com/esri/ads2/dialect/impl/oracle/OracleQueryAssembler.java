package com.esri.ads2.dialect.impl.oracle;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.insights.oracle.db.DBRelease;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Builds SELECT statements in Oracle syntax. Oracle 12c and later page with OFFSET ... ROWS FETCH
 * NEXT ... ROWS ONLY; Oracle 11g, which has no such clause, pages over ROWNUM, the row number
 * then coming as an extra column "RN". A materializing select is written as a plain select; the
 * dialect creates the table around it.
 */
public class OracleQueryAssembler implements IQueryAssembler {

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

    private SQLPart assembleNested(AbstractSelectQuery ctx) {
        List<SQLPart> columns = ctx.columns();
        SQLPart fromExpr = ctx.from();
        SQLPart whereExpr = ctx.where();
        List<SQLPart> groupBys = ctx.groupBys();
        SQLPart havingExpr = ctx.having();
        List<SQLPart> orderBys = ctx.orderBys();
        SQLPart limitExpr = ctx.limit();
        SQLPart offsetExpr = ctx.offset();

        CompoundExpression statement = new CompoundExpression();
        statement.append(SQL.SELECT).append(CompoundExpression.join(columns, SQL.COMMA));
        statement.append(SQL.FROM).append(fromExpr == null ? new CompoundExpression().append("DUAL") : fromExpr);
        if (!CompoundExpression.isEmpty(whereExpr)) {
            statement.append(SQL.WHERE).append(whereExpr);
        }
        if (CollectionUtils.isNotEmpty(groupBys)) {
            statement.append(SQL.GROUP_BY).append(CompoundExpression.join(groupBys, SQL.COMMA));
        }
        if (!CompoundExpression.isEmpty(havingExpr)) {
            statement.append(SQL.HAVING).append(havingExpr);
        }
        if (CollectionUtils.isNotEmpty(orderBys)) {
            statement.append(SQL.ORDER_BY).append(CompoundExpression.join(orderBys, SQL.COMMA));
        }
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

    private SQLPart assembleTopMost(AbstractSelectQuery ctx) {
        List<SQLPart> withs = ctx.getAllWiths();
        List<SQLPart> footers = ctx.getAllFooters();
        CompoundExpression statement = new CompoundExpression();
        if (CollectionUtils.isNotEmpty(withs)) {
            statement.append(SQL.WITH).append(CompoundExpression.join(withs, SQL.COMMA));
        }
        statement.append(assembleNested(ctx));
        if (CollectionUtils.isNotEmpty(footers)) {
            statement.append(CompoundExpression.join(footers, " "));
        }
        return statement;
    }

    @Override
    public SQLPart assemble(AbstractSelectQuery ctx) {
        return assemble(ctx, false);
    }

    @Override
    public SQLPart assemble(AbstractSelectQuery ctx, boolean isTopMostQuery) {
        return isTopMostQuery ? assembleTopMost(ctx) : assembleNested(ctx);
    }
}
