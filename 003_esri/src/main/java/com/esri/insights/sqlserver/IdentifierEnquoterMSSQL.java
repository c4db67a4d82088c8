/*
 * Single shared enquoter for SQL Server identifiers, giving the base class '[' and ']' as the
 * quote pair.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.Set;

public class IdentifierEnquoterMSSQL extends IdentifierEnquoter
{
    public static final IdentifierEnquoter ENQUOTER = new IdentifierEnquoterMSSQL();

    private IdentifierEnquoterMSSQL()
    {
        super(Set.of('\0'), Set.of(), '\"', '[', ']');
    }
}
