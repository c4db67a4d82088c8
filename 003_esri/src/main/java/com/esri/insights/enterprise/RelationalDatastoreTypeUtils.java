/*
 * Converts descriptions of relational datastore types into RelationalDatastoreTypeInfo objects.
 * The admin-side type keeps its id and name, and its JSON array of user-defined properties becomes
 * a list of typed property objects, built by toUserDefinedProperties with getOptString supplying
 * optional text. Details from the generic service are wrapped as a
 * RelationalDatastoreTypeInfoGeneric from their connection properties and SQL dialect. The class
 * holds no state, and its private constructor prevents instances.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.insights.connector.jdbc.connection.BooleanProperty;
import com.esri.insights.connector.jdbc.connection.IntegerProperty;
import com.esri.insights.connector.jdbc.connection.StringProperty;
import com.esri.insights.connector.jdbc.connection.UserDefinedProperty;
import com.esri.insights.connector.jdbc.rdt.GenericRelationalDatastoreTypeService;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfo;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfoGeneric;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class RelationalDatastoreTypeUtils {
    private RelationalDatastoreTypeUtils() {
    }

    public static RelationalDatastoreTypeInfo toRelationalDatastoreTypeInfo(final RelationalDatastoreType relationalDatastoreType) {
        return new RelationalDatastoreTypeInfo(relationalDatastoreType.getId(), relationalDatastoreType.getName(),
                toUserDefinedProperties(relationalDatastoreType.getUserDefinedProperties()));
    }

    public static RelationalDatastoreTypeInfo toRelationalDatastoreTypeInfo(final GenericRelationalDatastoreTypeService.RelationalDataStoreTypeDetails details) {
        return new RelationalDatastoreTypeInfoGeneric(details.connectionProperties, details.sqlDialect);
    }

    /**
     * A null array gives an empty list, and the output keeps the array's order. Every element must
     * carry "name" and "type"; "alias", "defaultValue" and "required" are optional.
     */
    private static List<UserDefinedProperty<?>> toUserDefinedProperties(final JSONArray userDefinedProperties) {
        final List<UserDefinedProperty<?>> props = new ArrayList<>();
        if (userDefinedProperties == null) {
            return props;
        }

        for (int i = 0; i < userDefinedProperties.length(); i++) {
            final JSONObject userDefinedProperty = userDefinedProperties.getJSONObject(i);
            final String name = userDefinedProperty.getString("name");
            final String alias = getOptString(userDefinedProperty, "alias");
            final String defaultValue = getOptString(userDefinedProperty, "defaultValue");
            final String type = userDefinedProperty.getString("type");
            // Checking has first means a missing "required" reads as false instead of failing the
            // lookup.
            final boolean required = userDefinedProperty.has("required") && userDefinedProperty.getBoolean("required");
            // Only "string", "int" and "boolean" are accepted. Any other type throws
            // IllegalStateException, so one bad element fails the whole conversion and no partial
            // list is returned.
            switch (type) {
                case "string":
                    props.add(new StringProperty(name, alias, required, defaultValue));
                    break;
                case "int":
                    // An absent or blank default is already null here and stays null. Otherwise it
                    // is parsed, so "12" gives 12, while "abc" throws NumberFormatException.
                    props.add(new IntegerProperty(name, alias, required, (defaultValue == null) ? null : Integer.parseInt(defaultValue)));
                    break;
                case "boolean":
                    // Boolean.parseBoolean gives false for null, so an absent default becomes
                    // false. Only "true", in any case, gives true; for example, "yes" gives false.
                    props.add(new BooleanProperty(name, alias, required, Boolean.parseBoolean(defaultValue)));
                    break;
                default:
                    throw new IllegalStateException("Unknown property type: " + type);
            }
        }
        return props;
    }

    /**
     * Returns the value only when the key exists and the value is not blank. A missing key, "" and
     * "   " all give null, so callers treat them the same.
     */
    private static String getOptString(final JSONObject userDefinedProperty, final String key) {
        if (userDefinedProperty.has(key)) {
            final String s = userDefinedProperty.getString(key);
            if (!StringUtils.isBlank(s)) {
                return s;
            }
        }
        return null;
    }
}
