/*
 * Provides one shared Oracle identifier quoter that wraps names in double quotes; the private
 * constructor keeps ENQUOTER the only instance.
 */
package com.esri.insights.oracle;

import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.Set;

public class IdentifierEnquoterOracle extends IdentifierEnquoter {
    public static final IdentifierEnquoter ENQUOTER = new IdentifierEnquoterOracle();

    private IdentifierEnquoterOracle() {
        super(Set.of(Character.valueOf('\0'), Character.valueOf('"')), Set.of(), null, '"', '"');
    }
}
