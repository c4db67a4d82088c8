/*
 * Lists the date/time format tokens a SQL dialect must translate, each with the text used in
 * configuration. findMissingTokens reports every token absent from a dialect's datetime map.
 * Jackson converts tokens to and from their text through getText and fromText.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.esri.insights.api.Errors;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public enum SQLDateTimeToken
{
    YY("YY"),
    YYYY("YYYY"),
    MM("MM"),
    DD("DD"),
    /**
     * Constant names and texts differ here. HH is the 12-hour "hh" and HH24 is "HH", while MI is
     * "mm" and MM is "MM". Lookups are case-sensitive, so these pairs do not collide.
     */
    HH("hh"),
    HH24("HH"),
    MI("mm"),
    SS("ss"),
    MS("ms"),
    ES("es"),
    MONTH("month"),
    MON("mon"),
    AM_PM("ampm"),
    AM("am"),
    PM("pm");

    private String text;

    SQLDateTimeToken(String text)
    {
        this.text = text;
    }

    /**
     * Unlike clauses, every token is required. For example, a map that lacks HH24 yields "datetime
     * token:HH".
     */
    public static List<String> findMissingTokens(final SQLDialect dialect)
    {
        final List<String> missing = new ArrayList<>();
        final Map<SQLDateTimeToken, String> types = dialect.getDatetimeTokenMap();
        for (final SQLDateTimeToken token : SQLDateTimeToken.values())
        {
            if (!types.containsKey(token))
            {
                missing.add("datetime token:" + token.getText());
            }
        }
        return missing;
    }

    @JsonValue
    public String getText()
    {
        return text;
    }

    @JsonCreator
    public static SQLDateTimeToken fromText(String text)
    {
        // Matching is case-sensitive, so "hh" gives HH and "HH" gives HH24. Null or unknown text
        // raises the invalid-config error.
        for (final SQLDateTimeToken clause : SQLDateTimeToken.values())
        {
            if (clause.text.equals(text))
            {
                return clause;
            }
        }
        throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", "invalid sql date time token:" + text);
    }
}
