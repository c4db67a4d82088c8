/*
 * Parameters for the tool type registered under the name jupyter-startup. The tool type is
 * deserialized as exactly this class, from a JSON object whose params member holds a connection (a
 * Gateway) and a label (a KernelLabel). It declares no input ids and passes no string to its
 * ToolParameters base.
 */
package com.esri.insights.jupyter.tools.params;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.jupyter.pojos.Gateway;
import com.esri.insights.jupyter.pojos.KernelLabel;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

@JsonDeserialize(as = StartupParams.class)
@ToolType(name = StartupParams.NAME)
public class StartupParams extends ToolParameters {

  public static final String NAME = "jupyter-startup";

  /**
   * Holds whatever Jackson bound from the params key, which may be null if the key is absent.
   */
  private final Params params;

  public StartupParams(@JsonProperty(value = "params") Params params) {
    // The cast on null selects the superclass constructor that takes a String.
    super((String) null);
    this.params = params;
  }

  @JsonGetter(value = "params")
  public Params getParams() {
    return params;
  }

  /**
   * Always an empty, immutable list, whatever params holds.
   */
  @Override
  public List<String> getInputIds() {
    return Collections.emptyList();
  }

  @Override
  public String toString() {
    return "StartupParams{" +
        "params=" + params + "} " + super.toString();
  }

  /**
   * Nested binding in which the JSON key connection supplies the gateway and label supplies the
   * kernel label.
   */
  public static class Params {

    public final Gateway gateway;
    public final KernelLabel label;

    /**
     * The JSON name connection differs from the field name gateway, so inbound JSON must use
     * connection.
     */
    public Params(@JsonProperty(value = "connection") Gateway gateway,
                  @JsonProperty(value = "label") KernelLabel label) {
      this.gateway = gateway;
      this.label = label;
    }

    public Gateway getGateway() {
      return gateway;
    }

    public KernelLabel getLabel() {
      return label;
    }


    @Override
    public String toString() {
      return "Params{" +
          "gateway=" + gateway +
          ", label=" + label +
          '}';
    }
  }

}
