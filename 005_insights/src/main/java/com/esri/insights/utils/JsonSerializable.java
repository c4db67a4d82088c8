/*
 * Base class that lets a subclass turn itself into JSON with Jackson, leaving out null properties.
 * The view overload also registers the "dataset-filter" property filter that annotated classes
 * refer to. For the public view it suppresses the polymorphic type information declared with
 * JsonTypeInfo.
 */
package com.esri.insights.utils;

import com.esri.insights.datasets.View;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

public abstract class JsonSerializable {
    /**
     * A new ObjectMapper is made on every call, so no settings carry over between calls.
     */
    public String serialize() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to serialize " + getClass().getName(), e);
        }
    }
    /**
     * For any view other than View.Public, the filter drops properties named type while
     * JsonTypeInfo type ids are still written. For View.Public the type resolver is disabled
     * instead and the filter passes every property.
     */
    public String serialize(Class view) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        FilterProvider filters = new SimpleFilterProvider().addFilter("dataset-filter", SimpleBeanPropertyFilter.serializeAllExcept("type"));
        if (view.equals(View.Public.class)) {
            //override annotation introspector to disable serialization of type property
            mapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                @Override
                protected TypeResolverBuilder<?> _findTypeResolver(MapperConfig<?> config, Annotated ann, JavaType baseType) {
                    // Returning null for annotated members removes their type id from the output.
                    if (ann.hasAnnotation(JsonTypeInfo.class)) return null;
                    return super._findTypeResolver(config, ann, baseType);
                }
            });
            filters = new SimpleFilterProvider().addFilter("dataset-filter", SimpleBeanPropertyFilter.serializeAll());
        }
        try {
            // Any bean that names dataset-filter needs this filter provider, or Jackson fails to
            // serialize it.
            return mapper.setFilterProvider(filters).writerWithView(view).writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to serialize " + getClass().getName(), e);
        }
    }
}
