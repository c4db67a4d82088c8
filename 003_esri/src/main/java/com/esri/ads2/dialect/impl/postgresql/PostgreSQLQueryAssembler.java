package com.esri.ads2.dialect.impl.postgresql;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.impl.postgresql.queries.FeatureServiceMaterializeQuery;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Builds SELECT statements in PostgreSQL syntax: LIMIT and OFFSET at the end, and CREATE TABLE
 * ... AS ahead of a materializing select. Only the top-most query also emits the WITH list and
 * footers.
 */
public class PostgreSQLQueryAssembler implements IQueryAssembler {

    private SQLPart assembleNested(AbstractSelectQuery ctx) {
        List<SQLPart> columns = ctx.columns();
        SQLPart fromExpr = ctx.from();
        SQLPart whereExpr = ctx.where();
        List<SQLPart> groupBys = ctx.groupBys();
        SQLPart havingExpr = ctx.having();
        List<SQLPart> orderBys = ctx.orderBys();
        SQLPart limitExpr = ctx.limit();
        SQLPart offsetExpr = ctx.offset();

        SQLPart statement = new CompoundExpression();
        statement.append(SQL.SELECT);
        statement.append(CompoundExpression.join(columns, SQL.COMMA));
        if (fromExpr != null) {
            statement.append(SQL.FROM);
            statement.append(fromExpr);
        }
        if (!CompoundExpression.isEmpty(whereExpr)) {
            statement.append(SQL.WHERE);
            statement.append(whereExpr);
        }
        if (CollectionUtils.isNotEmpty(groupBys)) {
            statement.append(SQL.GROUP_BY);
            statement.append(CompoundExpression.join(groupBys, SQL.COMMA));
        }
        if (!CompoundExpression.isEmpty(havingExpr)) {
            statement.append(SQL.HAVING);
            statement.append(havingExpr);
        }
        if (CollectionUtils.isNotEmpty(orderBys)) {
            statement.append(SQL.ORDER_BY);
            statement.append(CompoundExpression.join(orderBys, SQL.COMMA));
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
        SQLPart statement = new CompoundExpression();
        if (ctx instanceof FeatureServiceMaterializeQuery) {
            statement.append("CREATE TABLE").append(((FeatureServiceMaterializeQuery) ctx).into()).append(SQL.AS);
        }
        if (CollectionUtils.isNotEmpty(withs)) {
            statement.append(SQL.WITH);
            statement.append(CompoundExpression.join(withs, SQL.COMMA));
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
