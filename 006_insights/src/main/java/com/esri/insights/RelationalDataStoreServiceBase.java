/*
 * Abstract DataStoreService base whose getConnection returns an AGSConnectionBase.
 */
package com.esri.insights;

public abstract class RelationalDataStoreServiceBase implements DataStoreService {

  @Override
  public abstract AGSConnectionBase getConnection();

}
