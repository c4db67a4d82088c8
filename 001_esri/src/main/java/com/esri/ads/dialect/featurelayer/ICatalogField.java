/*
 * An entity field that is also a calculation term. Its getFieldInfo override narrows the return
 * type to ICatalogFieldInfo.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.featurelayer.calculation.ICalculationTerm;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;

public interface ICatalogField extends IEntityField, ICalculationTerm {
    @Override
    ICatalogFieldInfo getFieldInfo();
}
