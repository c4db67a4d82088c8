package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.insights.connector.jdbc.ConnectorFactoryJDBC;
import com.esri.insights.connector.jdbc.rdt.GenericRelationalDatastoreTypeService;

public class ConnectorFactoryJDBCEnterprise extends ConnectorFactoryJDBC {

    /**
     * Shared instance, so invalidating an entry here affects every factory that uses it.
     */
    private final GenericRelationalDatastoreTypeService relationalDatastoreTypeService = GenericRelationalDatastoreTypeServiceEnterprise.getInstance();

    public ConnectorFactoryJDBCEnterprise(RelationalDatastoreType relationalDatastoreType) {
        // Cached details are compared with the lastEditDate carried by the passed type; on a
        // mismatch the entry for that id is invalidated so it is loaded again.
        GenericRelationalDatastoreTypeService.RelationalDataStoreTypeDetails relationalDataStoreTypeDetails =
                relationalDatastoreTypeService.getRelationalDataStoreTypeDetails(relationalDatastoreType.getId());

        // verify that last edit date in the task params same as in the cache.
        // Catch case when related RDT was edited
        if (relationalDataStoreTypeDetails.lastEditDate != relationalDatastoreType.getLong("lastEditDate")) {
            // definitely same rdt, but its state was changed.
            relationalDatastoreTypeService.invalidate(relationalDatastoreType.getId());
        }
    }

    @Override
    protected GenericRelationalDatastoreTypeService getRelationalDatastoreTypeService() {
        return relationalDatastoreTypeService;
    }

}
