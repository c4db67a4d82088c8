/*
 * Kinds of reference recorded against a dataset in a Workspace.
 */
package com.esri.insights.workspace;

import com.esri.insights.annotations.Version1_0;

public enum ReferenceType {
  TABLE,
  INDEX,
  SERVICE_ITEM,
  ADS,
  CACHED_LAYER,
  USAGE_EVENT,
  @Version1_0
  SERVICE
}
