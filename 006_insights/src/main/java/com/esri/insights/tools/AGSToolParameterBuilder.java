/*
 * Turns a JSON parameter node into the requested ToolParameters subtype, using a Jackson mapper
 * that carries the add-data mixin module.
 */
package com.esri.insights.tools;

import com.esri.insights.tools.adddata.JacksonAddDataSourceMixinModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Throwables;

import java.io.IOException;

public class AGSToolParameterBuilder extends ToolParameterBuilder {
    protected ToolParameters fromJson(JsonNode params, Class<? extends ToolParameters> clazz) {
        ObjectMapper mapper = new ObjectMapper();
        // The module is registered before readerFor so that the reader, which takes the mapper's
        // configuration at creation, includes the mixins.
        mapper.registerModule(new JacksonAddDataSourceMixinModule());
        ObjectReader reader = mapper.readerFor(clazz);
        try {
            return reader.readValue(params);
        } catch (IOException e) {
            // A read IOException is rethrown unchecked, so callers declare no checked exception.
            throw Throwables.propagate(e);
        }
    }
}
