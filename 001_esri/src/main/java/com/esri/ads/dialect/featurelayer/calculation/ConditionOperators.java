/*
 * Lists the condition operators. Each one has a primary text, such as "=" or "like", and a set of
 * alternate spellings. fromString walks the constants in declaration order. It checks the primary
 * text ignoring case, then the alternates by exact match, and returns null when nothing matches.
 */
package com.esri.ads.dialect.featurelayer.calculation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Condition operators allowed in the query dialect
 *
 */
public enum ConditionOperators implements IConditionOperator {

    EQ("=", "EQUALS"), NEQ("<>", "NOT_EQUALS", "!=", "&ne;"), LT("<", "LESS_THAN", "&lt;"),
    LTE("<=", "LESS_THAN_OR_EQUAL", "&le;"), GT(">", "GREATER_THAN", "&gt;"),
    GTE(">=", "GREATER_THAN_OR_EQUAL", "&ge;"), AND("and"), OR("or"), NOT("not"),
    LIKE("like"), BETWEEN("between"), IN("in"), IS_NULL("is null", "IS_NULL"),
    IS_NOT_NULL("is not null", "IS_NOT_NULL"), STR_EQ("~=", "STR_EQUALS"),
    STR_NEQ("~<>", "STR_NOT_EQUALS"), STR_IN("~in", "STR_IN"),
    STR_IS_EMPTY("~is_null", "STR_IS_EMPTY"),
    STR_IS_NOT_EMPTY("~is_not_null", "STR_IS_NOT_EMPTY");

    /**
     * Primary text; toString and getName both return it, so EQ prints as "=".
     */
    private final String text;

    private final Set<String> alternatives;

    private ConditionOperators(String name, String... altNames) {
        this.text = name;
        this.alternatives = new HashSet<>();
        this.alternatives.addAll(Arrays.asList(altNames));
    }

    public static ConditionOperators fromString(String text) {
        if (text != null) {
            for (ConditionOperators b : ConditionOperators.values()) {
                if (text.equalsIgnoreCase(b.text)) {
                    return b;
                }
                // Alternates are case-sensitive: "LESS_THAN" finds LT, but "less_than" matches
                // neither "<" nor any alternate, so it returns null.
                if (b.alternateNames().contains(text)) {
                    return b;
                }
            }
        }
        return null;
    }

    public Set<String> alternateNames() {
        return this.alternatives;
    }

    @Override
    public String toString() {
        return this.text;
    }

    @Override
    public String getName() {
        return this.text;
    }
}
