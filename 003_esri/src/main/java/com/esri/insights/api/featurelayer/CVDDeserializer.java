/*
 * Turns the JSON of a coded-value domain into a CodedValueDomain object for Jackson. It reads the
 * whole object as a tree first, then picks what to build from its "type" text. The "codedValues"
 * array goes back through the deserialization context as a list of CodedValue.
 */
package com.esri.insights.api.featurelayer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.List;

class CVDDeserializer extends StdDeserializer<CodedValueDomain> {
  public CVDDeserializer() {
    this(null);
  }

  public CVDDeserializer(Class<?> vc) {
    super(vc);
  }

  @Override
  public CodedValueDomain deserialize(
      JsonParser jp, DeserializationContext context) throws IOException {
    JsonNode node = jp.getCodec().readTree(jp);

    // A "type" field is expected. Any type other than the two handled, or a codedValue domain with
    // no "codedValues" array, ends in the null at the end.
    String type = node.get("type").asText();
    String name = node.has("name") ? node.get("name").asText() : null;

    if ("codedValue".equals(type)) {
      JsonNode codedValuesNode = node.get("codedValues");
      if (codedValuesNode != null) {
        // A fresh parser over just the array subtree is started, and nextToken moves it onto
        // START_ARRAY. Without that step, readValue would find no current token to begin binding
        // from.
        JsonParser codedValuesParser = codedValuesNode.traverse();
        codedValuesParser.nextToken();

        List<CodedValue> codedValues = context.readValue(
            codedValuesParser, context.constructType(new TypeReference<List<CodedValue>>() {
            }.getType()));
        return new CodedValueDomain(name, codedValues);
      }
    } else if ("inherited".equals(type)) {
      // An inherited domain ignores both the name and any coded values in the node.
      return new InheritedCodedValueDomain();
    }
    return null;
  }
}
