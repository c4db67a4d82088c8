package com.esri.ads2.dialect.impl.hana;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Builds SELECT statements in SAP HANA syntax, with LIMIT and OFFSET at the end and DUMMY as the
 * table of a select without one. A materializing select is written as a plain select; the
 * dialect creates the table around it. Only the top-most query also emits the WITH list and
 * footers.
 */
public class HANAQueryAssembler implements IQueryAssembler {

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
        statement.append(SQL.FROM).append(fromExpr == null ? new CompoundExpression().append("DUMMY") : fromExpr);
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
        if (!CompoundExpression.isEmpty(limitExpr)) {
            statement.append(SQL.LIMIT).append(limitExpr);
        }
        if (!CompoundExpression.isEmpty(offsetExpr)) {
            statement.append(SQL.OFFSET).append(offsetExpr);
        }
        return statement;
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
