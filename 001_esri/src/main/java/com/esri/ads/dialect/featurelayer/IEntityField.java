/*
 * A field that reports the entity it belongs to and its IFieldInfo.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.IFieldInfo;

public interface IEntityField extends IField {

    IEntity getEntity();

    IFieldInfo getFieldInfo();
}
