package com.esri.ads2.queries;

import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.util.QualifyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A select query given as its clauses. An assembler puts the clauses together; named child
 * queries are assembled by the same assembler when a clause asks for them.
 */
public abstract class AbstractSelectQuery {

    protected final FunctionDialect dialect;
    protected final QualifyUtil qualifyUtil;

    private final Map<String, AbstractSelectQuery> children = new LinkedHashMap<>();
    private IQueryAssembler assembler;

    protected AbstractSelectQuery(FunctionDialect dialect) {
        this.dialect = dialect;
        this.qualifyUtil = new QualifyUtil(dialect);
    }

    public abstract List<SQLPart> columns();

    public abstract SQLPart from();

    public SQLPart where() {
        return null;
    }

    public List<SQLPart> groupBys() {
        return Collections.emptyList();
    }

    public SQLPart having() {
        return null;
    }

    public List<SQLPart> orderBys() {
        return Collections.emptyList();
    }

    public SQLPart limit() {
        return null;
    }

    public SQLPart offset() {
        return null;
    }

    /**
     * Variable declarations this query needs ahead of the statement.
     */
    protected List<SQLPart> variables() {
        return Collections.emptyList();
    }

    /**
     * Named subqueries this query needs in the statement's WITH list.
     */
    protected List<SQLPart> withs() {
        return Collections.emptyList();
    }

    /**
     * Statements this query needs after the select.
     */
    protected List<SQLPart> footers() {
        return Collections.emptyList();
    }

    public List<SQLPart> getAllVariables() {
        List<SQLPart> all = new ArrayList<>(variables());
        children.values().forEach(child -> all.addAll(child.getAllVariables()));
        return all;
    }

    public List<SQLPart> getAllWiths() {
        List<SQLPart> all = new ArrayList<>();
        children.values().forEach(child -> all.addAll(child.getAllWiths()));
        all.addAll(withs());
        return all;
    }

    public List<SQLPart> getAllFooters() {
        List<SQLPart> all = new ArrayList<>(footers());
        children.values().forEach(child -> all.addAll(child.getAllFooters()));
        return all;
    }

    public void addChildSelectContext(String name, AbstractSelectQuery child) {
        children.put(name, child);
    }

    /**
     * The named child query assembled, as a nested query, by the assembler assembling this one.
     */
    protected SQLPart getResolvedContext(String name) {
        AbstractSelectQuery child = children.get(name);
        if (child == null || assembler == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Unresolved subquery: " + name);
        }
        return child.assemble(assembler, false);
    }

    /**
     * Assembles this query as the whole statement.
     */
    public SQLPart assemble(IQueryAssembler assembler) {
        return assemble(assembler, true);
    }

    public SQLPart assemble(IQueryAssembler assembler, boolean isTopMostQuery) {
        this.assembler = assembler;
        return assembler.assemble(this, isTopMostQuery);
    }
}
