package com.esri.ads2;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAdvancedViewField;

/**
 * A field an advanced view produces itself, known by name, alias and type only.
 */
public class AdvancedViewField extends EntityTreeField implements IAdvancedViewField {

    public AdvancedViewField(String name, String alias, esriFieldType type) {
        super(name);
        setAlias(alias);
        setType(type);
    }

    @Override
    protected IFieldInfo fieldInfo() {
        return null;
    }
}
