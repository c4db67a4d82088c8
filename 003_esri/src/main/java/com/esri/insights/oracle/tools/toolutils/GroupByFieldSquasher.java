package com.esri.insights.oracle.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.OracleField;

import java.util.List;
import java.util.StringJoiner;

/**
 * Group By clause element for every fuzzy match case-insensitive field
 *
 */
public class GroupByFieldSquasher {

    private final List<OracleField> fields;
    private final boolean fuzzyMatch;

    /**
     * @param fields      list of fields in original order
     * @param fuzzyMatch  whether string fields are grouped trimmed and case-insensitively
     */
    public GroupByFieldSquasher(List<OracleField> fields, boolean fuzzyMatch) {
        this.fields = ListUtils.newList(fields);
        this.fuzzyMatch = fuzzyMatch;
    }

    private String getSelectExpression(OracleField f) {
        // The raw column is not in GROUP BY here, so it must be aggregated. MIN of the trimmed
        // values picks one value for the group and keeps the column alias.
        if (fuzzyMatch && f.getType() == FieldType.STRING) {
            // CASE WHEN MAX(CASE WHEN TRIM(fieldX)='' THEN 1 ELSE 0 END)=0 THEN
            // MIN(TRIM(fieldX)) END AS fieldX
            return new StringTemplate(
                    "CASE WHEN MAX(CASE WHEN TRIM(${fieldAlias}) = '' THEN 1 ELSE 0 END)=0 "
                            + "THEN MIN(TRIM(${fieldAlias})) END AS ${fieldAlias}").put(
                    "fieldAlias",
                    IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName())).build();
        }
        return IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName());
    }

    private String getGroupByExpression(OracleField f) {
        // " Abc" and "abc" fall into one group. Non-string fields, or any field without fuzzy
        // matching, group on the plain quoted column, as in the select list.
        if (fuzzyMatch && f.getType() == FieldType.STRING) {
            // Groups string values ignoring case and surrounding blanks
            return new StringTemplate("COALESCE(LOWER(TRIM(${fieldAlias})), NULL)").put("fieldAlias",
                    IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName())).build();
        }
        return IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName());
    }

    /**
     * @return select list for all the fields
     */
    public String getSelectListSql() {
        StringJoiner sj = new StringJoiner(",");
        for (OracleField f : fields) {
            sj.add(getSelectExpression(f));
        }

        return sj.toString();
    }

    /**
     * @return group by clause expressions for all the fields
     */
    public String getGroupByClauseSql() {
        StringJoiner sj = new StringJoiner(",");
        for (OracleField f : fields) {
            sj.add(getGroupByExpression(f));
        }
        return sj.toString();
    }

}
