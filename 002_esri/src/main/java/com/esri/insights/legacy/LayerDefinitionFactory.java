/*
 * Parses a layerDefs value into LayerDefinition objects and accepts three forms. The first is a
 * JSON array of objects with layerId, where and an optional outFields. The second is a JSON object
 * mapping layer ids to where clauses. The third is plain text of id:where pairs separated by ";"
 * or ",". In the last two forms, ids and where clauses may be wrapped in double quotes, and
 * outFields is always "*".
 */
package com.esri.insights.legacy;

import com.esri.insights.featureservice.LayerDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class LayerDefinitionFactory {

  private LayerDefinitionFactory() {
  }

  private static LayerDefinition createLayerDefinition(String layerDef) {
    // Splits at the first ":" only, so a where clause may contain ":". A def
    // without ":" throws ArrayIndexOutOfBoundsException.
    String[] properties = layerDef.split(":", 2);
    int layerId = getLayerId(properties[0]);
    String where = getWhereClause(properties[1]);
    String outFields = "*";

    return new LayerDefinition(layerId, where, outFields);
  }

  private static LayerDefinition createLayerDefinition(String key, String value) {
    int layerId = getLayerId(key);
    String where = getWhereClause(value);
    String outFields = "*";

    return new LayerDefinition(layerId, where, outFields);
  }

  /**
   * layerId is required, so getInt throws if it is missing; a missing where becomes an empty
   * string, and a missing outFields becomes "*".
   */
  private static LayerDefinition createLayerDefinition(JSONObject layerDef) {
    int layerId = layerDef.getInt("layerId");
    String where = layerDef.optString("where");
    String outFields = layerDef.optString("outFields", "*");

    return new LayerDefinition(layerId, where, outFields);
  }

  public static List<LayerDefinition> parseLayerDefs(String layerDefs) {
    ArrayList<LayerDefinition> layers = new ArrayList<>();
    // nextValue reads only the first JSON value, and text that is neither an array nor an object
    // falls through to the plain-text branch.
    Object json = new JSONTokener(layerDefs).nextValue();

    if (json instanceof JSONArray) {
      JSONArray defs = (JSONArray) json;
      for (int i = 0; i < defs.length(); i++) {
        layers.add(createLayerDefinition(defs.getJSONObject(i)));
      }
    } else if (json instanceof JSONObject) {
      JSONObject defs = (JSONObject) json;
      for (Iterator<?> iterator = defs.keys(); iterator.hasNext(); ) {
        String key = (String) iterator.next();
        // Each value must be a JSON string, or the cast throws ClassCastException; for example,
        // {"0": "a=1"} gives layer 0 with where a=1.
        String value = (String) defs.get(key);
        layers.add(createLayerDefinition(key, value));
      }
    } else {
      String[] defs = layerDefs.split(";");
      // "," separates only when no ";" is present, e.g. "0:a=1,1:b=2" gives two defs. A comma
      // separates only when followed by a layer id and ":".
      if (defs.length == 1 && layerDefs.split(",(?=\\s*\"?\\d+\"?\\s*:)").length > 1) {
        defs = layerDefs.split(",(?=\\s*\"?\\d+\"?\\s*:)");
      }
      for (String def : Arrays.asList(defs)) {
        layers.add(createLayerDefinition(def));
      }
    }

    return layers;
  }

  /**
   * Strips at most one leading and one trailing double quote, so a quoted 2 gives 2; any remaining
   * text that is not an integer makes parseInt throw NumberFormatException.
   */
  private static int getLayerId(String layerId) {
    String id = layerId.replaceAll("^\"|\"$", "");
    return Integer.parseInt(id);
  }

  /**
   * Only the outer quotes are removed; quotes inside the clause are kept.
   */
  private static String getWhereClause(String whereClause) {
    return whereClause.replaceAll("^\"|\"$", "");
  }
}
