package com.esri.ads2.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The clauses of a select in their standard order: SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER BY,
 * then the dialect's paging. Only the top-most query also emits the dialect's prefix, the WITH list
 * and the footers. Dialects supply the table of a select without one, the paging and the prefix.
 */
public abstract class AbstractQueryAssembler implements IQueryAssembler {

    /**
     * The FROM of a select that names no table; null leaves the FROM clause out.
     */
    protected SQLPart tableOfSelectWithoutOne() {
        return null;
    }

    /**
     * Appends LIMIT and OFFSET, each where given; a dialect may instead return another statement
     * around the one given.
     */
    protected SQLPart page(CompoundExpression statement, SQLPart limitExpr, SQLPart offsetExpr) {
        if (!CompoundExpression.isEmpty(limitExpr)) {
            statement.append(SQL.LIMIT).append(limitExpr);
        }
        if (!CompoundExpression.isEmpty(offsetExpr)) {
            statement.append(SQL.OFFSET).append(offsetExpr);
        }
        return statement;
    }

    /**
     * Appends what goes ahead of the top-most query; nothing by default.
     */
    protected void prefix(AbstractSelectQuery ctx, SQLPart statement) {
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
        if (fromExpr == null) {
            fromExpr = tableOfSelectWithoutOne();
        }

        CompoundExpression statement = new CompoundExpression();
        statement.append(SQL.SELECT).append(CompoundExpression.join(columns, SQL.COMMA));
        if (fromExpr != null) {
            statement.append(SQL.FROM).append(fromExpr);
        }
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
        return page(statement, limitExpr, offsetExpr);
    }

    private SQLPart assembleTopMost(AbstractSelectQuery ctx) {
        List<SQLPart> withs = ctx.getAllWiths();
        List<SQLPart> footers = ctx.getAllFooters();
        CompoundExpression statement = new CompoundExpression();
        prefix(ctx, statement);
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
        // Through the query, so that its named child queries are assembled by this assembler.
        return ctx.assemble(this, false);
    }

    @Override
    public SQLPart assemble(AbstractSelectQuery ctx, boolean isTopMostQuery) {
        return isTopMostQuery ? assembleTopMost(ctx) : assembleNested(ctx);
    }
}
