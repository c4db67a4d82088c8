/*
 * Field metadata that also carries a field id string.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.IFieldInfo;

public interface IViewFieldInfo extends IFieldInfo {
    String getFieldId();
}
