/*
 * Translates a two-argument value$sql call into Teradata SQL that casts text holding a number to
 * FLOAT, choosing a template from the decimal separator given as the second argument's first
 * parameter. A period separator strips comma grouping. A comma separator strips periods and turns
 * the comma into a decimal point, and the variant depends on whether the first argument carries
 * parameters.
 */
package com.esri.ads2.dialect.impl.teradata.functions;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

public class Value implements IFunction {

    /**
     * In '[.]' the bracket makes the regex match a literal dot rather than any character; the
     * inner VARCHAR(200) cast turns the value into text before the replacements run.
     */
    private final IFunction commaLiteral =
            new TemplatedSQL("CAST ( REGEXP_REPLACE( REGEXP_REPLACE( CAST ( $0 AS VARCHAR( 200 )) "
                    + ",'[.]','') "
                    + ",',','.' )" +
                    "AS FLOAT )");

    /**
     * Same rewrite, applied to the field expression directly with no VARCHAR cast.
     */
    private final IFunction commaField =
        new TemplatedSQL("CAST ( REGEXP_REPLACE( REGEXP_REPLACE( $0 "
                + ",'[.]','') "
                + ",',','.' )" +
                "AS FLOAT )");


    private final IFunction period =
            new TemplatedSQL("CAST ( REGEXP_REPLACE( CAST ( $0 AS VARCHAR( 200 )) "
                    + ", ',', '' )" +
                    "AS FLOAT )");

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
            } else if (",".equals(decimalHint) && !parts[0].parameters().isEmpty()) {
                // we have a literal
                return commaLiteral.translate(parts[0]);
            }else if (",".equals(decimalHint)){
                return commaField.translate(parts[0]);
            }
        }
        // Reached for any other separator or argument count; with fewer than two arguments the
        // message ends with no detail.
        throw new ADSException(MessageCodes.GENERAL_ERROR, "Could not translate numeric value: " + (parts.length > 1 ? String.valueOf(parts[1].parameters().get(0).value) : ""));
    }
}
