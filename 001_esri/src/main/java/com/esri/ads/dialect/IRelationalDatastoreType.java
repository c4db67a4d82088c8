package com.esri.ads.dialect;

import java.util.List;

/**
 * Names the dialect class and the factory class, and holds admin properties and user parameters.
 */
public interface IRelationalDatastoreType {
    String getDialectClassName();  // dialect definition

    String getName();  // name of the datastore type

    String getId();    // id of the datastore type

    IPropertySet getAdminProperties();

    List<IUserDefinedParameter> getUserParameters();

    String getDialectFactoryClassName(); //  implement an interface for creating dialects
}
