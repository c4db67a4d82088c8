/*
 * Makes the JDBC connector factory use the shared desktop instance for its relational datastore
 * type lookups.
 */
package com.esri.insights.desktop;

import com.esri.insights.connector.jdbc.ConnectorFactoryJDBC;
import com.esri.insights.connector.jdbc.rdt.GenericRelationalDatastoreTypeService;
import com.esri.insights.desktop.services.RelationalDatastoreTypeServiceDesktop;

public class ConnectorFactoryJDBCDesktop extends ConnectorFactoryJDBC {

    @Override
    protected GenericRelationalDatastoreTypeService getRelationalDatastoreTypeService() {
        return RelationalDatastoreTypeServiceDesktop.getInstance();
    }
}
