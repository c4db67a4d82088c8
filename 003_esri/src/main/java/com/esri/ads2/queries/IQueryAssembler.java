package com.esri.ads2.queries;

import com.esri.ads.sql.SQLPart;

/**
 * Puts the clauses of a select query together in a dialect's syntax.
 */
public interface IQueryAssembler {

    /**
     * Assembles the query as a nested one, without declarations, WITH list or footers.
     */
    SQLPart assemble(AbstractSelectQuery ctx);

    SQLPart assemble(AbstractSelectQuery ctx, boolean isTopMostQuery);
}
