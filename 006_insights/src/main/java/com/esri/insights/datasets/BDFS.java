/*
 * Single-entity dataset of simple fields that also holds a readable and writable URL, where clause
 * and time value.
 */
package com.esri.insights.datasets;

import com.esri.insights.BDSService;

public interface BDFS extends Dataset<Dataset.Field.Simple>, Dataset.SingleEntity {

  String getUrl();

  void setUrl(String url);

  String getWhere();

  void setWhere(String where);

  BDSService.Time getTime();

  void setTime(BDSService.Time time);

}
