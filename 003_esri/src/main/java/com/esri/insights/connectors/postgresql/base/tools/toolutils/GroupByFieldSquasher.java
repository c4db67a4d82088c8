/*
 * Builds SELECT and GROUP BY fragments under which string values that differ only in letter case
 * or outer spaces fall into one group, with null and blank strings grouped together. Non-string
 * fields appear as plain quoted columns in both fragments, so they stay valid in the grouped
 * SELECT.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

public class GroupByFieldSquasher {

    private final List<PostgresField> fields;

    public GroupByFieldSquasher(List<PostgresField> fields) {
        this.fields = ListUtils.newList(fields);
    }

    /**
     * For strings, a group holding any blank value yields NULL, since the CASE has no ELSE;
     * otherwise it yields the greatest trimmed value. NULLs do not count as blank, because
     * trim(NULL) = '' is NULL and falls to ELSE 0.
     */
    protected static String getSelectExpression(PostgresField field) {
        if (field.getType() == FieldType.STRING) {
            return new StringTemplate("CASE WHEN MAX(CASE WHEN trim(${fieldAlias}) = '' THEN 1 ELSE 0 END)=0 THEN MAX(trim(${fieldAlias})) END AS ${fieldAlias}")
                    .put("fieldAlias", IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName()))
                    .build();
        } else {
            return IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName());
        }
    }

    protected static String getGroupByExpression(PostgresField field) {
        return getGroupByExpression(field, null);
    }

    protected static String getGroupByExpression(PostgresField field, String tableAlias) {
        // A null or empty alias adds no prefix, while alias a gives COALESCE(lower(trim(a.<quoted
        // column>)), '').
        tableAlias = StringUtils.isEmpty(tableAlias) ? "" : tableAlias + ".";
        if (field.getType() == FieldType.STRING) {
            return new StringTemplate("COALESCE(lower(trim(${fieldAlias})), '')")
                    .put("fieldAlias", tableAlias + IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName()))
                    .build();
        } else {
            return tableAlias + IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName());
        }
    }

    public String getSelectListSql() {
        StringJoiner joiner = new StringJoiner(",");
        for (PostgresField field : fields) {
            joiner.add(getSelectExpression(field));
        }
        return joiner.toString();
    }

    public String getGroupByClauseSql() {
        return getGroupByClauseSql(null);
    }

    public String getGroupByClauseSql(String tableAlias) {
        StringJoiner joiner = new StringJoiner(",");
        for (PostgresField field : fields) {
            joiner.add(getGroupByExpression(field, tableAlias));
        }
        return joiner.toString();
    }
}
