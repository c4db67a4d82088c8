/*
 * Assigns internal column names to fields, kept unique among the seed fields and earlier names by
 * FieldUtils.getUniqueName, within the dialect's maximum identifier length. A name not starting
 * with an ASCII letter is prefixed with "f_" before being made unique, and the result is recorded
 * in the inherited name maps. Every other name goes through the base class.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connectors.InternalFieldNameService;

import java.util.Collection;
import java.util.regex.Pattern;

public class InternalFieldNameServiceJDBC extends InternalFieldNameService<FieldJDBC> {
    /**
     * Requires a leading ASCII letter followed by any further characters, so a one-letter
     * name like "a" matches too.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("^[a-zA-Z].*");

    public InternalFieldNameServiceJDBC(Collection<FieldJDBC> seed, SQLDialect sqlDialect) {
        super(seed, (name, otherNames) -> FieldUtils.getUniqueName(name, otherNames, sqlDialect.getIdentifierSetting().getMaxLength().intValue()));
    }

    @Override
    public String generateInternalName(String fieldName) {
        // For example, "1st" or "_id" becomes "f_1st" or "f__id", with a further change if that
        // name is taken or too long.
        if (!IDENTIFIER_PATTERN.matcher(fieldName).matches()) {
            String internalName = "f_" + fieldName;
            internalName = validInternalNameGenerator.apply(internalName, allInternalNames);
            allInternalNames.add(internalName);
            nameToInternalName.put(fieldName, internalName);
            return internalName;
        }

        return super.generateInternalName(fieldName);
    }
}
