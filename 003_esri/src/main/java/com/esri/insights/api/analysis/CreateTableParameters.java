/*
 * Parameters for the create-table tool: a table name plus entity types giving the key fields and
 * fields of the new table. outDataset and connectorId go to ToolParameters, and nothing here names
 * an existing dataset, so no input ids are reported.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

@JsonDeserialize(as = CreateTableParameters.class)
@ToolType(name = CreateTableParameters.NAME)
public class CreateTableParameters extends ToolParameters {

    public static final String NAME = "create-table";

    private final Params params;

    /**
     * Jackson matches constructor arguments by their JsonProperty names, so this argument order,
     * unlike CopyParameters, has no effect on the JSON.
     */
    public CreateTableParameters(
            @JsonProperty("outDataset") String outDataset,
            @JsonProperty("connectorId") String connectorId,
            @JsonProperty("params") Params params) {
        super(outDataset, connectorId);
        this.params = params;
    }

    @Override
    public List<String> getInputIds() {
        // Empty because none of these parameters refers to an existing dataset.
        return Collections.emptyList();
    }

    public Params getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "CreateTableParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    public static class Params {

        private final String name;
        private final List<EntityType<BaseField>> entityTypes;

        public Params(
                @JsonProperty("name") String name,
                @JsonProperty("entityTypes") List<EntityType<BaseField>> entityTypes
        ) {
            this.name = name;
            // Both the constructor and getEntityTypes route the list through ListUtils.newList
            // instead of storing or returning it directly.
            this.entityTypes = ListUtils.newList(entityTypes);
        }

        public String getName() {
            return name;
        }

        public List<EntityType<BaseField>> getEntityTypes() {
            return ListUtils.newList(entityTypes);
        }

        @Override
        public String toString() {
            return "Params{" +
                    "name='" + name + '\'' +
                    ", entityTypes=" + entityTypes +
                    '}';
        }
    }

}
