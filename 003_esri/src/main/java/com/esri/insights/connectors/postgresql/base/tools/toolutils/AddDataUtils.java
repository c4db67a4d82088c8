/*
 * For each date-typed field without a GDB domain, builds date-component SQL from that field's
 * child fields, which are looked up by name in the same collection. It returns one string per such
 * field, in iteration order.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface AddDataUtils {

    static Collection<String> createSQLforDateFields(Collection<PostgresField> fields) {
        List<String> sqlForDateFields = new ArrayList<>();
        // Duplicate names in fields make toMap throw IllegalStateException, and a child name
        // missing from fields maps to null.
        Map<String, PostgresField> fieldsMap = fields
                .stream()
                .collect(Collectors.toMap(Field::getName, f -> f));
        for (PostgresField field : fields) {
            if (field.getType().isDateType()) {
                if (field.getGdbDomain() == null) {
                    sqlForDateFields.add(DateComponentUtils.createDateComponentsSql(field.getChildFields().stream()
                            .map(fieldsMap::get)
                            .collect(Collectors.toList())));
                }
            }
        }
        return sqlForDateFields;
    }
}
