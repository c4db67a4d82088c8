package com.esri.insights.sqlserver.utils;

import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

public interface OidNameGenerator {

    /**
     * Generates a unique name different from any known name of fields in the dataset.
     */
    static String newNameForDataset( SqlServerDataset dataset ) {
        return newNameForFields( dataset.getFields() );
    }

    /**
     * Generates a unique name different from any known name of a field in any field collection.
     */
    static String newNameForFields( Collection<SqlServerField> fields ) {
        return newUniqueName( fields.stream().map(AbstractField::getName).collect( Collectors.toList() ) );
    }

    /**
     * Finds a unique name in the provided collection based on the preferred "oid" name.
     */
    static String newUniqueName( Collection<String> alreadyUsed ) {
        // Tries "oid", then "oid1", "oid2" and so on, and returns the first name not in
        // alreadyUsed. For example, {"oid", "oid1"} gives "oid2". Matching is exact through
        // contains.
        int i = -1;
        String name = "oid";
        boolean isAvailable;
        do {
            name = ++i == 0 ? "oid" : "oid" + i;
            isAvailable = !alreadyUsed.contains(name);
        } while ( !isAvailable );
        return name;
    }

    /**
     * Gives 32 hex characters: the UUID string with its four hyphens removed.
     */
    static String getUUID() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

}
