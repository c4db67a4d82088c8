/*
 * Registers a Jackson mixin so that AddDataSource JSON is deserialized polymorphically, choosing
 * the concrete source class from its "type" property.
 */
package com.esri.insights.tools.adddata;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class JacksonAddDataSourceMixinModule extends SimpleModule {

    @Override
    public void setupModule(Module.SetupContext context) {
        context.setMixInAnnotations(AddDataSource.class, AddDataSourceMixin.class);
    }

    /**
     * The "type" values feature-layer, feature-set, ads and bdfs select the matching source class,
     * and the same name is written as "type" when serializing.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.PROPERTY,
            property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = FeatureLayerSource.class, name = "feature-layer"),
            @JsonSubTypes.Type(value = FeatureSetSource.class, name = "feature-set"),
            @JsonSubTypes.Type(value = ADSSource.class, name = "ads"),
            @JsonSubTypes.Type(value = BDFSSource.class, name = "bdfs")
    })
    public abstract static class AddDataSourceMixin {}
}
