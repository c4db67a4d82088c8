/*
 * Parses layer filter definitions from text into objects that each hold a layer id, a where clause
 * and an output field list. parseLayerDefs accepts three input shapes: a JSON array of objects, a
 * JSON object mapping layer ids to where clauses, or plain text of "id:where" entries. It picks
 * the shape by the type that JSONTokener.nextValue returns and sends each entry to the matching
 * constructor. The string constructors end in init, which strips quotes and sets outFields to "*".
 */
package com.esri.ads.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LayerDefinition
{
  public int    layerId;
  public String where;
  public String outFields;

  public LayerDefinition(String layerDef)
  {
    // Splits on the first ':' only, so a where clause that itself contains ':' is kept whole.
    // Input with no ':' throws ArrayIndexOutOfBoundsException.
    String[] parts = layerDef.split(":", 2);
    init(parts[0], parts[1]);
  }

  public LayerDefinition(String key, String value)
  {
    init(key, value);
  }

  public LayerDefinition(JSONObject o)
  {
    // getInt throws if layerId is missing, while a missing where becomes "" and a missing
    // outFields becomes "*".
    layerId = o.getInt("layerId");
    where = o.optString("where");
    outFields = o.optString("outFields", "*");
  }

  private void init(String key, String value)
  {
    // Removes at most one leading and one trailing double quote, so "\"3\"" parses as 3, and a
    // non-numeric key throws NumberFormatException.
    key = key.replaceAll("^\"|\"$", "");
    layerId = Integer.parseInt(key);
    where = value.replaceAll("^\"|\"$", "");
    outFields = "*";
  }

  public static List<LayerDefinition> parseLayerDefs(String layerDefs)
  {
    List<LayerDefinition> layerDefList = new ArrayList<LayerDefinition>();
    
    // Only an array or an object changes the branch, and any other value such as a number or bare
    // word falls through to the plain-text form.
    Object layerDefinitions = new JSONTokener(layerDefs).nextValue();
    
    if ( layerDefinitions instanceof JSONArray )
    {
      JSONArray layerDefsJsonArray = (JSONArray)layerDefinitions;
      for ( int i = 0; i < layerDefsJsonArray.length(); i++ )
      {
        layerDefList.add(new LayerDefinition(layerDefsJsonArray.getJSONObject(i)));
      }
    }
    else if ( layerDefinitions instanceof JSONObject )
    {
      JSONObject layerDefsJSONObject = (JSONObject)layerDefinitions;
      for ( Iterator<?> iterator = layerDefsJSONObject.keys(); iterator.hasNext(); )
      {
        String layerId = (String)iterator.next();
        // The cast fails if a value is not a string, for example {"0": 5}, and this form never
        // sets outFields from the input.
        String where = (String)layerDefsJSONObject.get(layerId);
        
        layerDefList.add(new LayerDefinition(layerId, where));
      }
    }
    else 
    {
      // Plain-text form: entries are split on ';', or, when there is no ';', on each ',' that
      // is followed by a layer id and ':'. For example, "0:a=1,1:b=2" gives two entries.
      String[] layerDefStringArray = layerDefs.split(";");
    
      // A ',' not followed by a layer id and ':' stays inside its entry, so "0:x in (1,2)" remains
      // one definition.
      if ( layerDefStringArray.length == 1 && layerDefs.split(",(?=\"?\\d+\"?:)").length > 1 )
      {
        layerDefStringArray = layerDefs.split(",(?=\"?\\d+\"?:)");
      }
      
      List<String> layerDefStringList = Arrays.asList(layerDefStringArray);
      for ( String layerDef : layerDefStringList )
      {
        layerDefList.add(new LayerDefinition(layerDef));
      }
    }
    
    return layerDefList;
  }
}
