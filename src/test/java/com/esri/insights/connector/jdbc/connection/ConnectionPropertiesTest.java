/*
 * Builds connection properties that declare a single property, schema. It checks that the
 * constructor throws a config error when the validation query names any other placeholder, and
 * builds without error when the query names only schema.
 */
package com.esri.insights.connector.jdbc.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A validation query may only use ${...} placeholders that name declared properties.
 */
public class ConnectionPropertiesTest {

    private static ConnectionProperties withValidationQuery(String query) {
        // The first argument, schema, is the one name a ${...} placeholder in the query may use.
        List<UserDefinedProperty<?>> properties = Collections.singletonList(new StringProperty("schema", "Schema", true, null));
        return new ConnectionProperties("acme", "Acme", "org.acme.Driver", "jdbc:acme://${host}", properties,
                null, null, query);
    }

    @Test
    public void placeholderOfUndeclaredPropertyIsRejected() {
        try {
            withValidationQuery("SELECT 1 FROM ${schema}.${table}");
            fail("expected a config error");
        } catch (InsightsException e) {
            // Only the error's code is compared, so the wording of its message may change without
            // breaking the test.
            assertEquals(Errors.INVALID_OR_MISSING_CONFIG_FILE_CONNECTION_PROPERTIES.getCode(), e.getError().getCode());
        }
        // a declared property is accepted
        withValidationQuery("SELECT 1 FROM ${schema}.dual");
    }
}
