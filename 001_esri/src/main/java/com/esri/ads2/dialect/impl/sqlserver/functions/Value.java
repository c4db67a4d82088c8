/*
 * Translates a two-argument value$sql call into SQL Server SQL that casts text holding a number to
 * FLOAT. It picks a template from the decimal separator given as the second argument's first
 * parameter.
 */
package com.esri.ads2.dialect.impl.sqlserver.functions;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

public class Value implements IFunction {

    /**
     * Drops periods used as thousands marks, then makes the comma the decimal point: '1.234,5'
     * becomes '1234,5' and then '1234.5'.
     */
    private final IFunction comma =
            new TemplatedSQL("CAST ( REPLACE( REPLACE($0,'.','') ,',','.' ) AS FLOAT )");

    /**
     * Strips only comma grouping, so '1,234.5' becomes '1234.5'.
     */
    private final IFunction period =
            new TemplatedSQL("CAST ( REPLACE( $0 , ',', '' ) AS FLOAT )");

    /**
     * value$sql(<field>, <separator_char>)
     * Will convert a numeric found in a varchar field to native numeric
     */
    @Override
    public SQLPart translate(SQLPart... parts) {
        if (parts.length == 2) {
            String decimalHint = String.valueOf(parts[1].parameters().get(0).value);
            if (".".equals(decimalHint)) {
                return period.translate(parts[0]);
            } else if (",".equals(decimalHint)) {
                return comma.translate(parts[0]);
            }
        }
        // Any separator other than '.' or ',', or any argument count other than two, ends here;
        // the message names the separator or reports the count.
        throw new ADSException(MessageCodes.GENERAL_ERROR, "Could not parse number: " + (parts.length > 1 ? String.valueOf(parts[1].parameters().get(0).value) : "expected 2 arguments, got " + parts.length));
    }
}
