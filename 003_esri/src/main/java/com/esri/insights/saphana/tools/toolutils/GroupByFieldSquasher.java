/*
 * Builds matching SELECT-list and GROUP BY SQL fragments for grouping rows by a list of fields.
 * String fields are grouped case-insensitively, ignoring surrounding spaces. Both builders walk
 * the same field list in the same order, so the select items and group keys line up one for one.
 */
package com.esri.insights.saphana.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.dataset.HanaField;

import java.util.List;
import java.util.StringJoiner;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

public class GroupByFieldSquasher {
    private final List<HanaField> fields;

    public GroupByFieldSquasher(List<HanaField> fields) {
        this.fields = ListUtils.newList(fields);
    }

    /**
     * A string field is not a plain group key, so one value per group is chosen. If any row in the
     * group is blank after trimming, the result is NULL; otherwise it is the MIN of the trimmed
     * values, aliased back to the field's quoted name. A group holding only NULLs also yields
     * NULL.
     */
    protected static String getSelectExpression(HanaField field) {
        if (field.getType() == FieldType.STRING) {
            return new StringTemplate(" CASE WHEN MAX(CASE WHEN TRIM(${fieldAlias}) = '' THEN 1 ELSE 0 END)=0 " +
                    "THEN MIN (TRIM(${fieldAlias})) END AS ${fieldAlias}").put("fieldAlias", ENQUOTER.enquote(field.getInternalName())).build();
        } else {
            return ENQUOTER.enquote(field.getInternalName());
        }
    }

    protected static String getGroupByExpression(HanaField field) {
        return getGroupByExpression(field, null);
    }

    /**
     * An optional alias is prefixed with a dot. For strings, lower(trim()) merges case and space
     * variants, and COALESCE puts NULL into the '' group. For example, 'Abc ', 'abc', NULL and ''
     * form the groups 'abc' and ''.
     */
    public static String getGroupByExpression(HanaField field, String tableAlias) {
        tableAlias = tableAlias == null ? "" : tableAlias + ".";

        if (field.getType() == FieldType.STRING) {
            return new StringTemplate("COALESCE(lower(trim(${fieldAlias})), '')")
                    .put("fieldAlias", tableAlias + ENQUOTER.enquote(field.getInternalName())).build();
        } else {
            return tableAlias + ENQUOTER.enquote(field.getInternalName());
        }
    }

    public String getSelectListSql() {
        StringJoiner joiner = new StringJoiner(",");
        for (HanaField field : fields) {
            joiner.add(getSelectExpression(field));
        }
        return joiner.toString();
    }

    public String getGroupByClauseSql() {
        return getGroupByClauseSql(null);
    }

    /**
     * Fields are joined with commas in constructor order, with the same optional alias applied to
     * every field.
     */
    public String getGroupByClauseSql(String tableAlias) {
        StringJoiner joiner = new StringJoiner(",");
        for (HanaField field : fields) {
            joiner.add(getGroupByExpression(field, tableAlias));
        }
        return joiner.toString();
    }
}
