/*
 * Builds SQL Server SELECT statements from the pieces of an AbstractSelectQuery. The public
 * single-argument assemble hands control to the query's own assemble with this assembler and
 * false. The two-argument assemble then chooses between the top-most form and the nested form. The
 * top-most form wraps the nested SELECT with variable declarations, WITH clauses and footers. A
 * limit without an offset becomes TOP right after SELECT, and an offset becomes OFFSET … ROWS,
 * with FETCH NEXT added when a limit is also set.
 */
package com.esri.ads2.dialect.impl.sqlserver;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.impl.sqlserver.queries.FeatureServiceMaterializeQuery;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class SQLServerQueryAssembler implements IQueryAssembler {

	private SQLPart performAssembly(AbstractSelectQuery ctx, boolean isTopMostQuery) {

		if (isTopMostQuery) {
			return assembleTopMost(ctx);
		} else {
			return assembleNested(ctx);
		}

	}

	private SQLPart assembleNested(AbstractSelectQuery ctx) {
		List<SQLPart> columns = ctx.columns();
		SQLPart fromExpr = ctx.from();
		List<SQLPart> groupBys = ctx.groupBys();
		List<SQLPart> orderBys = ctx.orderBys();
		SQLPart havingExpr = ctx.having();
		SQLPart limitExpr = ctx.limit();
		SQLPart offsetExpr = ctx.offset();
		SQLPart whereExpr = ctx.where();


		SQLPart statement = new CompoundExpression();
		statement.append(SQL.SELECT);
		// TOP is used only when there is no offset, because with an offset the limit is expressed
		// as FETCH NEXT at the end of the statement.
		if (CompoundExpression.isEmpty(offsetExpr) && !CompoundExpression.isEmpty(limitExpr)){
			statement.append( SQL.TOP ).append(limitExpr);
		}

		statement.append(CompoundExpression.join(columns, SQL.COMMA));
		// Materialize queries put INTO and the target right after the column list, giving SELECT …
		// INTO … FROM.
		if (ctx instanceof FeatureServiceMaterializeQuery) {
			FeatureServiceMaterializeQuery mc = (FeatureServiceMaterializeQuery) ctx;
			statement.append( SQL.INTO ).append(mc.into());
		}
		// A null from produces a statement with no FROM clause, such as a SELECT of constants.
		if(fromExpr != null) {
			statement.append( SQL.FROM );
			statement.append(fromExpr);
		}
		if (!CompoundExpression.isEmpty(whereExpr) ) {
			statement.append( SQL.WHERE );
			statement.append(whereExpr);
		}
		if ((groupBys != null) && (!groupBys.isEmpty())) {
			statement.append( SQL.GROUP_BY );
			statement.append(CompoundExpression.join(groupBys, SQL.COMMA));
		}
		if (!CompoundExpression.isEmpty(havingExpr) ) {
			statement.append( SQL.HAVING );
			statement.append(havingExpr);
		}
		if ((orderBys != null) && (!orderBys.isEmpty())) {
			statement.append( SQL.ORDER_BY );
			statement.append(CompoundExpression.join(orderBys, SQL.COMMA));
		}
		// An offset of 20 with a limit of 10 gives "OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY". An
		// offset of 20 alone gives only "OFFSET 20 ROWS".
		if (!CompoundExpression.isEmpty(offsetExpr) && CompoundExpression.isEmpty(limitExpr)) {
			statement.append(SQL.OFFSET).append(offsetExpr).append("ROWS");
		}
		else if (!CompoundExpression.isEmpty(offsetExpr) && !CompoundExpression.isEmpty(limitExpr)) {
			statement.append(SQL.OFFSET).append(offsetExpr).append("ROWS").append("FETCH").append("NEXT").append(limitExpr).append("ROWS").append("ONLY");
		}
		return statement;
	}

	private SQLPart assembleTopMost(AbstractSelectQuery ctx) {
		List<SQLPart> declares = ctx.getAllVariables();
		List<SQLPart> withs = ctx.getAllWiths();
		List<SQLPart> footers = ctx.getAllFooters();
		SQLPart statement = new CompoundExpression();
		// A non-null but empty declaration list still appends an empty compound expression.
		if(declares != null ) {
			statement.append( new CompoundExpression(declares) );
		}
		if (CollectionUtils.isNotEmpty(withs)) {
			// The WITH clauses are emitted before the SELECT so the common table expressions
			// precede the statement that uses them.
			statement.append( SQL.WITH );
			statement.append(CompoundExpression.join(withs, SQL.COMMA));
		}
		statement.append(assembleNested(ctx));
		if (CollectionUtils.isNotEmpty(footers)) {
			// Footers are joined with single spaces and placed after the whole SELECT, including
			// after ORDER BY and OFFSET.
			statement.append(CompoundExpression.join(footers, " "));
		}
		return statement;
	}

	@Override
	public SQLPart assemble(AbstractSelectQuery ctx) {
		// Without a flag, the query is assembled as nested, through the query so that its named
		// child queries are assembled by this assembler.
		return ctx.assemble(this, false);
	}

	@Override
	public SQLPart assemble(AbstractSelectQuery ctx, boolean isTopMostQuery) {
		return performAssembly(ctx, isTopMostQuery);
	}

}
