package com.esri.ads.dialect.functions;

import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;

/**
 * Quotes an identifier for a dialect: the opening and closing marks are put around the name and
 * a closing mark inside it is doubled.
 */
public class QualifyFunction {

    private final String open;
    private final String close;

    public QualifyFunction(String open, String close) {
        this.open = open;
        this.close = close;
    }

    public SQLPart qualify(String identifier) {
        return new Expression(open + identifier.replace(close, close + close) + close);
    }
}
