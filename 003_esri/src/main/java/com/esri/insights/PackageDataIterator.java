/*
 * Adapts a MessagePackReader into an Iterator of Feature, pairing each row value with the field at
 * the same position in a copied field list. Geometry values are decoded from WKB bytes, and a null
 * string key field becomes an empty string. next() returns null when the reader yields a null row
 * or when any key field is still null after that step, so callers must handle null elements.
 * close() closes the reader.
 */
package com.esri.insights;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.msgpack.MessagePackReader;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Turns each reader row into a Feature. The i-th value of a row belongs to the i-th field,
 * so a row must not be longer than the field list.
 */
public class PackageDataIterator implements Iterator<Feature>, AutoCloseable {
  private final MessagePackReader reader;
  private final List<? extends Field> fields;
  private final Set<String> keyFields;

  public PackageDataIterator(
      MessagePackReader reader,
      List<? extends Field> fields,
      List<? extends Field> keyFields) {
    this.reader = reader;
    this.fields = ListUtils.newList(fields);
    // Only key names are kept. A key name that matches no field reads as null at the final check,
    // which makes every row yield null.
    this.keyFields = keyFields.stream().map(Field::getName).collect(Collectors.toSet());
  }

  @Override
  public boolean hasNext() {
    return reader.hasNext();
  }

  @Override
  public Feature next() {
    if (!hasNext()) throw new NoSuchElementException();

    final Object[] row = reader.read();
    if (row == null) return null;

    final Map<String, Object> attributes = new LinkedHashMap<>();
    // The loop is bounded by the row length. If a row is shorter than the field list, the trailing
    // fields are simply missing from the map, and a missing key field counts as null.
    for (int i = 0; i < row.length; i++) {
      final Field f = fields.get(i);
      if (f.getType() == FieldType.GEOMETRY) {
        final Geometry.Type esriType = GeometryType.toEsri(((GeometryField)f).getGeometryType());
        // The geometry cell must be a byte array of WKB, decoded using the Esri geometry type
        // declared on the field.
        final Geometry geometry = GeometryWkbUtils.fromWkbGeometry((byte[])row[i], esriType);
        attributes.put(f.getName(), geometry);
      } else if (keyFields.contains(f.getName())
              && f.getType() == FieldType.STRING
              && row[i] == null) {
        // Only string key fields get this substitution. A null key of any other type stays null
        // and drops the whole row below.
        attributes.put(f.getName(), "");
      } else {
        attributes.put(f.getName(), row[i]);
      }
    }
    // Example: with keys {id, name}, the row [null, 5] on fields (name STRING, id INT) maps name
    // to "" and id to 5, giving a Feature. The row [5, null] gives null because id is null.
    return keyFields.stream().anyMatch(field -> attributes.get(field) == null) ?
            null : new Feature(attributes);
  }

  @Override
  public void close() throws Exception {
    reader.close();
  }
}
