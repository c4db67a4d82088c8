/*
 * Reads and writes datasets as JSON with Jackson, in an internal and a public form. fromJson
 * builds a mapper with the given modules, injects values such as the Workspace by class, ignores
 * unknown properties, and can strip the flat view entity together with fields tied only to it.
 * toInternalJson writes the internal view without the "type" property; toPublicJson writes the
 * public view without polymorphic type ids and, for feature-set datasets, writes their features in
 * place of the feature layer query. Each call builds its own mapper, so settings and modules from
 * one call never reach another.
 */
package com.esri.insights.datasets;

import com.esri.insights.FeatureLayer;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DatasetJsonSerializer {

  protected DatasetJsonSerializer() {
    throw new IllegalAccessError("Utility class");
  }

  // Internal deserialization method
  protected static Dataset fromJson(String datasetJson,
                                    boolean excludeFlatView,
                                    Map<Class<?>, Object> injectables,
                                    List<SimpleModule> modules) {
    ObjectMapper mapper = getMapper(modules);

    // ignore unknown properties
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    InjectableValues.Std injectableValues = new InjectableValues.Std();
    // Each map key is the class that a @JacksonInject parameter resolves to, for example Workspace
    // for DatasetImpl's constructor.
    injectables.forEach(injectableValues::addValue);

    ObjectReader objectReader = mapper.readerFor(Dataset.class).with(injectableValues);
    try {

      // The result is cast to DatasetImpl, so a dataset read here must resolve to a DatasetImpl
      // subclass or a ClassCastException follows.
      DatasetImpl ds = objectReader.readValue(datasetJson);
      // Stripping needs both a flat view entity id and an entity map. Example with flat view fv: a
      // field in entities [e0, fv] keeps [e0], while a field only in [fv] is removed.
      if (excludeFlatView && ds.flatViewEntity != null && ds.entities != null) {
        // remove all fields related to excluded entity
        Iterator<FieldImpl> iter = ds.fields.iterator();
        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // list.
        while (iter.hasNext()) {
          FieldImpl field = iter.next();
          field.disAssociateWithEntity(ds.flatViewEntity);
          if (field.entities.isEmpty()) {
            iter.remove();
          }
        }
        // remove the excluded entity
        ds.entities.remove(ds.flatViewEntity);

        // Cleared so the dataset no longer names the entity just removed.
        ds.flatViewEntity = null;
      }

      return ds;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Internal serialization method
   *
   * @param ds the dataset to serialize
   * @param modules
   * @return the serialized dataset
   */
  protected static String toInternalJson(Dataset ds, List<SimpleModule> modules) {
    ObjectMapper mapper = getMapper(modules);

    // Supplies the "dataset-filter" that Dataset declares; Jackson fails the write when no filter
    // is registered under that name.
    FilterProvider filters = new SimpleFilterProvider()
        .addFilter("dataset-filter", SimpleBeanPropertyFilter.serializeAllExcept("type"));

    try {
      return mapper.setFilterProvider(filters)
          .writerWithView(View.Internal.class).writeValueAsString(ds);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Public serialization method
   *
   * @param ds the dataset to serialize
   * @param modules
   * @return the serialized dataset
   */
  protected static String toPublicJson(Dataset ds, List<SimpleModule> modules) {
    ObjectMapper mapper = getMapper(modules);

    // make sure type fields are not processed.
    mapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
      @Override
      protected TypeResolverBuilder<?> _findTypeResolver(MapperConfig<?> config, Annotated ann, JavaType baseType) {
        // Giving no type resolver to @JsonTypeInfo types means no type id, such as a warning's
        // "type": "results", is written; other types resolve as usual.
        if (ann.hasAnnotation(JsonTypeInfo.class)) {
          return null;
        }
        return super._findTypeResolver(config, ann, baseType);
      }
    });

    // Registered on this call's own mapper before writing, so the features serializer applies only
    // to this dataset.
    registerSerializationModule(mapper, ds);

    // Unlike the internal form, every property is kept, "type" included.
    FilterProvider filters = new SimpleFilterProvider()
        .addFilter("dataset-filter", SimpleBeanPropertyFilter.serializeAll());
    try {
      return mapper.setFilterProvider(filters)
          .writerWithView(View.Public.class).writeValueAsString(ds);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  private static ObjectMapper getMapper(List<SimpleModule> modules) {
    ObjectMapper ret = new ObjectMapper();

    // NON_NULL drops null properties everywhere, which hides a LIVE dataset's null "created" and a
    // null "folders".
    ret.setSerializationInclusion(JsonInclude.Include.NON_NULL);

    for (SimpleModule module : modules) {
      ret.registerModule(module);
    }
    return ret;
  }

  private static void registerSerializationModule(ObjectMapper mapper, Dataset ds) {
    // Only feature-set datasets get the custom serializer; other datasets write FeatureLayerQuery
    // as the mapper's modules otherwise dictate.
    if (ds instanceof FeatureSetDatasetImpl) {
      FeatureSetDatasetImpl fsds = (FeatureSetDatasetImpl) ds;
      SimpleModule module = new SimpleModule();
      module.addSerializer(FeatureLayerQuery.class,
                           new FeatureLayerSerializer(fsds.exceededTransferLimit, fsds.features));
      mapper.registerModule(module);
    }
  }

  /**
   * Writes a "features" array from the dataset's own features, ignoring the content of the query
   * value it is given, and adds "exceededTransferLimit": true only when the flag is true; null or
   * false leave it out.
   */
  private static class FeatureLayerSerializer extends JsonSerializer<FeatureLayerQuery> {
    private Boolean exceededTransferLimit;
    private List<FeatureLayer.Feature> features;

    FeatureLayerSerializer(Boolean exceededTransferLimit, List<FeatureLayer.Feature> features) {
      super();
      this.exceededTransferLimit = exceededTransferLimit;
      this.features = features;
    }

    @Override
    public void serialize(FeatureLayerQuery value, JsonGenerator gen, SerializerProvider serializers)
        throws IOException {
      gen.writeStartObject();
      gen.writeArrayFieldStart("features");
      for (FeatureLayer.Feature f : features) {
        gen.writeObject(f);
      }
      gen.writeEndArray();
      if (exceededTransferLimit != null && exceededTransferLimit) {
        gen.writeBooleanField("exceededTransferLimit", true);
      }
      gen.writeEndObject();
    }
  }
}
