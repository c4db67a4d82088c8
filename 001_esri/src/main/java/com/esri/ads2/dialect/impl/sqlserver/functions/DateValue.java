package com.esri.ads2.dialect.impl.sqlserver.functions;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Translates date$sql into SQL Server. One argument is read as epoch milliseconds; two arguments
 * are a field plus a format string that is mapped to a CONVERT style code.
 */
public class DateValue implements IFunction {

    /*
     * Table of valid date formats and their SQL Server CONVERT style codes.
     */
    public static final Map<String, Integer> formatLookup = Collections.unmodifiableMap(new HashMap<String, Integer>() {{
        // Keys must equal the caller's format string exactly, including case.
        put("MM/DD/YY",1);
        put("MM/DD/YYYY",101);
        put("YY.MM.DD",2);
        put("YYYY.MM.DD",102);
        put("DD/MM/YY",3);
        put("DD/MM/YYYY",103);
        put("DD.MM.YY",4);
        put("DD.MM.YYYY",104);
        put("DD-MM-YY",5);
        put("DD-MM-YYYY",105);
        put("MM-DD-YY",10);
        put("MM-DD-YYYY",110);
        put("MM-DD-YY",10);
        put("MM-DD-YYYY",110);
        put("YY/MM/DD",11);
        put("YYYY/MM/DD",111);
        put("YYMMDD",12);
        put("YYYYMMDD",112);
        //Time
        put("YYYY-MM-DD", 120);
    }});

    /**
     * DATEADD takes an int count, so raw milliseconds would overflow. Whole seconds are added to
     * 1970-01-01 first, then the remaining milliseconds. For example, 1500 becomes 1 s plus 500
     * ms, giving 1970-01-01 00:00:01.500.
     */
    private final IFunction fromEpoch =
            new TemplatedSQL("DATEADD(ms, CAST( $0 AS BIGINT) % 1000, DATEADD(ss, CAST( $1 AS BIGINT) / 1000, '19700101'))");

    /**
     * $1 is the numeric style code, inserted as a literal expression rather than a bound
     * parameter.
     */
    private final IFunction convert =
            new TemplatedSQL("CONVERT ( datetime2, $0, $1) ");

    /**
     * date$sql(<field>, <format>)
     * Will convert a field containing <format> to a native datetime.
     */
    @Override
    public SQLPart translate(SQLPart... parts) {
        // The same field fills both $0 and $1 of the epoch template.
        if (parts.length == 1) {
            //Return the from-epoch function
            return fromEpoch.translate(parts[0],parts[0]);
        } else {

            //Get passed format string from parts[1]
            String formatString = (String) parts[1].parameters().get(0).value;

            //Try to find a format that matches exactly
            Optional<String> str =
                    formatLookup.keySet().stream().filter(k -> formatString.equals(k)).findFirst();

            // Keys contain no spaces, so at most one key can prefix "key + space". HashMap order
            // therefore cannot change the result. For example, "MM/DD/YYYY HH:MI" matches
            // "MM/DD/YYYY" and gets style 101.
            if ( ! str.isPresent() ) {
                //If not exact, then try to find a format that is at the start of the string, that is
                //followed by a space.
                char dateTimeSeparator = ' ';
                str =
                        formatLookup.keySet().stream().filter(k -> formatString.startsWith(k + dateTimeSeparator)).findFirst();
            }

            // Anything after the space plays no part in choosing the style code.
            if ( str.isPresent() ) {
                //Replace with number from table
                int formatCode = formatLookup.get(str.get());

                //Pass field and format code to the sqlserver CONVERT function.
                return convert.translate(parts[0], new Expression(String.valueOf(formatCode)));
            } else {
                throw new ADSException(MessageCodes.GENERAL_ERROR, "Could not match format: " + (String) parts[1].parameters().get(0).value);
            }
        }
    }
}
